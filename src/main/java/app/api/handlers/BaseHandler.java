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

    public BaseHandler() {
        // Allocated and discarded.
        new HashMap<>();
    }

    public Response execute() {
        return null;
    }

    public String executeAsText() {
        String m1;
        JSONObject ojb = new JSONObject();
        try {
            if (!errors.isEmpty() || !messages.isEmpty()) {
                StringBuilder response = new StringBuilder();
                response.append(TextUtils.join("\n", messages));
                if (!errors.isEmpty()) {
                    if (response.length() != 0)
                        response.append("\n");
                    response.append(TextUtils.join("\n", errors));
                }
                ojb.put("statustext", response.toString());
                if (!errors.isEmpty()) {
                    ojb.put("status", "Error");
                } else {
                    ojb.put("status", "OK");
                }
            } else {
                return errorResponse("Error", "Unknown API or empty response");
            }
        } catch (Exception ex) {
            m1 = "Something went wrong due to " + ex.getMessage();
            Log.e(tag, m1);
            return errorResponse("Error", "Something went wrong: " + ex.getMessage());
        }

        ojb.toString();
        return ojb.toString().replace("\\/", "/");
    }

    public final String errorResponse(String status, String text) {
        String m1;
        try {
            JSONObject ojb = new JSONObject();
            ojb.put("status", status);
            ojb.put("statustext", text);

            return ojb.toString().replace("\\/", "/");
        } catch (Exception ex) {
            m1 = "Something went wrong due to " + ex.getMessage();
            Log.e(tag, m1);
        }

        return "";
    }

    public String apiName;
    public HashMap<String, String> params;
    public String uri, responseType;
    public Listener cookies;
    public boolean authorized = false;
}
