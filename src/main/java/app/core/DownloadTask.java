package app.core;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One download started by the REST API. state: 1 created, 3 in progress, 4 finished, 5 failed
 * (statusText holds why).
 */
public final class DownloadTask implements DownloadListener {
    /**
     * Copy-on-write, so threads can iterate it without locking while another thread changes it.
     */
    public static final List<DownloadTask> instances = new CopyOnWriteArrayList<>();

    public final String token = UUID.randomUUID().toString();
    public final String url;
    public final String destDir;
    /**
     * Volatile because the download thread writes these fields while API threads read them.
     */
    public volatile int state = 1;
    public volatile int progress;
    public volatile long fileSize;
    public volatile String filePath;
    public volatile String statusText;
    private Thread thread;

    public DownloadTask(String url, String destDir) {
        this.url = url;
        this.destDir = destDir;
    }

    /**
     * Runs the download on its own thread; a task starts once.
     */
    public synchronized void start() {
        // Under the lock, a second call throws instead of starting a second download.
        if (thread != null) {
            throw new IllegalStateException("Download " + token + " already started");
        }
        thread = new Thread(new ActionRunnable(0, this), "FileDownloadTask");
        thread.start();
    }
}
