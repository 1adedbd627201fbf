// Stand-in for the Mozilla China download provider's DownloadList screen (not served by any registry): opens
// the platform's list of downloads (DownloadManager.ACTION_VIEW_DOWNLOADS) and closes itself.
package cn.mozillaonline.providers.downloads.ui;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.Bundle;

public class DownloadList extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS));
        finish();
    }
}
