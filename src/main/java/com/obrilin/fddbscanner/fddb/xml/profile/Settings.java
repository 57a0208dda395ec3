/*
 * Holds the required day separator list, read from a wrapping element named after the field.
 */
package com.obrilin.fddbscanner.fddb.xml.profile;

import java.util.List;

import org.simpleframework.xml.ElementList;

public class Settings {
    @ElementList
    public List<dayseparator> dayseparatorlist;

    public List<dayseparator> getDaySeparatorList() {
        return dayseparatorlist;
    }
}
