package reportconfig;

import org.acra.config.ToastConfiguration;
import org.acra.config.ToastConfigurationBuilder;

/**
 * Stand-in (stubs/): the toast ACRA shows on a crash, built by ACRA's ToastConfigurationBuilder.
 */
public final class DialogConfig {
    public String text;

    public ToastConfiguration build() {
        return new ToastConfigurationBuilder().withText(text).build();
    }
}
