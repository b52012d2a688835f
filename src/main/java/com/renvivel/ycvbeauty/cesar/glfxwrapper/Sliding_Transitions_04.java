/*
 * Supplies the script name "Sliding_Transitions_04.xml" to GeometryTransition2 and passes the
 * config straight through unchanged.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import java.util.Map;

public class Sliding_Transitions_04 extends GeometryTransition2
{
	@Override
	public String getScriptFileName() {
		return "Sliding_Transitions_04.xml";
	}
	
	public Sliding_Transitions_04(Map<String, Object> config) {
		super(config);
	}
}
