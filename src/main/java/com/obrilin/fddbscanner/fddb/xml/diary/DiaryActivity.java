/*
 * Holds one diary activity read from XML through Simple's annotations; all four elements are
 * required, and only the energy getter changes its value.
 */
package com.obrilin.fddbscanner.fddb.xml.diary;

import org.simpleframework.xml.Element;

public class DiaryActivity {
    @Element
    public int activityid;
    @Element
    public String activityname;
    @Element
    public int activityduration;
    @Element
    public double activitykj;

    public int getActivityId() {
        return activityid;
    }

    public int getActivityDuration() {
        return activityduration;
    }

    public String getActivityName() {
        return activityname;
    }

    /**
     * Math.round rounds half up to a long, and the int cast and double return then turn 123.5 into
     * 124.0.
     */
    public double getActivityKj(){
        return (int) (Math.round(activitykj));
    }
}
