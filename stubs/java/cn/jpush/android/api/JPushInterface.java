// Stand-in for the JPush SDK (cn.jpush.android.api): the broadcast actions and extras its service sends, init,
// and alias/tags setting, which is recorded (getRecordedAlias, getRecordedTags) and answered with 0 (success).
package cn.jpush.android.api;

import android.content.Context;

import java.util.Set;

public class JPushInterface {
    public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
    public static final String EXTRA_NOTIFICATION_TITLE = "cn.jpush.android.TITLE";
    public static final String EXTRA_ALERT = "cn.jpush.android.ALERT";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

    private static volatile String sAlias;
    private static volatile Set<String> sTags;

    /**
     * Does nothing in this stub, unlike JPush's init, which starts the SDK's push service and
     * registration.
     */
    public static void init(Context context) {
    }

    /** A null alias or null tags leave that part unchanged; "" clears the alias. */
    public static void setAliasAndTags(Context context, String alias, Set<String> tags, TagAliasCallback callback) {
        if (alias != null) {
            sAlias = alias;
        }
        if (tags != null) {
            sTags = tags;
        }
        if (callback != null) {
            callback.gotResult(0, alias, tags);
        }
    }

    /** Run hook: the alias last set, or null. */
    public static String getRecordedAlias() {
        return sAlias;
    }

    /** Run hook: the tags last set, or null. */
    public static Set<String> getRecordedTags() {
        return sTags;
    }
}
