/*
 * Root of a marker response. The markers appear inline, and the list stays null when none are
 * sent.
 */
package com.obrilin.fddbscanner.fddb.xml.marker;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class Result {
    @ElementList(inline=true, required = false)
    public List<Marker> markers;

    public List<Marker> getMarkers(){
        return markers;
    }
}
