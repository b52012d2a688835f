/*
 * Supplies the script name "T8.aep_Dump.xml" to GeometryTransition and passes the config straight
 * through.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import java.util.Map;

public class SlidingLinesBent extends GeometryTransition {
	public SlidingLinesBent(Map<String, Object> config) {
		super(config);
	}
	
	@Override
	public String getScriptFileName() {
		return "T8.aep_Dump.xml";
	}

}
