/*
 * Root of an item response. The items appear inline, and here the list is required, unlike the
 * diary and marker results.
 */
package com.obrilin.fddbscanner.fddb.xml.item;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class Result {
    @ElementList(inline=true)
    public List<Item> items;

    public List<Item> getItems() {
        return items;
    }
}
