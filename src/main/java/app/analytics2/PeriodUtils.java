/*
 * Computes which UTC calendar periods (day, week, month, quarter) have begun since a last-seen
 * time, as a set or as a bit mask. getPeriods sets a calendar to now, truncates it step by step to
 * the start of each period, and reports a period when seen is earlier than that start.
 */
package app.analytics2;

import java.util.Calendar;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public abstract class PeriodUtils {
	/**
	 * DAILY 1, WEEKLY 2, MONTHLY 4 and QUARTERLY 8 combine to 15.
	 */
	public static final int ALL_MASK = toMask(EnumSet.allOf(Period.class));

	public static Calendar getCalendarUtc() {
		// Locale.US makes weeks start on Sunday, so WEEKLY's move to day 1 stays within the
		// current week.
		return Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
	}

	public static int getPeriodMask(long now, long seen) {
		return toMask(getPeriods(now, seen));
	}

	public static Set<Period> getPeriods(long now, long seen) {
		// Rejects a seen time after now; SessionTracker checks for this before calling.
		if (now < seen) {
			throw new IllegalArgumentException("now < seen");
		} else {
			Calendar calendar = getCalendarUtc();
			calendar.setTimeInMillis(now);
			Set<Period> ret = EnumSet.noneOf(Period.class);

			// Every period but WEEKLY truncates the same calendar further, so the order of values() matters;
			// WEEKLY truncates a copy, as the week's Sunday may lie in the previous month
			for(Period p : Period.values()) {
				if (Period.isDue(p, p == Period.WEEKLY ? (Calendar) calendar.clone() : calendar, seen)) {
					ret.add(p);
				}
			}

			return ret;
		}
	}

	public static int toMask(Set<Period> periods) {
		int mask = 0;

		for(Period p : periods) {
			mask |= Period.getMask(p);
		}

		return mask;
	}

	public static enum Period {
		DAILY {
			public void truncate(Calendar calendar) {
				calendar.set(Calendar.MILLISECOND, 0);
				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.HOUR_OF_DAY, 0);
			}
		},
		WEEKLY {
			public void truncate(Calendar calendar) {
				calendar.set(Calendar.DAY_OF_WEEK, 1);
			}
		},
		MONTHLY {
			public void truncate(Calendar calendar) {
				calendar.set(Calendar.DAY_OF_MONTH, 1);
			}
		},
		QUARTERLY {
			public void truncate(Calendar calendar) {
				// Rounds the month index down to the first month of its quarter, e.g. index 4
				// becomes 4 / 3 * 3 = 3; the day is already 1 from MONTHLY.
				calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) / 3 * 3);
			}
		};

		private Period() {
		}

		public static PeriodUtils.Period[] getAll() {
			return values();
		}

		public static boolean isDue(PeriodUtils.Period period, Calendar calendar, long seen) {
			return period.isPeriodDue(calendar, seen);
		}

		public static int getMask(PeriodUtils.Period period) {
			return period.getBit();
		}

		public final int getBit() {
			// The bit follows declaration order, so reordering the constants changes every mask
			// already produced.
			return 1 << this.ordinal();
		}

		public final boolean isPeriodDue(Calendar calendar, long seen) {
			this.truncate(calendar);
			// Strictly earlier: seen equal to the period start is not due. If seen is yesterday
			// and now is in the same week, month and quarter, only DAILY is due, giving mask 1.
			return seen < calendar.getTimeInMillis();
		}

		public abstract void truncate(Calendar calendar);
	}
}
