// Stand-in for Huawei push's receiver base class (com.huawei.hms.support.api.push.PushReceiver):
// a BroadcastReceiver that hands each broadcast to the subclass:
//  - extra "device_token" (String or UTF-8 byte[]), or action ACTION_TOKEN with that extra -> onToken
//  - extra "msg_data" (byte[]), e.g. with action ACTION_MESSAGE -> onPushMsg
//  - extra "push_state" (boolean), e.g. with action ACTION_PUSH_STATE -> onPushState
//  - action ACTION_CLICK -> onEvent(NOTIFICATION_OPENED)
package com.huawei.hms.support.api.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.nio.charset.StandardCharsets;

/**
 * Checks run in the order token, message, push state, click, so a broadcast carrying a token extra
 * reaches onToken whatever its action, and a null msg_data is dropped.
 */
public abstract class PushReceiver extends BroadcastReceiver {
    private static final String TAG = "PushReceiver";

    public static final String ACTION_TOKEN = "com.huawei.android.push.intent.REGISTRATION";
    public static final String ACTION_MESSAGE = "com.huawei.android.push.intent.RECEIVE";
    public static final String ACTION_CLICK = "com.huawei.android.push.intent.CLICK";
    public static final String ACTION_PUSH_STATE = "com.huawei.intent.action.PUSH_STATE";

    public static final String EXTRA_TOKEN = "device_token";
    public static final String EXTRA_MESSAGE = "msg_data";
    public static final String EXTRA_PUSH_STATE = "push_state";

    /**
     * This stub defines only NOTIFICATION_OPENED; the HMS push library's Event also has
     * NOTIFICATION_CLICK_BTN, for taps on a notification's buttons.
     */
    public enum Event {
        NOTIFICATION_OPENED
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        String action = intent.getAction();
        if (extras.containsKey(EXTRA_TOKEN)) {
            Object raw = extras.get(EXTRA_TOKEN);
            String token = raw instanceof byte[] ? new String((byte[]) raw, StandardCharsets.UTF_8) : String.valueOf(raw);
            onToken(context, token, extras);
        } else if (extras.containsKey(EXTRA_MESSAGE)) {
            byte[] msg = extras.getByteArray(EXTRA_MESSAGE);
            if (msg != null) {
                onPushMsg(context, msg, extras);
            }
        } else if (extras.containsKey(EXTRA_PUSH_STATE)) {
            onPushState(context, extras.getBoolean(EXTRA_PUSH_STATE));
        } else if (ACTION_CLICK.equals(action)) {
            onEvent(context, Event.NOTIFICATION_OPENED, extras);
        } else {
            Log.w(TAG, "unhandled push broadcast: " + action);
        }
    }

    public void onToken(Context context, String token, Bundle extras) {
    }

    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
        return false;
    }

    public void onEvent(Context context, Event event, Bundle extras) {
    }

    public void onPushState(Context context, boolean pushState) {
    }
}
