/*
 * Receives package-install broadcasts and feeds their outcome back into the matching ApkTask. For
 * the custom install-status action, it reads the PackageInstaller status and a token extra. The
 * token finds the task through ApkTask.findByKey, and the task's state, package name and status
 * text are updated. On success with runAfterInstall set, the app's launcher intent is handed to a
 * DispatchTask on a Handler after a 500 ms delay. PACKAGE_ADDED broadcasts are only logged.
 */
package app.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Handler;
import android.util.Log;

public final class PackageInstallReceiver extends BroadcastReceiver {
    public PackageInstallReceiver() {
    }

    @Override
    public final void onReceive(Context context, final Intent intent) {
        // Both checks below call getAction().equals, so a null intent or action ends handling
        // here.
        if (intent == null || intent.getAction() == null) {
            return;
        }
        if (intent.getAction().equals("com.synonor.api.action.install_status_changed")) {
            // A missing status extra defaults to STATUS_FAILURE, which sends the broadcast down
            // the failure branch.
            final int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
            final String installToken = intent.getStringExtra("com.synonor.api.install_token");
            final String packageName = intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME);
            final String statusMessage = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            if (status == PackageInstaller.STATUS_SUCCESS) {
                Log.i("PackageReceiver", "APK install success for " + packageName + " installToken: " + installToken);
                // The token from the broadcast selects the task; when no task matches, the success
                // is only logged.
                final ApkTask task = ApkTask.findByKey(installToken);
                if (task != null) {
                    task.state = 5;
                    task.packageName = packageName;
                    if (task.runAfterInstall) {
                        try {
                            // Get the app intent to start it.
                            final Intent appIntent = task.appContext.getPackageManager().getLaunchIntentForPackage(packageName);
                            // getLaunchIntentForPackage returns null for a package without a
                            // launcher activity. That case is recorded as state 7 with a message,
                            // the same state the failure branch uses.
                            if (appIntent != null) {
                                // The Handler binds to the looper of the thread running onReceive,
                                // and the launch runs 500 ms later. State 6 is set as soon as the
                                // launch is scheduled, not when it runs.
                                final Handler handler = new Handler();
                                handler.postDelayed(new DispatchTask(task, appIntent, 0), 500);
                                task.state = 6;
                            } else {
                                task.state = 7;
                                task.statusText = "No launcher intent found for " + packageName;
                                Log.e("FileInstallTask", task.statusText);
                            }
                        } catch (Exception e) {
                            // Any exception from the lookup, such as a task without an app
                            // context, ends in state 7 with the exception message.
                            task.state = 7;
                            task.statusText = "Failed to start launcher intent for " + packageName + " due to " + e.getMessage();
                            Log.e("FileInstallTask", task.statusText);
                        }
                    }
                }
            } else {
                Log.w("PackageReceiver", "APK install failed with status " + status + " for " + (packageName == null ? "unknown package" : packageName) + " due to " + (statusMessage != null ? statusMessage : "unknown reason") + " installToken: " + installToken);
                final ApkTask task = ApkTask.findByKey(installToken);
                if (task != null) {
                    task.state = 7;
                    // statusText becomes null when the broadcast carried no status message.
                    task.statusText = statusMessage;
                }
            }
        }
        // This is checked separately from the status action rather than as an else, and is only
        // logged. The data string has the form package:<name>, and the scheme is stripped from it.
        if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED) && intent.getDataString() != null) {
            final String packageName = intent.getDataString().replace("package:", "");
            Log.i("PackageReceiver", "APK install PACKAGE_ADDED for " + packageName);
        }
    }
}
