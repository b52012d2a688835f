/*
 * Stores the closest lighter, darker, warmer and cooler neighbour shades as item indexes, each
 * paired with a delta-E colour difference value. The @Keep annotation keeps the class and its
 * field names through code shrinking. toString uses Guava's MoreObjects helper to list all eight
 * fields by name.
 */
package com.pf.ymk.shadefinder;

import com.google.common.base.MoreObjects;

import androidx.annotation.Keep;

@Keep
public class NeighborShadeResult {
    /**
     * Each index field goes with the delta_e field of the same direction below.
     */
    public int lighter_item_index;
    public int darker_item_index;
    public int warmer_item_index;
    public int cooler_item_index;

    public float lighter_item_delta_e;
    public float darker_item_delta_e;
    public float warmer_item_delta_e;
    public float cooler_item_delta_e;

    @Override
    public String toString() {
        return MoreObjects.toStringHelper("NeighborShadeResult")
                .add("lighter_item_index", this.lighter_item_index).add("darker_item_index", this.darker_item_index)
                .add("warmer_item_index", this.warmer_item_index).add("cooler_item_index", this.cooler_item_index)
                .add("lighter_item_delta_e", this.lighter_item_delta_e).add("darker_item_delta_e", this.darker_item_delta_e)
                .add("warmer_item_delta_e", this.warmer_item_delta_e).add("cooler_item_delta_e", this.cooler_item_delta_e)
                .toString();
    }
}
