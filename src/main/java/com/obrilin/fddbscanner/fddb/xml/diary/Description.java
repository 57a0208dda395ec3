package com.obrilin.fddbscanner.fddb.xml.diary;

import android.text.Html;

import org.simpleframework.xml.Element;

/**
 * Maps a diary entry's description; only the name element is read.
 */
public class Description {
    @Element
    public String name;

    /**
     * Html.fromHtml drops tags and decodes entities, so "<b>A &amp; B</b>" yields "A & B".
     */
    public String getName() {
        return Html.fromHtml(name).toString();
    }
}
