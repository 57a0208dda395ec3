/*
 * Root that wraps one optional "list" element, bound to a FilledList.
 */
package com.obrilin.fddbscanner.fddb.xml.list;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class ListResult {
    @Element (name="list", required = false)
    public FilledList filledList;
}
