package stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the backend's outside gateways: the SMS/voice gateway that delivers confirmation codes and
 * Google Cloud Messaging that delivers pushes. Neither is rebuilt; each message that would go out is logged
 * here and kept for reading.
 */
class Gateway {

    private final Map<String, String> lastCodes = new HashMap<>();
    private final Map<String, String> lastTypes = new HashMap<>();
    private final List<Map<String, String>> pushes = new ArrayList<>();

    synchronized void sendCode(String mobile, String messageType, String code) {
        lastCodes.put(mobile, code);
        lastTypes.put(mobile, messageType);
        System.out.println("[stub-server] " + messageType + " to " + mobile + ": confirmation code " + code);
    }

    synchronized String lastCode(String mobile) {
        return lastCodes.get(mobile);
    }

    synchronized String lastCodeType(String mobile) {
        return lastTypes.get(mobile);
    }

    /** extras are the GCM data extras the app reads (event, body, pid, context, sender, cidh). */
    synchronized void push(String uid, String gcmregid, Map<String, String> extras) {
        Map<String, String> entry = new LinkedHashMap<>();
        entry.put("to", uid);
        entry.put("gcmregid", gcmregid);
        entry.putAll(extras);
        pushes.add(entry);
        System.out.println("[stub-server] push " + entry);
    }

    synchronized List<Map<String, String>> pushes() {
        return new ArrayList<>(pushes);
    }
}
