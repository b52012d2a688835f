/*
 * Joins an audio format and a frame size into one contract; CompositeExportProfile implements it.
 */
package com.renvivel.ycvbeauty.export;

public interface ExportSpec extends AudioSpec, VideoDimensions
{}
