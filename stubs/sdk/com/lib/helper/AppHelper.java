// Stand-in for com.lib.helper.AppHelper (an unidentified library no registry serves): MainApplication installs
// it at start; it does nothing more.
package com.lib.helper;

import android.app.Application;

public class AppHelper {

    public static void install(Application application) {
    }
}
