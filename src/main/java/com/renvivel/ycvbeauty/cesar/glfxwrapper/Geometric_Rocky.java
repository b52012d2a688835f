/*
 * Inherits all GeometryTransition2 behavior and only supplies "Rocky.xml" as its script name.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import java.util.Map;

public class Geometric_Rocky extends GeometryTransition2{
	public Geometric_Rocky(Map<String, Object> glFX){
		super(glFX);
	}
	@Override
	public String getScriptFileName(){
		return "Rocky.xml";
	}
}
