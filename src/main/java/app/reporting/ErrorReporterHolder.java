package app.reporting;

import android.app.Application;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.acra.config.CoreConfiguration;

/**
 * The app's one ACRA error reporter.
 */
public final class ErrorReporterHolder {
    public static ErrorReporter reporter = ACRA.getErrorReporter();

    public static void init(Application application, CoreConfiguration configuration) {
        ACRA.init(application, configuration);
        // Read again after init so callers get the reporter of the initialised ACRA.
        reporter = ACRA.getErrorReporter();
    }
}
