/*
 * Simple XML mapping of one weight entry with an integer date.
 */
package com.obrilin.fddbscanner.fddb.xml.user;

import org.simpleframework.xml.Element;

public class History {
    @Element
    public int date;
    @Element
    public double weight;
}
