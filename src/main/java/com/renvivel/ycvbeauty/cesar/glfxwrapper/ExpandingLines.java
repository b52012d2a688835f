/*
 * Supplies T18.aep_Dump.xml as its script file name; all other behavior comes from
 * GeometryTransition.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import java.util.Map;

public class ExpandingLines extends GeometryTransition {

  public ExpandingLines(Map<String, Object> attribute) {
    super(attribute);
  }

  @Override
  public String getScriptFileName() {
    return "T18.aep_Dump.xml";
  }
}
