package app.api.handlers;

import app.core.SettingsHolder;

import android.content.SharedPreferences;

import org.json.JSONObject;

public final class DeviceKeyApi extends BaseHandler {

    @Override
    public final String buildResponse() {
        SettingsHolder sh;
        if (method.equals("getDeviceKey")) {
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
                return errorJson("Error", "Something went wrong: " + ex.getMessage());
            }
        }
        return errorJson("Error", "Something went wrong");
    }
}
