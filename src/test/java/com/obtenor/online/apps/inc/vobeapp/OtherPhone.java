package com.obtenor.online.apps.inc.vobeapp;

import com.owlike.genson.Genson;
import com.owlike.genson.GensonBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/** A second phone: another user of the backend, making the plain HTTP calls that user's app would make. */
public class OtherPhone {

    private static final Genson GENSON = new GensonBuilder().create();

    private final String address;
    public String uid;
    public String authtoken;
    public final String mobile;
    private long lastUpdate;

    /** Registers a new user with the code the backend's SMS gateway logged. */
    public OtherPhone(StubServer server, String address, String name, String mobile) throws IOException {
        this.address = address;
        this.mobile = mobile;
        post("/api/requestConfirmationSms", map("mobile", mobile, "locale", "en_US", "devicetype", "android", "messageType", "SMS"));
        Map<String, Object> registration = post("/api/registerUser", map("mobile", mobile, "name", name,
                "code", server.lastSmsCode(mobile), "locale", "en_US", "devicetype", "android"));
        uid = (String) registration.get("uid");
        authtoken = (String) registration.get("authtoken");
    }

    /** An account already registered (uid and authtoken), used from this phone as well. */
    public OtherPhone(String address, String uid, String authtoken) {
        this.address = address;
        this.mobile = null;
        this.uid = uid;
        this.authtoken = authtoken;
    }

    /** Sends commands (maps with "cmd" and its parameters) and returns the update since this phone's last one. */
    @SafeVarargs
    public final Map<String, Object> execute(Map<String, Object>... commands) throws IOException {
        Map<String, Object> request = map("actor", uid, "authtoken", authtoken, "lastUpdate", lastUpdate, "osType", "ANDROID",
                "version", "1.0", "commands", new ArrayList<>(Arrays.asList(commands)));
        Map<String, Object> response = post("/api/execute", request);
        if (response.get("lastUpdate") != null) {
            lastUpdate = ((Number) response.get("lastUpdate")).longValue();
        }
        return response;
    }

    /** POSTs to another endpoint as this user. */
    public Map<String, Object> call(String path, Map<String, Object> body) throws IOException {
        body.put("actor", uid);
        body.put("authtoken", authtoken);
        return post(path, body);
    }

    public static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> list(Map<String, Object> update, String key) {
        Object value = update.get(key);
        return value == null ? new ArrayList<>() : (List<Map<String, Object>>) value;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> post(String path, Map<String, Object> body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Authorization", "Basic b3RoZXI6cGhvbmU=");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(GENSON.serialize(body).getBytes(StandardCharsets.UTF_8));
        }
        if (connection.getResponseCode() != 200) {
            throw new IOException(path + " answered " + connection.getResponseCode());
        }
        try (InputStream in = connection.getInputStream()) {
            return GENSON.deserialize(new String(in.readAllBytes(), StandardCharsets.UTF_8), Map.class);
        }
    }
}
