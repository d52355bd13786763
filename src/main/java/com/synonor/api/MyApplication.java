package com.synonor.api;

import app.core.AppUtils;
import core.CrashHandler;
import app.core.ErrorLogger;

import collections.CollectionUtils;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.concurrent.TimeUnit;

import reportconfig.DialogConfig;
import reportconfig.NotificationConfig;
import reportconfig.ReportConfig;
import reportconfig.SchedulerConfig;

import kotlin.jvm.internal.Intrinsics;

import app.reporting.ErrorReporterHolder;

import org.acra.ErrorReporter;
import org.acra.ReportField;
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
            // Fields included in every crash report.
            ReportField[] reportFieldArr = {ReportField.REPORT_ID, ReportField.USER_CRASH_DATE, ReportField.APP_VERSION_CODE, ReportField.APP_VERSION_NAME, ReportField.ANDROID_VERSION, ReportField.PHONE_MODEL, ReportField.CUSTOM_DATA, ReportField.STACK_TRACE, ReportField.LOGCAT};
            ReportConfig coreConfig = new ReportConfig();
            coreConfig.senderHolder.setProperty(ReportConfig.PROPERTIES[14], AppUtils.class);
            StringFormat reportFormat = StringFormat.KEY_VALUE_LIST;
            Intrinsics.checkNotNullParameter(reportFormat, "reportFormat");
            coreConfig.formatHolder.setProperty(ReportConfig.PROPERTIES[24], reportFormat);
            DialogConfig dialogConfig = new DialogConfig();
            String string = getString(R.string.crash_toast_text);
            Intrinsics.checkNotNullParameter(string, "text");
            dialogConfig.text = string;
            coreConfig.addConfig(dialogConfig.build());
            SchedulerConfig schedulerConfig = new SchedulerConfig();
            Long lValueOf = 7L;
            // Scheduler values: 7 with unit days, 25, retries 10, delay 5 and limit 5.
            schedulerConfig.interval.setProperty(SchedulerConfig.PROPERTIES[2], lValueOf);
            TimeUnit timeUnit = TimeUnit.DAYS;
            Intrinsics.checkNotNullParameter(timeUnit, "periodUnit");
            schedulerConfig.periodUnit.setProperty(SchedulerConfig.PROPERTIES[1], timeUnit);
            Integer numValueOf = 25;
            schedulerConfig.threshold.setProperty(SchedulerConfig.PROPERTIES[3], numValueOf);
            Integer numValueOf2 = 10;
            schedulerConfig.retryCount.setProperty(SchedulerConfig.PROPERTIES[5], numValueOf2);
            Integer numValueOf3 = 5;
            schedulerConfig.retryDelay.setProperty(SchedulerConfig.PROPERTIES[4], numValueOf3);
            Integer numValueOf4 = 5;
            schedulerConfig.retryLimit.setProperty(SchedulerConfig.PROPERTIES[6], numValueOf4);
            schedulerConfig.message.setProperty(SchedulerConfig.PROPERTIES[7], "App stopped working again");
            coreConfig.addConfig(schedulerConfig.build());
            NotificationConfig notificationConfig = new NotificationConfig();
            Integer numValueOf5 = 8000;
            notificationConfig.timeout.setProperty(NotificationConfig.PROPERTIES[4], numValueOf5);
            Boolean boolValueOf = Boolean.TRUE;
            notificationConfig.secure.setProperty(NotificationConfig.PROPERTIES[6], boolValueOf);
            notificationConfig.url = "https://errors.example/api/error_report.php";
            notificationConfig.enabled.setProperty(NotificationConfig.PROPERTIES[0], boolValueOf);
            coreConfig.addConfig(notificationConfig.build());
            List collectionsAsList = CollectionUtils.asList(reportFieldArr);
            coreConfig.fieldsHolder.setProperty(ReportConfig.PROPERTIES[5], collectionsAsList);
            ErrorReporter reporter = ErrorReporterHolder.reporter;
            // initialized records whether reporting set up; a failure is logged and the app goes
            // on.
            ErrorReporterHolder.init(this, coreConfig.build());
            initialized = true;
        } catch (Exception e) {
            ErrorLogger.logError(e, new StringBuilder("Failed to init ACRA due to "), "MyApplication");
            initialized = false;
        }

        // The previous handler is saved before replacement so crashHandler can delegate to it.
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
