// Stand-in for ShareSDK 2.x (cn.sharesdk): one share/sign-in platform. share and showUser answer through the
// PlatformActionListener from a worker thread, with the outcome chosen by ShareSDK.setNextResult.
package cn.sharesdk.framework;

import java.util.HashMap;

public class Platform {
    public static final int ACTION_USER_INFOR = 8;
    public static final int ACTION_SHARE = 9;

    private final String name;
    private final PlatformDb db = new PlatformDb();
    private volatile PlatformActionListener listener;

    Platform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public PlatformDb getDb() {
        return db;
    }

    /** true would sign in through a web page instead of the platform's client; no difference here. */
    public void SSOSetting(boolean disable) {
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    /**
     * Only clears the stub's PlatformDb; removeCookie is ignored, whereas ShareSDK also drops the
     * platform's cookies when it is true.
     */
    public void removeAccount(boolean removeCookie) {
        db.set(null, null, null);
    }

    /**
     * account is ignored and nothing is fetched, unlike ShareSDK, which requests that account's
     * profile from the platform.
     */
    public void showUser(String account) {
        answer(ACTION_USER_INFOR);
    }

    public void share(ShareParams params) {
        answer(ACTION_SHARE);
    }

    private void answer(final int action) {
        final PlatformActionListener l = listener;
        final Object[] result = ShareSDK.takeNextResult();
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (l == null) {
                    return;
                }
                int state = (Integer) result[0];
                if (state == ShareSDK.RESULT_COMPLETE) {
                    String[] user = (String[]) result[1];
                    if (action == ACTION_USER_INFOR && user != null) {
                        db.set(user[0], user[1], user[2]);
                    }
                    l.onComplete(Platform.this, action, new HashMap<String, Object>());
                } else if (state == ShareSDK.RESULT_ERROR) {
                    l.onError(Platform.this, action, new Throwable(name + " failed"));
                } else {
                    l.onCancel(Platform.this, action);
                }
            }
        }, "ShareSDK-" + name).start();
    }

    public static class ShareParams {
        private String text;

        public void setText(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }
}
