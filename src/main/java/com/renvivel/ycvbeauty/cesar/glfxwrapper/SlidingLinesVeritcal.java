/*
 * Supplies the script name "T2.aep_Dump.xml" to GeometryTransition and passes the config straight
 * through unchanged.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import java.util.Map;

public class SlidingLinesVeritcal extends GeometryTransition {
	public SlidingLinesVeritcal(Map<String, Object> config) {
		super(config);
	}
	
	@Override
	public String getScriptFileName() {
		return "T2.aep_Dump.xml";
	}

}
