/*
 * Geometry transition driven by the script T6.aep_Dump.xml, with all other behaviour inherited.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import java.util.Map;

public class SpinningSquares extends GeometryTransition {

    public SpinningSquares(Map<String, Object> attriMap) {
        super(attriMap);
    }

    @Override
    public String getScriptFileName() {
        return "T6.aep_Dump.xml";
    }

}
