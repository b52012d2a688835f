/*
 * Supplies T4.aep_Dump.xml as its script file name; all other behavior comes from
 * GeometryTransition.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import java.util.Map;

public class ExpandingRectangle extends GeometryTransition {

  public ExpandingRectangle(Map<String, Object> attribute) {
    super(attribute);
  }

  @Override
  public String getScriptFileName() {
    return "T4.aep_Dump.xml";
  }
}
