/*
 * One list entry that refers to an item id with a serving value. Only the name is decoded, through
 * getName.
 */
package com.obrilin.fddbscanner.fddb.xml.list;

import org.apache.commons.lang3.StringEscapeUtils;
import org.simpleframework.xml.Element;

public class ListItem {
    @Element
    public int listelementid;
    @Element
    public int itemid;
    @Element
    public double serving;
    @Element
    public String nicename;

    public String getName() {
        return StringEscapeUtils.unescapeHtml4(nicename);
    }
}
