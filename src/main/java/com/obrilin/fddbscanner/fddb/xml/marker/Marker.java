/*
 * Marks an object by id and type together with a created value. Its details are optional and stay
 * null when absent.
 */
package com.obrilin.fddbscanner.fddb.xml.marker;

import org.simpleframework.xml.Element;

public class Marker {
    @Element
    public int objectid;
    @Element
    public int objecttype;
    @Element
    public int created;
    @Element(required = false)
    public ObjectDetails objectdetails;

}
