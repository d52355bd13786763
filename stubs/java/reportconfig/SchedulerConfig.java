package reportconfig;

import org.acra.config.LimiterConfiguration;
import org.acra.config.LimiterConfigurationBuilder;

/**
 * Stand-in (stubs/): ACRA's report limiter, built by ACRA's LimiterConfigurationBuilder.
 */
public final class SchedulerConfig {
    /** ACRA's limiter properties, in the order of its builder. */
    public static final String[] PROPERTIES = {"enabled", "periodUnit", "period", "overallLimit", "stacktraceLimit",
            "exceptionClassLimit", "failedReportLimit", "ignoredCrashToast", "deleteReportsOnAppUpdate", "resetLimitsOnAppUpdate"};

    private final Settings settings = new Settings();
    public final Settings interval = settings;
    public final Settings periodUnit = settings;
    public final Settings threshold = settings;
    public final Settings retryCount = settings;
    public final Settings retryDelay = settings;
    public final Settings retryLimit = settings;
    public final Settings message = settings;

    public LimiterConfiguration build() {
        return settings.applyTo(new LimiterConfigurationBuilder()).build();
    }
}
