/*
 * Binds a diary food entry: its item id, the nutrient Data and the diary Description. All three
 * are required, so a reply missing one fails to deserialize.
 */
package com.obrilin.fddbscanner.fddb.xml.diary;

import com.obrilin.fddbscanner.fddb.xml.item.Data;

import org.simpleframework.xml.Element;

public class DiaryShortItem {
    @Element
    public int itemid;
    @Element
    public Data data;
    @Element
    public Description description;

    public int getItemId() {
        return itemid;
    }

    public Data getData() {
        return data;
    }

    public Description getDescription() {
        return description;
    }
}
