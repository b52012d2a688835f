/*
 * Gives GeometryTransition2 a fixed script file name and passes the constructor's parameter map
 * straight to it.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import java.util.Map;

public class Ripple_Transitions_05 extends GeometryTransition2 {
    public Ripple_Transitions_05(Map<String, Object> params) {
        super(params);
    }

    @Override
    public String getScriptFileName() {
        return "Ripple_05.xml";
    }
}
