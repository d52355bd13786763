package reportconfig;

import java.util.ArrayList;
import java.util.List;

import org.acra.config.Configuration;
import org.acra.config.CoreConfiguration;
import org.acra.config.CoreConfigurationBuilder;

/**
 * Stand-in (stubs/): ACRA's core configuration, built by ACRA's CoreConfigurationBuilder.
 */
public final class ReportConfig {
    /** ACRA's core properties, in the order of its builder. */
    public static final String[] PROPERTIES = {"sharedPreferencesName", "includeDropBoxSystemTags", "additionalDropBoxTags",
            "dropboxCollectionMinutes", "logcatArguments", "reportContent", "deleteUnapprovedReportsOnApplicationStart",
            "alsoReportToAndroidFramework", "additionalSharedPreferences", "logcatFilterByPid", "logcatReadNonBlocking",
            "sendReportsInDevMode", "excludeMatchingSharedPreferencesKeys", "excludeMatchingSettingsKeys", "buildConfigClass",
            "applicationLogFile", "applicationLogFileLines", "applicationLogFileDir", "retryPolicyClass", "stopServicesOnCrash",
            "attachmentUris", "attachmentUriProvider", "reportSendSuccessToast", "reportSendFailureToast", "reportFormat",
            "parallel", "pluginLoader", "pluginConfigurations"};

    private final Settings settings = new Settings();
    public final Settings senderHolder = settings;
    public final Settings formatHolder = settings;
    public final Settings fieldsHolder = settings;
    private final List<Configuration> plugins = new ArrayList<>();

    public void addConfig(Configuration configuration) {
        plugins.add(configuration);
    }

    public CoreConfiguration build() {
        return settings.applyTo(new CoreConfigurationBuilder()).withPluginConfigurations(plugins).build();
    }
}
