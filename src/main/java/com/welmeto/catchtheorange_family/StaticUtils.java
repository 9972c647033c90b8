/*
 * Holds values shared across activities: the preference key of the best record, the feedback text
 * colors and the level and score labels that InitStatics loads from resources.
 */
package com.welmeto.catchtheorange_family;

import android.content.Context;

public class StaticUtils {
    public static final boolean DEBUG = false;

    static public void Log(String tmp) {
    }

    public static final String SettingBest = "BestRecord";
    public static final String KeyPlayCount = "keyPlayCount";
    public static final String KeyLastPlay = "keyLastPlay";

    public static final int ColorGood = 0xff00ff00;
    public static final int ColorGreat = 0xffff2222;
    public static final int ColorPerfect = 0xffffff00;
    public static final int ColorTimeout = 0xffcc0000;

    /**
     * Null until InitStatics runs; both activities format them into displayed text, so InitStatics
     * must run first.
     */
    public static String textLevel, textScore;

    public static void InitStatics(Context context) {
        textLevel = context.getResources().getString(R.string.sLevel);
        textScore = context.getResources().getString(R.string.sScore);
    }
    public static final int RC_SIGN_IN = 9001;

    private static boolean hasAdMsg = false, adMsg = false;
}
