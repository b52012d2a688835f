/*
 * Wraps one GL Effect for Gson under key glfx; clone and copy give a copy holding its own copied
 * effect.
 */
package com.renvivel.ycvbeauty.movie.gson;

import cesar.params.Effect;

import com.google.gson.annotations.SerializedName;

public class VideoEffect implements Cloneable {
    @SerializedName("glfx")
    public Effect glEffect;

    public VideoEffect(Effect effect) {
        glEffect = effect;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        VideoEffect copy = (VideoEffect) super.clone();
        if (glEffect != null) {
            copy.glEffect = glEffect.copy();
        }
        return copy;
    }

    public VideoEffect copy() {
        // Returns null if clone throws, because the exception is swallowed.
        VideoEffect copy = null;
        try {
            copy = (VideoEffect) clone();
        } catch (CloneNotSupportedException e) {
        }
        return copy;
    }
}
