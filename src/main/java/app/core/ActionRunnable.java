/*
 * Runs one small job per instance: run() switches on the integer type and casts target to the
 * class that branch expects, so type and target must be paired correctly or the cast throws
 * ClassCastException. Types 0 and 1 drive the file download and package install in EventPayload
 * and record a failure state on the task object. Types 2 and 4 stop and restart the REST server
 * held in ResponseBuilder, and 3 reboots the device. Type 5 builds emoji font metadata and hands
 * it to a callback, type 9 shows a toast, and the other types call into UI or lifecycle objects.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Trace;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.y;

import com.google.android.material.carousel.CarouselLayoutManager;
import com.google.android.material.sidesheet.SideSheetBehavior;
import com.google.android.material.textfield.TextInputLayout;
import com.synonor.api.ForegroundService;

import java.nio.MappedByteBuffer;

import app.api.handlers.DeviceCommandHandler;
import app.api.handlers.ResponseBuilder;
import app.api.handlers.UiPostTask;
import app.crash.AcraWarningTask;
import app.info.DeviceInfo;
import app.info.Helpers;
import app.logging.ServerLog;
import device.screen.SysfsWriter;

/**
 * Runs one of several small tasks on its target, selected by type.
 */
public final class ActionRunnable implements Runnable {
    /**
     * Selects the branch in run(); 0 to 14 each have a case, and any other value, negative ones
     * included, reaches the default, which casts target to Activity.
     */
    public final int type;
    /**
     * Object the chosen branch works on; its runtime class must match the cast in that branch.
     */
    public final Object target;

    public ActionRunnable(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Each case ends in a return, so no branch falls through into the next.
        switch (this.type) {
            case 0:
                DownloadTask downloadTask = (DownloadTask) this.target;
                // The constructor may throw the security exceptions it declares while building the
                // client, and download() rethrows its failures unchanged, so both reach the catch
                // below.
                try {
                    // On success, fileSize ends up holding the byte count that download() returns,
                    // replacing the total that download() already stored.
                    downloadTask.fileSize = new EventPayload(downloadTask.url, downloadTask.destDir, downloadTask).download();
                    return;
                } catch (Exception e) {
                    Log.w("FileDownloadTask", "Download of " + downloadTask.url + " failed due to " + e.getMessage());
                    // State 5 is the failure marker, distinct from 3 (in progress) and 4
                    // (finished), which download() sets on the same task. The message is kept in
                    // statusText for callers to read.
                    downloadTask.state = 5;
                    downloadTask.statusText = e.getMessage();
                    return;
                }
            case 1:
                ApkTask apkTask = (ApkTask) this.target;
                try {
                    // install() reads client as the Context, readyCalls as the APK file path,
                    // headers as the key sent with the result broadcast and listener as the task
                    // whose state it sets.
                    EventPayload installer = new EventPayload();
                    installer.client = apkTask.appContext;
                    installer.readyCalls = apkTask.apkPath;
                    installer.headers = apkTask.key;
                    installer.listener = apkTask;
                    // install() sets state 3 before copying and 4 after committing, so a 7 set
                    // below means it stopped before the commit finished.
                    installer.install();
                    return;
                } catch (Exception e) {
                    Log.w("FileInstallTask", "Installation of " + apkTask.apkPath + " failed due to " + e.getMessage());
                    // State 7 marks a failed install; statusText holds the exception message.
                    apkTask.state = 7;
                    apkTask.statusText = e.getMessage();
                    return;
                }
            case 2:
                ForegroundService foregroundService = (ForegroundService) this.target;
                ResponseBuilder responseBuilder = foregroundService.server;
                // Without a server there is nothing to restart. Otherwise scheduled work is
                // cancelled and the server stopped before startServer() starts it again.
                if (responseBuilder != null) {
                    responseBuilder.cancelScheduled();
                    responseBuilder.stopServer();
                    foregroundService.startServer();
                    return;
                }
                return;
            // Reboots through PowerManager with a null reason; the call needs the REBOOT
            // permission to succeed.
            case 3:
                ((PowerManager) ((DeviceCommandHandler) this.target).service.getApplicationContext().getSystemService(Context.POWER_SERVICE)).reboot(null);
                return;
            case 4:
                UiPostTask uiPostTask = (UiPostTask) this.target;
                try {
                    ResponseBuilder server = uiPostTask.server;
                    // The server counts as dead when its socket or listener thread is missing, the
                    // socket is closed or the thread has ended; otherwise nothing is done.
                    if (server.serverSocket == null || server.listenerThread == null || server.serverSocket.isClosed() || !server.listenerThread.isAlive()) {
                        Log.w("s", "The REST API server is dead... Restarting");
                        uiPostTask.server.stopServer();
                        try {
                            // Waits three seconds between stop and restart; an interrupt only cuts
                            // the wait short, since its exception is ignored.
                            Thread.sleep(3000L);
                        } catch (Exception ignored) {
                        }
                        uiPostTask.server.startWithRetry();
                        return;
                    }
                    return;
                } catch (Exception e) {
                    // Any exception from the check, the stop or the restart is logged under tag s,
                    // and this run ends there.
                    ErrorLogger.logError(e, new StringBuilder("REST API watchdog fails due to "), "s");
                    return;
                }
            case 5:
                androidx.emoji2.text.p_2 metadataLoader = (androidx.emoji2.text.p_2) this.target;
                // h holds the callback that later gets onLoaded or onFailed; if it is already null
                // under the lock on d, nothing is loaded.
                synchronized (metadataLoader.d) {
                    if (metadataLoader.h == null) {
                        return;
                    }
                }
                try {
                    A.l_2 fontInfo = metadataLoader.c();
                    // Only a result code of 0 continues; any other value throws and reaches
                    // onFailed through the catch below.
                    int resultCode = fontInfo.e;
                    if (resultCode == 2) {
                        synchronized (metadataLoader.d) {
                        }
                    }
                    if (resultCode != 0) {
                        throw new RuntimeException("fetchFonts result is not OK. (" + resultCode + ")");
                    }
                    EventPayload metadataRepo;
                    try {
                        int traceState = z.c.a;
                        Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                        ServerLog serverLog = metadataLoader.c;
                        serverLog.getClass();
                        Typeface typeface = v.g_2.a.g(metadataLoader.a, new A.l_2[]{fontInfo}, 0);
                        MappedByteBuffer fontBuffer = DeviceInfo.mapFile(metadataLoader.a, fontInfo.a);
                        // The typeface and the memory-mapped font file are both needed, and either
                        // being null fails the load.
                        if (fontBuffer == null || typeface == null) {
                            throw new RuntimeException("Unable to open file.");
                        }
                        // Each beginSection has its endSection in a finally block, so both trace
                        // sections close even when reading the metadata throws.
                        try {
                            Trace.beginSection("EmojiCompat.MetadataRepo.create");
                            metadataRepo = new EventPayload(typeface, SysfsWriter.readMetadata(fontBuffer));
                        } finally {
                            int innerTraceState = z.c.a;
                            Trace.endSection();
                        }
                    } finally {
                        int outerTraceState = z.c.a;
                        Trace.endSection();
                    }
                    // h is read again under the lock, so a callback cleared while the font was
                    // loading gets no result.
                    synchronized (metadataLoader.d) {
                        Helpers callback = metadataLoader.h;
                        if (callback != null) {
                            callback.onLoaded(metadataRepo);
                        }
                    }
                    // b() runs on both the success and the failure path, so it follows every
                    // attempt that got past the null check above.
                    metadataLoader.b();
                } catch (Throwable th) {
                    synchronized (metadataLoader.d) {
                        Helpers callback = metadataLoader.h;
                        if (callback != null) {
                            callback.onFailed(th);
                        }
                    }
                    metadataLoader.b();
                }
                return;
            case 6:
                y processOwner = (y) this.target;
                int resumedCount = processOwner.b;
                LifecycleRegistry registry = processOwner.f;
                // The pause check comes first, so when b and a are both 0 the registry gets
                // ON_PAUSE before ON_STOP in one run; ON_STOP also needs c, which an earlier run
                // may have set.
                if (resumedCount == 0) {
                    processOwner.c = true;
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
                }
                if (processOwner.a == 0 && processOwner.c) {
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
                    processOwner.d = true;
                    return;
                }
                return;
            case 7:
                ((com.google.android.material.timepicker.e_2) this.target).f();
                return;
            case 8:
                ((CarouselLayoutManager) this.target).M();
                return;
            case 9:
                AcraWarningTask acraWarningTask = (AcraWarningTask) this.target;
                // Looper.prepare() gives this thread a looper so the toast can be shown from it,
                // and throws if the thread already has one; Looper.loop() then blocks until that
                // looper quits.
                Looper.prepare();
                Helpers.showToast(1, acraWarningTask.context, "Warning: Acra may behave differently with a debugger attached");
                Looper.loop();
                return;
            case 10:
                View view = (View) this.target;
                // Flag 1 is InputMethodManager.SHOW_IMPLICIT, a request to show the keyboard that
                // did not come directly from the user.
                ContextCompat.getSystemService(view.getContext(), InputMethodManager.class).showSoftInput(view, 1);
                return;
            case 11:
                androidx.fragment.app.a_2 settleTask = (androidx.fragment.app.a_2) this.target;
                // c is cleared first, so it ends up false whichever path below is taken.
                settleTask.c = false;
                SideSheetBehavior sideSheetBehavior = (SideSheetBehavior) settleTask.e;
                M.e_2 dragHelper = sideSheetBehavior.i;
                // When the helper in i exists and f() returns true, a(b) is called with the same
                // b; otherwise r(b) runs only if h is 2.
                if (dragHelper != null && dragHelper.f()) {
                    settleTask.a(settleTask.b);
                    return;
                } else {
                    if (sideSheetBehavior.h == 2) {
                        sideSheetBehavior.r(settleTask.b);
                        return;
                    }
                    return;
                }
            case 12:
                ((w0.e_2) this.target).t(true);
                return;
            case 13:
                w0.k_2 endIconDelegate = (w0.k_2) this.target;
                // The popup state is read once, then passed to t() and kept in m, so the two agree
                // afterwards.
                boolean popupShowing = endIconDelegate.h.isPopupShowing();
                endIconDelegate.t(popupShowing);
                endIconDelegate.m = popupShowing;
                return;
            case 14:
                ((TextInputLayout) this.target).d.requestLayout();
                return;
            default:
                Activity activity = (Activity) this.target;
                activity.finish();
                return;
        }
    }
}
