/*
 * Inherits all GeometryTransition2 behavior and only supplies "Diagonal 2.xml" as its script name.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import java.util.Map;

public class Geometric_Diagonal_02 extends GeometryTransition2{
	public Geometric_Diagonal_02(Map<String, Object> glFX){
		super(glFX);
	}
	@Override
	public String getScriptFileName(){
		return "Diagonal 2.xml";
	}
}
