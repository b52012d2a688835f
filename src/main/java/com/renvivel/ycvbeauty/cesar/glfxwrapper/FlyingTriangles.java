/*
 * Uses the GeometryTransition behaviour, with T20.aep_Dump.xml as the script file.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import java.util.Map;

public class FlyingTriangles extends GeometryTransition {
    public FlyingTriangles(Map<String, Object> param) {
        super(param);
    }

    @Override
    public String getScriptFileName() {
        return "T20.aep_Dump.xml";
    }
}
