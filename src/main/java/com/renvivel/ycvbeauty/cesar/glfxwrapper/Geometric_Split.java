/*
 * Inherits all GeometryTransition2 behavior and only supplies "Split.xml" as its script name.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import java.util.Map;

public class Geometric_Split extends GeometryTransition2{
	public Geometric_Split(Map<String, Object> glFX){
		super(glFX);
	}
	@Override
	public String getScriptFileName(){
		return "Split.xml";
	}
}
