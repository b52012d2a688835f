/*
 * Supplies T10.aep_Dump.xml as its script file name; all other behavior comes from
 * GeometryTransition.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import java.util.Map;

public class ExpandingCircles extends GeometryTransition {

  public ExpandingCircles(Map<String, Object> attribute) {
    super(attribute);
  }

  @Override
  public String getScriptFileName() {
    return "T10.aep_Dump.xml";
  }
}
