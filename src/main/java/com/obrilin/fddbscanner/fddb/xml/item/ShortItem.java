/*
 * Base item binding with a required id, Data and Description. Item extends it with servings, and
 * marker object details reuse it.
 */
package com.obrilin.fddbscanner.fddb.xml.item;

import org.simpleframework.xml.Element;

public class ShortItem {
    @Element
    public int id;
    @Element
    public Data data;
    @Element
    public Description description;

    public int getId(){
        return id;
    }

    public Data getData(){
        return data;
    }

    public Description getDescription(){
        return description;
    }
}
