/*
 * Reuses the vertical slide with a bounce-out ease and an 800,000 us cap, both set in its own
 * init.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import java.util.Map;

public class WhipTransition_Slide2_Bounce extends WhipTransition_Slide2 {
    public WhipTransition_Slide2_Bounce(Map<String, Object> fx) {
        super(fx);
    }

    @Override
    public void init() {
        m_lMaxTransitionDuration = 800000;
        m_easeFunction = new EaseFunction.BounceEaseOut();
    }
}
