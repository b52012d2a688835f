/*
 * Timeline holding at most one period: EMPTY has none, the other constructor exactly one. e
 * returns that list for any non-negative position and an empty list for a negative one.
 */
package app.timeline;

import F5.b_2;
import F5.i_2;

import java.util.Collections;
import java.util.List;

public final class SinglePeriodTimeline implements i_2 {
    public static final SinglePeriodTimeline EMPTY = new SinglePeriodTimeline();
    public final List periods;

    public SinglePeriodTimeline(final b_2 period) {
        this.periods = Collections.singletonList(period);
    }

    public SinglePeriodTimeline() {
        this.periods = Collections.emptyList();
    }

    @Override
    public int b(long positionUs) {
        return positionUs < 0 ? 0 : -1;
    }

    @Override
    public long d(int periodIndex) {
        // Only index 0 is passed as true to R5.a_2.a; the start returned is always 0.
        R5.a_2.a(periodIndex == 0);
        return 0;
    }

    @Override
    public List e(long positionUs) {

        return positionUs >= 0 ? periods: Collections.emptyList();
    }

    @Override
    public int g() {
        return 1;
    }
}
