/*
 * Root XML element that wraps a single History child element.
 */
package com.obrilin.fddbscanner.fddb.xml.user;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class Result {
    @Element
    public History history;
}
