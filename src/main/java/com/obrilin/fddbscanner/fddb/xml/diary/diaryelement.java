/*
 * Represents one diary entry, with uid, date and type as required ints returned unchanged;
 * diary_type is passed through as read.
 */
package com.obrilin.fddbscanner.fddb.xml.diary;

import org.simpleframework.xml.Element;

public class diaryelement {
    @Element
    public int 	diary_uid;
    @Element
    public int 	diary_date;
    @Element
    public int 	diary_type;
    /**
     * Either child may be absent and then stays null, so callers must null-check it. Nothing here
     * checks whether one or both are present.
     */
    @Element(required = false)
    public DiaryShortItem diaryshortitem;
    @Element(required = false)
    public DiaryActivity diaryactivity;

    public int getDiaryUid(){
        return diary_uid;
    }

    public int getDiaryDate(){
        return diary_date;
    }

    public int getDiaryType(){
        return diary_type;
    }

    public DiaryShortItem getDiaryShortItem() {
        return diaryshortitem;
    }

    public DiaryActivity getDiaryActivity() {
        return diaryactivity;
    }
}
