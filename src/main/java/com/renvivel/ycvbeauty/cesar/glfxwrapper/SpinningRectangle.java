/*
 * Geometry transition whose script is the file T16.aep_Dump.xml; everything else comes from
 * GeometryTransition.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import java.util.Map;

public class SpinningRectangle extends GeometryTransition {
    public SpinningRectangle(Map<String, Object> attriMap) {
        super(attriMap);
    }

    @Override
    public String getScriptFileName() {
        return "T16.aep_Dump.xml";
    }
}
