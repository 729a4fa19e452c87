/*
 * Static checks of the running device that tolerate null. isPlayGamesPc tests one system feature
 * flag, and isTelevision tests the UI mode and then the TV features; a null context or package
 * manager gives false.
 */
package com.misarex.services;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

final class DeviceCapabilities {
    private DeviceCapabilities() {}

    static boolean isPlayGamesPc(Context context) {
        if (context == null) return false;
        PackageManager packageManager = context.getPackageManager();
        return packageManager != null
            && packageManager.hasSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE");
    }

    static boolean isTelevision(Context context) {
        if (context == null) return false;
        UiModeManager uiModeManager =
            (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // The current UI mode is checked first; if it is not television, a device that declares
        // the leanback or television feature still counts as a TV.
        if (uiModeManager != null
            && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            return true;
        }
        PackageManager manager = context.getPackageManager();
        return manager != null && (
            manager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
                || manager.hasSystemFeature(PackageManager.FEATURE_TELEVISION));
    }

}
