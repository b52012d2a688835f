/*
 * Supplies T19.aep_Dump.xml as its script file name; all other behavior comes from
 * GeometryTransition.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import java.util.Map;

public class ExpandingCircles2 extends GeometryTransition {

  public ExpandingCircles2(Map<String, Object> attribute) {
    super(attribute);
  }

  @Override
  public String getScriptFileName() {
    return "T19.aep_Dump.xml";
  }
}
