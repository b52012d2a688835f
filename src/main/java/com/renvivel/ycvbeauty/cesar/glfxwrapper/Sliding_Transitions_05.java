/*
 * Supplies the script name "Sliding_Transitions_05.xml" to GeometryTransition2 and passes the
 * config straight through unchanged.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import java.util.Map;

public class Sliding_Transitions_05 extends GeometryTransition2
{
	@Override
	public String getScriptFileName() {
		return "Sliding_Transitions_05.xml";
	}
	
	public Sliding_Transitions_05(Map<String, Object> config) {
		super(config);
	}
}
