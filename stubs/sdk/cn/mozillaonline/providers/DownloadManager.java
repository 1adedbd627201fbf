// Stand-in for the Mozilla China download provider's DownloadManager (not served by any registry): hands each
// request on to the platform's android.app.DownloadManager. The platform manager is reached through the
// application, taken from android.app.ActivityThread.currentApplication() (the platform's own, by reflection),
// as the resolver and package name the app passes belong to that application. Hiding the running
// notification needs the android.permission.DOWNLOAD_WITHOUT_NOTIFICATION permission.
package cn.mozillaonline.providers;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

public class DownloadManager {

    private final android.app.DownloadManager platform;

    public DownloadManager(ContentResolver resolver, String packageName) {
        Context application;
        try {
            application = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        platform = (android.app.DownloadManager) application.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    public long enqueue(Request request) {
        return platform.enqueue(request.platform);
    }

    public static class Request {

        final android.app.DownloadManager.Request platform;

        public Request(Uri uri) {
            platform = new android.app.DownloadManager.Request(uri);
        }

        public Request setDestinationUri(Uri uri) {
            platform.setDestinationUri(uri);
            return this;
        }

        public Request setShowRunningNotification(boolean show) {
            platform.setNotificationVisibility(show ? android.app.DownloadManager.Request.VISIBILITY_VISIBLE
                    : android.app.DownloadManager.Request.VISIBILITY_HIDDEN);
            return this;
        }
    }
}
