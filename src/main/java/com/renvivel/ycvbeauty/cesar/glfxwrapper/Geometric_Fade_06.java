/*
 * Inherits all GeometryTransition2 behavior and only supplies "Geometric_Fade_06.xml" as its
 * script name.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import java.util.Map;

public class Geometric_Fade_06 extends GeometryTransition2{
	public Geometric_Fade_06(Map<String, Object> glFX){
		super(glFX);
	}
	@Override
	public String getScriptFileName(){
		return "Geometric_Fade_06.xml";
	}
}
