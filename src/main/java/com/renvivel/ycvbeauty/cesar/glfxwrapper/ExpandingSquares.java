/*
 * Supplies T5.aep_Dump.xml as its script file name; all other behavior comes from
 * GeometryTransition.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import java.util.Map;

public class ExpandingSquares extends GeometryTransition {

  public ExpandingSquares(Map<String, Object> attribute) {
    super(attribute);
  }

  @Override
  public String getScriptFileName() {
    return "T5.aep_Dump.xml";
  }
}
