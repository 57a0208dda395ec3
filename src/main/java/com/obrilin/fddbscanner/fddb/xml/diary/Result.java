/*
 * Root of a diary response. The entries appear inline and are optional, so a reply with none
 * leaves the list null rather than empty.
 */
package com.obrilin.fddbscanner.fddb.xml.diary;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class Result {
    @ElementList(inline=true, required = false)
    public List<diaryelement> diaryelements;

    public List<diaryelement> getDiaryElements(){
        return diaryelements;
    }
}
