/*
 * Supplies the script name "T1.aep_Dump.xml" to GeometryTransition and passes the config straight
 * through unchanged.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import java.util.Map;

public class SlidingLinesHorizontal extends GeometryTransition {
	public SlidingLinesHorizontal(Map<String, Object> config) {
		super(config);
	}
	
	@Override
	public String getScriptFileName() {
		return "T1.aep_Dump.xml";
	}

}
