/*
 * Extends the short item with a required servings list, wrapped in an element named after the
 * field.
 */
package com.obrilin.fddbscanner.fddb.xml.item;

import java.util.List;

import org.simpleframework.xml.ElementList;

public class Item extends ShortItem {
    @ElementList
    public List<Serving> servings;

    public List<Serving> getServings() {
        return servings;
    }
}
