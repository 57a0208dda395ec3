/*
 * A list together with its entries. It adds an optional serving count, which is 0 when absent, and
 * optional entries in elements named "item".
 */
package com.obrilin.fddbscanner.fddb.xml.list;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

@Element
public class FilledList extends BasicList {
    @Element (required = false)
    public int numberofservings;

    @ElementList(entry="item", required = false)
    public List<ListItem> listelements;
}
