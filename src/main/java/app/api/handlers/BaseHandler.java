package app.api.handlers;

import android.text.TextUtils;
import android.util.Log;

import com.synonor.api.ForegroundService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public abstract class BaseHandler {
    public final ArrayList errors = new ArrayList();
    public final ArrayList messages = new ArrayList();
    public final String tag = getClass().getSimpleName();
    public HashMap<String, String> headers;
    public String query;
    public ForegroundService service;
    public int method;
    public String token;

    public Response execute() {
        return null;
    }

    public String executeAsText() {
        JSONObject json = new JSONObject();
        try {
            if (!errors.isEmpty() || !messages.isEmpty()) {
                StringBuilder response = new StringBuilder();
                response.append(TextUtils.join("\n", messages));
                if (!errors.isEmpty()) {
                    if (response.length() != 0)
                        response.append("\n");
                    response.append(TextUtils.join("\n", errors));
                }
                json.put("statustext", response.toString());
                if (!errors.isEmpty()) {
                    json.put("status", "Error");
                } else {
                    json.put("status", "OK");
                }
            } else {
                return errorResponse("Error", "Unknown API or empty response");
            }
        } catch (Exception ex) {
            Log.e(tag, "Something went wrong due to " + ex.getMessage());
            return errorResponse("Error", "Something went wrong: " + ex.getMessage());
        }

        return json.toString().replace("\\/", "/");
    }

    public final String errorResponse(String status, String text) {
        try {
            JSONObject json = new JSONObject();
            json.put("status", status);
            json.put("statustext", text);

            return json.toString().replace("\\/", "/");
        } catch (Exception ex) {
            Log.e(tag, "Something went wrong due to " + ex.getMessage());
        }

        return "";
    }

    public String apiName;
    public HashMap<String, String> params;
    public String uri, responseType;
    public Listener cookies;
    public boolean authorized = false;
}
