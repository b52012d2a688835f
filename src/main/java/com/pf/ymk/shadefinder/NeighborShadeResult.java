package com.pf.ymk.shadefinder;

import config.ColorConfig;

import androidx.annotation.Keep;

@Keep
public class NeighborShadeResult {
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
        return ColorConfig.describe("NeighborShadeResult")
                .addInt("lighter_item_index", this.lighter_item_index).addInt("darker_item_index", this.darker_item_index)
                .addInt("warmer_item_index", this.warmer_item_index).addInt("cooler_item_index", this.cooler_item_index)
                .addFloat("lighter_item_delta_e", this.lighter_item_delta_e).addFloat("darker_item_delta_e", this.darker_item_delta_e)
                .addFloat("warmer_item_delta_e", this.warmer_item_delta_e).addFloat("cooler_item_delta_e", this.cooler_item_delta_e)
                .toString();
    }
}
