package app.core;

import android.content.Intent;
import android.util.Log;

/**
 * Launches the app that an ApkTask installed (kind 0).
 */
public final class DispatchTask implements Runnable {
    public final ApkTask task;
    public final Intent intent;
    public final int kind;

    public DispatchTask(ApkTask task, Intent intent, int kind) {
        this.task = task;
        this.intent = intent;
        this.kind = kind;
    }

    @Override
    public void run() {
        try {
            // NEW_TASK is required because appContext is not an activity.
            task.appContext.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            // A failed launch marks the task failed (7) and records the reason.
            task.state = 7;
            task.statusText = "Failed to start " + task.packageName + " due to " + e.getMessage();
            Log.e("FileInstallTask", task.statusText);
        }
    }
}
