/*
 * Reacts to the result of an app update check. The listener keeps the Context it was built with
 * and uses it to build the dialog and to read the toast strings. Only the new-version and
 * already-newest results record the check through AppSettings.markUpgradeChecked, so the warning,
 * error and unhandled results leave it unmarked.
 */
package cn.cyvetia.api;

import android.content.Context;
import android.content.DialogInterface;

import cn.cyvetia.ph.R;
import cn.cyvetia.util.Toaster;

public class UpdateChecker {

  public static class UpdateListener implements com.xiaomi.market.sdk.XiaomiUpdateListener {

    private Context mContext = null;

    public UpdateListener(Context context) {
      mContext = context;
    }

    @Override
    public void onUpdateReturned(int resultCode, com.xiaomi.market.sdk.UpdateResponse upgradeInfo) {
      // Only the dialog case reads upgradeInfo, taking its versionName, apkSize and updateLog;
      // codes 4 and 5 share one error toast, and any other code does nothing.
      switch (resultCode) {
        case 0:
          com.alertdialogpro.AlertDialogPro.Builder builder = new com.alertdialogpro.AlertDialogPro.Builder(mContext);
          builder.setTitle(R.string.upgrade_have_new_version_label);
          StringBuilder sb = new StringBuilder();
          // The fixed Chinese labels read latest version, new version size and update content,
          // with the size formatted by FileUtils.
          sb.append("最新版本：").append(upgradeInfo.versionName).append("\n");
          sb.append("新版本大小：");
          sb.append(com.mivolia.base.util.FileUtils.formatFileSize(upgradeInfo.apkSize)).append("\n");
          sb.append("更新内容\n");
          sb.append(upgradeInfo.updateLog);
          builder.setMessage(sb);
          builder.setPositiveButton(R.string.upgrade_update_label, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // Tapping update hands control to the SDK's arrange call; the later button has no
              // listener and only dismisses the dialog.
              com.xiaomi.market.sdk.XiaomiUpdateAgent.arrange();
            }
          });
          builder.setNegativeButton(R.string.upgrade_later_label, null);
          builder.create().show();
          AppSettings.markUpgradeChecked();
          break;
        case 1:
          Toaster.show(mContext.getString(R.string.upgrade_newest_label));
          AppSettings.markUpgradeChecked();
          break;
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
