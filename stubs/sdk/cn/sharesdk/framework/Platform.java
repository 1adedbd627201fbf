// Stand-in for ShareSDK's Platform (not served by any registry), a sign-in and share service: there is no
// service behind it. showUser signs in as the account set by the Java system property "stub.sharesdk.account",
// "<userId>:<nickname>" (no colon: the nickname is the user id), with a fresh random token, and completes
// through the listener (action 8); with the property unset or empty it cancels. The account stays signed in
// until removeAccount(), for the life of the process. Listeners are called on the main thread.
package cn.sharesdk.framework;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.UUID;

public abstract class Platform {

    private static final String ACCOUNT_PROPERTY = "stub.sharesdk.account";
    private static final int ACTION_SIGN_IN = 8;

    final String name;
    private final int id;
    private final PlatformDb db = new PlatformDb();
    private PlatformActionListener listener;

    protected Platform(String name, int id) {
        this.name = name;
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public boolean isValid() {
        return db.getToken() != null;
    }

    public PlatformDb getDb() {
        return db;
    }

    public void removeAccount() {
        db.set(null, null, null);
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    /** There is no client app to sign in through, whatever is set. */
    public void SSOSetting(boolean disabled) {
    }

    public void showUser(String account) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String value = System.getProperty(ACCOUNT_PROPERTY);
                if (value == null || value.isEmpty()) {
                    if (listener != null) {
                        listener.onCancel(Platform.this, ACTION_SIGN_IN);
                    }
                    return;
                }
                int colon = value.indexOf(':');
                String userId = colon < 0 ? value : value.substring(0, colon);
                String nickname = colon < 0 ? value : value.substring(colon + 1);
                db.set(userId, UUID.randomUUID().toString(), nickname);
                if (listener != null) {
                    HashMap<String, Object> user = new HashMap<String, Object>();
                    user.put("nickname", nickname);
                    listener.onComplete(Platform.this, ACTION_SIGN_IN, user);
                }
            }
        });
    }

    /** What a share carries; with no service behind the stand-in nothing is sent. */
    public static class ShareParams {

        public void setTitle(String title) {
        }

        public void setText(String text) {
        }

        public void setUrl(String url) {
        }

        public void setImageUrl(String imageUrl) {
        }

        public void setTitleUrl(String titleUrl) {
        }

        public void setSite(String site) {
        }

        public void setSiteUrl(String siteUrl) {
        }
    }
}
