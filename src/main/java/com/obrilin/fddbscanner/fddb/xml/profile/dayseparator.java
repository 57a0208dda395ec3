/*
 * Names a part of the day bounded by start, center and end values, all required ints that the
 * getters return unchanged.
 */
package com.obrilin.fddbscanner.fddb.xml.profile;

import android.text.Html;

import org.simpleframework.xml.Element;

public class dayseparator {
    @Element
    public String name;
    @Element
    public int starthod;
    @Element
    public int centerhod;
    @Element
    public int endhod;

    /**
     * Html.fromHtml drops tags and decodes entities, so "<i>A&amp;B</i>" yields "A&B".
     */
    public String getName() {
        // Unlike the item classes, this uses Android's Html class, so it needs the Android
        // runtime.
        return Html.fromHtml(name).toString();
    }

    public int getStartHod() {
        return starthod;
    }

    public int getCenterHod() {
        return centerhod;
    }

    public int getEndHod() {
        return endhod;
    }
}
