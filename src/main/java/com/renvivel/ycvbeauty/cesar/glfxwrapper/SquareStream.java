/*
 * Reuses GeometryTransition unchanged except for the script file name it supplies.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import java.util.Map;

public class SquareStream extends GeometryTransition {
    public SquareStream(Map<String, Object> initParams){
        super(initParams);
    }

    @Override
    public String getScriptFileName() {
        return "T13.aep_Dump.xml";
    }
}
