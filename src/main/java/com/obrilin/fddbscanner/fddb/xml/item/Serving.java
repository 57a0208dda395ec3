/*
 * One serving option of an item: an id, a name with entities decoded, and a weight returned
 * unrounded. All three elements are required.
 */
package com.obrilin.fddbscanner.fddb.xml.item;

import org.apache.commons.lang3.StringEscapeUtils;
import org.simpleframework.xml.Element;

public class Serving {
    @Element
    public int serving_id;
    @Element
    public String name;
    @Element
    public double weight_gram;

    public int getServing_id() {
        return serving_id;
    }

    public String getName() {
        return StringEscapeUtils.unescapeHtml4(name);
    }

    public double getWeight() {
        return weight_gram;
    }
}
