package cn.cyvetia.api;

import android.content.Context;
import android.content.DialogInterface;

import cn.cyvetia.ph.R;
import cn.cyvetia.util.Toaster;

public class UpdateChecker {

  /**
   * Callback for the store update check; result codes map to a dialog or toasts.
   */
  public static class UpdateListener implements com.xiaomi.market.sdk.c {

    private Context mContext = null;

    public UpdateListener(Context context) {
      mContext = context;
    }

    @Override
    public void a(int resultCode, com.xiaomi.market.sdk.a_2 upgradeInfo) {
      switch (resultCode) {
        // A new version exists: show its name, size and notes, and mark the check done so it is
        // not repeated.
        case 0:
          com.alertdialogpro.a_2.a_3 builder = new com.alertdialogpro.a_2.a_3(mContext);
          builder.ez(R.string.upgrade_have_new_version_label);
          StringBuilder sb = new StringBuilder();
          sb.append("最新版本：").append(upgradeInfo.versionName).append("\n");
          sb.append("新版本大小：");
          sb.append(com.mivolia.base.util.FileUtils.formatFileSize(upgradeInfo.aUi)).append("\n");
          sb.append("更新内容\n");
          sb.append(upgradeInfo.aUh);
          builder.p(sb);
          builder.a(R.string.upgrade_update_label, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              com.xiaomi.market.sdk.b_2.zy();
            }
          });
          builder.b(R.string.upgrade_later_label, null);
          builder.vw().show();
          AppSettings.markUpgradeChecked();
          break;
        // Already up to date; also counts as a completed check.
        case 1:
          Toaster.showInfo(mContext.getString(R.string.upgrade_newest_label));
          AppSettings.markUpgradeChecked();
          break;
        // Codes 2, 4 and 5 do not mark the check as done, so it runs again next time; other codes
        // are ignored silently.
        case 2:
          Toaster.showWarning(mContext.getString(R.string.upgrade_in_wifi_error));
          break;
        case 4:
        case 5:
          Toaster.showError(mContext.getString(R.string.request_error));
          break;
        default:
          break;
      }
    }
  }

}
