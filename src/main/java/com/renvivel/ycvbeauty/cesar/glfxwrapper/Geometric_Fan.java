/*
 * Inherits all GeometryTransition2 behavior and only supplies "Geometric_Fan.xml" as its script
 * name.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import java.util.Map;

public class Geometric_Fan extends GeometryTransition2{
	public Geometric_Fan(Map<String, Object> glFX){
		super(glFX);
	}
	@Override
	public String getScriptFileName(){
		return "Geometric_Fan.xml";
	}
}
