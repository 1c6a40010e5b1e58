// Stand-in for the Umeng analytics agent (shortened name f.f.a.c): nothing is sent anywhere;
// the page-collection mode and each event with its attributes are only logged.
package f.f.a;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class c {
    private static final String TAG = "UmengAgent";

    /** Page-collection modes. */
    public enum a {
        E_UM_NORMAL
    }

    private c() {
    }

    /** Sets the page-collection mode. */
    public static void a(Context context, a mode) {
        Log.i(TAG, "page collection mode: " + mode);
    }

    /** Records the event eventId with its attributes. */
    public static void a(Context context, String eventId, Map<String, String> attributes) {
        Log.i(TAG, "event " + eventId + " " + attributes);
    }
}
