package reportconfig;

import org.acra.config.HttpSenderConfiguration;
import org.acra.config.HttpSenderConfigurationBuilder;

/**
 * Stand-in (stubs/): ACRA's HTTP report sender, built by ACRA's HttpSenderConfigurationBuilder;
 * the URL is set on its own.
 */
public final class NotificationConfig {
    /** ACRA's HTTP sender properties but the URL, in the order of its builder. */
    public static final String[] PROPERTIES = {"enabled", "basicAuthLogin", "basicAuthPassword", "httpMethod",
            "connectionTimeout", "socketTimeout", "dropReportsOnTimeout", "keyStoreFactoryClass", "certificatePath",
            "resCertificate", "certificateType", "compress", "chunked", "tlsProtocols", "httpHeaders"};

    private final Settings settings = new Settings();
    public final Settings timeout = settings;
    public final Settings secure = settings;
    public final Settings enabled = settings;
    public String url;

    public HttpSenderConfiguration build() {
        return settings.applyTo(new HttpSenderConfigurationBuilder().withUri(url)).build();
    }
}
