/*
 * Inherits all GeometryTransition2 behavior and only supplies "Fan 2.xml" as its script name.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import java.util.Map;

public class Geometric_Fan_02 extends GeometryTransition2{
	public Geometric_Fan_02(Map<String, Object> glFX){
		super(glFX);
	}
	@Override
	public String getScriptFileName(){
		return "Fan 2.xml";
	}
}
