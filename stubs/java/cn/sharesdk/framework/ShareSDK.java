// Stand-in for ShareSDK 2.x (cn.sharesdk): the platform registry, and the run hook that chooses how the next
// share or sign-in answers (setNextResult). Without it the user cancels.
package cn.sharesdk.framework;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class ShareSDK {
    /** setNextResult states: the same values the app reports to its pages. */
    public static final int RESULT_COMPLETE = 1, RESULT_CANCEL = 0, RESULT_ERROR = -1;

    private static final Map<String, Platform> sPlatforms = new HashMap<>();
    private static int sNextResult = RESULT_CANCEL;
    private static String[] sNextUser;

    /**
     * Does nothing in this stub, while the real initSDK sets the SDK up for the app before any
     * platform is used.
     */
    public static void initSDK(Context context) {
    }

    public static synchronized Platform getPlatform(String name) {
        Platform platform = sPlatforms.get(name);
        if (platform == null) {
            platform = new Platform(name);
            sPlatforms.put(name, platform);
        }
        return platform;
    }

    /**
     * Run hook: the next Platform.share / showUser (OnekeyShare.show) answers with this state; on
     * RESULT_COMPLETE a sign-in fills the platform's PlatformDb with the user's id, name and icon.
     * Used once, then the answer is cancelled again.
     */
    public static synchronized void setNextResult(int state, String userId, String userName, String userIcon) {
        sNextResult = state;
        sNextUser = new String[]{userId, userName, userIcon};
    }

    /** Takes the chosen result: {state, user} with user null unless set. */
    static synchronized Object[] takeNextResult() {
        Object[] result = {sNextResult, sNextUser};
        sNextResult = RESULT_CANCEL;
        sNextUser = null;
        return result;
    }
}
