/*
 * Exposes string resource ids from the application's generated R class as constants in this
 * package. Library code in com.pf.common can then refer to ResourceIds rather than to that R
 * class. Each constant holds the id of the string resource with the same name, not the text.
 */
package com.pf.common;

import com.renvivel.ycvbeauty.R;

public final class ResourceIds
{
    public static final int pfcommon_showing_name_ycp = R.string.pfcommon_showing_name_ycp;
    public static final int pfcommon_showing_name_ycf = R.string.pfcommon_showing_name_ycf;
    public static final int pfcommon_showing_name_ycv = R.string.pfcommon_showing_name_ycv;
    public static final int pfcommon_showing_name_ycn = R.string.pfcommon_showing_name_ycn;
    public static final int pfcommon_showing_name_ymk = R.string.pfcommon_showing_name_ymk;

    public static final int common_google_play_services_unknown_issue = R.string.common_google_play_services_unknown_issue;

    public static final int pfcommon_notification_channel_name = R.string.pfcommon_notification_channel_name;

    public static final int FN_STORE_NAME = R.string.FN_STORE_NAME;

    public static final int status_bar_notification_info_overflow = R.string.status_bar_notification_info_overflow;
}
