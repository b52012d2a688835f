/*
 * Declares a geometry transition that only overrides the script file name and inherits everything
 * else.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import java.util.Map;

@SuppressWarnings("unused")
public class Slide2 extends GeometryTransition2 {
    public Slide2(Map<String, Object> e) {
        super(e);
    }

    @Override
    public String getScriptFileName() {
        return "line06.aep_Dump.xml";
    }
}
