/*
 * Inherits all GeometryTransition2 behavior and only supplies "Geometric_SwipeUp.xml" as its
 * script name.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import java.util.Map;

public class Geometric_SwipeUp extends GeometryTransition2{
	public Geometric_SwipeUp(Map<String, Object> glFX){
		super(glFX);
	}
	@Override
	public String getScriptFileName(){
		return "Geometric_SwipeUp.xml";
	}
}
