/*
 * Empty interface with no methods; implementing it only tags a type.
 */
package com.renvivel.ycvbeauty.timeline.marker;

public interface ExportTag {
}
