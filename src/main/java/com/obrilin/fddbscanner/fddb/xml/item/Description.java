/*
 * Holds an item's text fields: name is required, while producer, option and group are optional and
 * may be null. Each getter except the one for group decodes HTML entities.
 */
package com.obrilin.fddbscanner.fddb.xml.item;

import org.apache.commons.lang3.StringEscapeUtils;
import org.simpleframework.xml.Element;

public class Description {
    @Element
    public String name;
    @Element(required = false)
    public String producer;
    @Element(required = false)
    public String option;
    @Element(required = false)
    public String group;

    public String getName() {
        // unescapeHtml4 decodes entities such as "&amp;" to "&", and returns null for null.
        return  StringEscapeUtils.unescapeHtml4(name);
    }

    public String getOption() {
        return StringEscapeUtils.unescapeHtml4(option);
    }

    /**
     * Joins the parts as "producer name, option" and leaves out producer or option when it is null
     * or blank. For example, "P", "Milk" and "light" give "P Milk, light", and the name alone
     * gives "Milk".
     */
    public String getFullProductName() {
        String fullProductName = "";

        // The raw null check has to come first, because a null producer would reach trim() and
        // throw.
        if(producer!=null && !getProducer().trim().equals(""))
            fullProductName += getProducer()+" ";
        fullProductName += getName();
        if(option!=null && !getOption().trim().equals(""))
            fullProductName += ", "+getOption();

        return fullProductName;
    }

    public String getProducer() {
        return StringEscapeUtils.unescapeHtml4(producer);
    }

    public String getGroup() {
        return group;
    }
}
