/*
 * Inherits all GeometryTransition2 behavior and only supplies "Arrow 3.xml" as its script name.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import java.util.Map;

public class Geometric_Arrow_03 extends GeometryTransition2{
	public Geometric_Arrow_03(Map<String, Object> glFX){
		super(glFX);
	}
	@Override
	public String getScriptFileName(){
		return "Arrow 3.xml";
	}
}
