package com.synonor.api;

import app.core.AppUtils;
import app.core.LedDevice;

import android.app.Activity;
import android.os.Bundle;
import android.os.Process;

public class MainActivity extends Activity {
    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The dialog shows the version, signature, system flag and whether the process runs as the
        // system UID.
        LedDevice.showDialog(this, getResources().getString(R.string.app_name) + " ver. 1.3d" + (AppUtils.isSigned(this, getPackageName()) ? " (Signed)" : "(Not signed)") + (AppUtils.isSystemFlagged(this, getPackageName()) ? " (System flagged)" : "(Not system flagged)") + (Process.myUid() == Process.SYSTEM_UID ? " (System UID)" : "(Not system UID)"));
        AppUtils.startService(this);
        // The activity only starts the service and removes itself from recents.
        finishAndRemoveTask();
    }
}
