// Stand-in for the Umeng analytics agent (com.umeng.analytics.MobclickAgent): nothing is sent anywhere;
// the scenario type, each event with its attributes and each page start and end are only logged.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class MobclickAgent {
    private static final String TAG = "UmengAgent";

    /** Scenario types. */
    public enum EScenarioType {
        E_UM_NORMAL
    }

    private MobclickAgent() {
    }

    /** Sets the scenario type. */
    public static void setScenarioType(Context context, EScenarioType type) {
        Log.i(TAG, "scenario type: " + type);
    }

    /** Records the event eventId with its attributes. */
    public static void onEvent(Context context, String eventId, Map<String, String> attributes) {
        Log.i(TAG, "event " + eventId + " " + attributes);
    }

    /** A page (activity) comes to the front. */
    public static void onResume(Context context) {
        Log.i(TAG, "page start: " + context.getClass().getSimpleName());
    }

    /** A page (activity) leaves the front. */
    public static void onPause(Context context) {
        Log.i(TAG, "page end: " + context.getClass().getSimpleName());
    }
}
