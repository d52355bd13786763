package app.api.handlers;

import app.core.SettingsHolder;

import android.content.SharedPreferences;

import org.json.JSONObject;

public final class DeviceKeyApi extends BaseHandler {

    @Override
    public final String executeAsText() {
        SettingsHolder sh;
        if (apiName.equals("getDeviceKey")) {
            sh = new SettingsHolder(service, 0);
            try {
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("status", "OK");
                String key = "SampleVendorApi";
                SettingsHolder prefsHolder = (SettingsHolder) sh.value;
                try {
                    key = ((SharedPreferences) prefsHolder.value).getString("deviceKey", "SampleVendorApi");
                } catch (Exception ignored) {
                }
                jsonObj.put("deviceKey", key);
                return jsonObj.toString().replace("\\/", "/");
            } catch (Exception ex) {
                return errorResponse("Error", "Something went wrong: " + ex.getMessage());
            }
        }
        return errorResponse("Error", "Something went wrong");
    }
}
