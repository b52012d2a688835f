/*
 * Gives GeometryTransition a fixed script file name and passes the constructor's parameter map
 * straight to it.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import java.util.Map;

public class PerfectCircle extends GeometryTransition {
    public PerfectCircle(Map<String, Object> params) {
        super(params);
    }

    @Override
    public String getScriptFileName() {
        return "T12.aep_Dump.xml";
    }
}
