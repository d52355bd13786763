package core;

import android.os.Build;
import android.util.Log;

import app.info.Helpers;
import app.reporting.ErrorReporterHolder;

import com.synonor.api.MyApplication;

/**
 * Adds the device's facts to the crash report of an uncaught exception, then hands the exception
 * to the handler that was in place before, ACRA's when it is initialised.
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    public final MyApplication application;

    public CrashHandler(MyApplication application) {
        this.application = application;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // Logged first, so the exception is recorded even when nothing reports it.
        Log.e("MyApplication", "Uncaught exception in " + thread.getName(), throwable);
        // Custom data is only added once the application is initialised.
        if (MyApplication.initialized) {
            ErrorReporterHolder.reporter.putCustomData("ROM", Build.DISPLAY);
            ErrorReporterHolder.reporter.putCustomData("SN", Helpers.serialNumber());
        }
        // With no earlier handler the exception ends here, logged but passed on to nothing.
        if (application.defaultHandler != null) {
            application.defaultHandler.uncaughtException(thread, throwable);
        }
    }
}
