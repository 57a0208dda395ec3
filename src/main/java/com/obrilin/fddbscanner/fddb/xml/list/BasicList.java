package com.obrilin.fddbscanner.fddb.xml.list;

import org.apache.commons.lang3.StringEscapeUtils;
import org.simpleframework.xml.Element;

@Element
public class BasicList {
    @Element
    public String name;
    @Element
    public int listid;
    @Element
    public int lastmodified;

    /**
     * Entities in the name are decoded, so "&amp;" becomes "&".
     */
    public String getName() {
        return StringEscapeUtils.unescapeHtml4(name);
    }
}
