/*
 * Sets up ACRA crash reporting in attachBaseContext, before onCreate, and records success in the
 * static initialized flag. Whether or not that succeeds, the current default uncaught-exception
 * handler is then kept in defaultHandler and crashHandler becomes the default. onCreate records
 * startTime in wall-clock milliseconds.
 */
package com.synonor.api;

import app.core.AppUtils;
import core.CrashHandler;
import app.core.ErrorLogger;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.reporting.ErrorReporterHolder;

import org.acra.ReportField;
import org.acra.config.Configuration;
import org.acra.config.CoreConfigurationBuilder;
import org.acra.config.HttpSenderConfigurationBuilder;
import org.acra.config.LimiterConfigurationBuilder;
import org.acra.config.ToastConfigurationBuilder;
import org.acra.data.StringFormat;

public class MyApplication extends Application {
    public long startTime;
    public Thread.UncaughtExceptionHandler defaultHandler;
    public static boolean initialized = false;
    public final CrashHandler crashHandler = new CrashHandler(this);

    @Override
    public final void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        try {
            // Every report carries these fields, written as a key-value list.
            ReportField[] reportFields = {ReportField.REPORT_ID, ReportField.USER_CRASH_DATE, ReportField.APP_VERSION_CODE, ReportField.APP_VERSION_NAME, ReportField.ANDROID_VERSION, ReportField.PHONE_MODEL, ReportField.CUSTOM_DATA, ReportField.STACK_TRACE, ReportField.LOGCAT};
            CoreConfigurationBuilder coreConfig = new CoreConfigurationBuilder();
            // ACRA reads its build configuration fields from the class given here.
            coreConfig.withBuildConfigClass(AppUtils.class);
            coreConfig.withReportFormat(StringFormat.KEY_VALUE_LIST);
            List<Configuration> pluginConfigs = new ArrayList<>();
            ToastConfigurationBuilder toastConfig = new ToastConfigurationBuilder();
            toastConfig.withText(getString(R.string.crash_toast_text));
            pluginConfigs.add(toastConfig.build());
            LimiterConfigurationBuilder limiterConfig = new LimiterConfigurationBuilder();
            // Limiter values: a period of 7 days, at most 25 reports in it, 10 for each exception
            // class, 5 for each stack trace and 5 failed reports.
            limiterConfig.withPeriod(7L);
            limiterConfig.withPeriodUnit(TimeUnit.DAYS);
            limiterConfig.withOverallLimit(25);
            limiterConfig.withExceptionClassLimit(10);
            limiterConfig.withStacktraceLimit(5);
            limiterConfig.withFailedReportLimit(5);
            // Shown in place of the crash toast when the limiter drops a report.
            limiterConfig.withIgnoredCrashToast("App stopped working again");
            pluginConfigs.add(limiterConfig.build());
            HttpSenderConfigurationBuilder httpSenderConfig = new HttpSenderConfigurationBuilder();
            // Waits up to 8000 ms to connect, and discards the report on timeout.
            httpSenderConfig.withConnectionTimeout(8000);
            httpSenderConfig.withDropReportsOnTimeout(true);
            httpSenderConfig.withUri("https://errors.example/api/error_report.php");
            httpSenderConfig.withEnabled(true);
            pluginConfigs.add(httpSenderConfig.build());
            coreConfig.withReportContent(reportFields);
            coreConfig.withPluginConfigurations(pluginConfigs);
            ErrorReporterHolder.init(this, coreConfig.build());
            initialized = true;
        } catch (Exception e) {
            ErrorLogger.logError(e, new StringBuilder("Failed to init ACRA due to "), "MyApplication");
            initialized = false;
        }

        // Read after the reporting setup, so any handler that setup installed is the one kept.
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this.crashHandler);
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        this.startTime = System.currentTimeMillis();
    }

    @Override
    public final void onLowMemory() {
        super.onLowMemory();
        Log.i("MyApplication", "onLowMemory()");
    }
}
