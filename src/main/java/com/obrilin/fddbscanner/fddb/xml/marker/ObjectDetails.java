/*
 * Wraps the required short item inside a marker's object details.
 */
package com.obrilin.fddbscanner.fddb.xml.marker;

import com.obrilin.fddbscanner.fddb.xml.item.ShortItem;

import org.simpleframework.xml.Element;

public class ObjectDetails {
    @Element
    public ShortItem shortitem;
}
