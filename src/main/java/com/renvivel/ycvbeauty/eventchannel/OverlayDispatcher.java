/*
 * Applies an overlay stacking order to a movie edit. Order 2 swaps its tracks; any other value
 * leaves the edit unchanged.
 */
package com.renvivel.ycvbeauty.eventchannel;

import com.renvivel.ycvbeauty.timeline.MovieEdit;
import com.renvivel.ycvbeauty.timeline.TimelineEditor;

public class OverlayDispatcher
{
    static
    {
        String[] orderNames = {"unset", "1_Title_2_Sticker", "1_Sticker_2_Title"};
    }

    public OverlayDispatcher()
    {}

    public static void dispatchOverlay(int order, MovieEdit movieEdit)
    {
        // 2: "1_Sticker_2_Title"
        if(order == 2) {
            TimelineEditor.swapTracks(movieEdit);
        }
    }
}
