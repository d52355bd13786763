package app.api.handlers;

import android.text.TextUtils;
import android.util.Log;

import com.synonor.api.ForegroundService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public abstract class BaseHandler {
    public final ArrayList errors = new ArrayList();
    public final ArrayList infos = new ArrayList();
    public final String tag = getClass().getSimpleName();
    public HashMap headers;
    public String query;
    public ForegroundService service;
    public int statusCode;
    public String contentType;

    public BaseHandler() {
        // Allocated and discarded.
        new HashMap<>();
    }

    public Response getSettings() {
        return null;
    }

    public String buildResponse() {
        String m1;
        JSONObject ojb = new JSONObject();
        try {
            if (!errors.isEmpty() || !infos.isEmpty()) {
                StringBuilder response = new StringBuilder();
                response.append(TextUtils.join("\n", infos));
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
                return errorJson("Error", "Unknown API or empty response");
            }
        } catch (Exception ex) {
            m1 = "Something went wrong due to " + ex.getMessage();
            Log.e(tag, m1);
            return errorJson("Error", "Something went wrong: " + ex.getMessage());
        }

        ojb.toString();
        return ojb.toString().replace("\\/", "/");
    }

    public final String errorJson(String status, String text) {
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

    public String method;
    public HashMap params;
    public String uri, body;
    public Listener cookies;
    public boolean finished = false;
}
