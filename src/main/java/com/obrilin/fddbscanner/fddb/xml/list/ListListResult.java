/*
 * Root of a reply holding lists as inline "list" elements; when none are sent, the field stays
 * null.
 */
package com.obrilin.fddbscanner.fddb.xml.list;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class ListListResult {
    @ElementList(entry="list", inline=true, required = false)
    public List<BasicList> basicListList;
}
