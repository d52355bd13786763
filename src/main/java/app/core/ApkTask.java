package app.core;

import android.content.Context;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One installation started by the REST API. state: 1 created, 3 reading, 4 installing,
 * 5 installed, 6 launched, 7 failed (statusText holds why).
 */
public final class ApkTask implements InstallListener {
    /**
     * Searched by findByKey; copy-on-write lets threads iterate it without locking while another
     * thread changes it.
     */
    public static final List<ApkTask> instances = new CopyOnWriteArrayList<>();

    public final String key = UUID.randomUUID().toString();
    public final Context appContext;
    public final String apkPath;
    public final boolean runAfterInstall;
    /**
     * Volatile because the install thread writes these fields while API threads read them.
     */
    public volatile int state = 1;
    public volatile String statusText;
    public volatile String packageName;
    private Thread thread;

    public ApkTask(Context context, String apkPath, boolean runAfterInstall) {
        // Keeps the application context, so an activity passed in is not held for the task's
        // lifetime.
        this.appContext = context.getApplicationContext();
        this.apkPath = apkPath;
        this.runAfterInstall = runAfterInstall;
    }

    /**
     * Linear search; null when no task has the key.
     */
    public static ApkTask findByKey(String key) {
        for (ApkTask task : instances) {
            if (task.key.equals(key)) {
                return task;
            }
        }
        return null;
    }

    /**
     * Runs the installation on its own thread; a task starts once.
     */
    public synchronized void startInstall() {
        // Under the lock, a second call throws instead of starting a second installation.
        if (thread != null) {
            throw new IllegalStateException("Installation " + key + " already started");
        }
        thread = new Thread(new ActionRunnable(1, this), "FileInstallTask");
        thread.start();
    }
}
