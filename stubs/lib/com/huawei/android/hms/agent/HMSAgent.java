// Stand-in for Huawei's HMS agent (com.huawei.android.hms.agent): there is no HMS core here.
// connect reports success at once; Push.getToken hands back no token (its handler gets
// NO_TOKEN, and no token broadcast follows). A token can only arrive as a broadcast to the
// app's PushReceiver.
package com.huawei.android.hms.agent;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

public final class HMSAgent {
    private static final String TAG = "HMSAgent";

    public static final int SUCCESS = 0;
    public static final int NO_TOKEN = -1;

    private static Application application;

    private HMSAgent() {
    }

    public interface ConnectHandler {
        void onConnect(int rst);
    }

    public interface GetTokenHandler {
        void onResult(int rst, String token);
    }

    public static boolean init(Application app) {
        application = app;
        Log.i(TAG, "init " + app.getPackageName());
        return true;
    }

    public static void connect(Activity activity, ConnectHandler handler) {
        Log.i(TAG, "connect from " + activity.getClass().getSimpleName() + " (initialised: " + (application != null) + ")");
        if (handler != null) {
            handler.onConnect(SUCCESS);
        }
    }

    public static final class Push {
        private Push() {
        }

        public static void getToken(GetTokenHandler handler) {
            Log.i(TAG, "getToken: no token here");
            if (handler != null) {
                handler.onResult(NO_TOKEN, null);
            }
        }
    }
}
