// Stand-in for AlertDialogPro's ProgressDialogPro (not served by any registry): the platform's
// android.app.ProgressDialog, whose setters, show() and cancel() the app calls.
package com.alertdialogpro;

import android.app.ProgressDialog;
import android.content.Context;

public class ProgressDialogPro extends ProgressDialog {

    public ProgressDialogPro(Context context) {
        super(context);
    }
}
