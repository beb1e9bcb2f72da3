package stubserver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The stand-in backend's state objects and the JSON maps the app reads from them. Dates are epoch ms
 * (Long); a null Long is "not set".
 */
class Model {

    static class User {
        String uid, name, mobile, fbuid, cidh, fbCidh, image, secret, authtoken, locale, gcmregid, vobeMeCode;
        long lastupdate;
        final Set<String> optIn = new HashSet<>();
        final Set<String> optOut = new HashSet<>();
        /** contact hashes this user sent to matchUsers, for contactRegistered pushes */
        final Set<String> contactHashes = new HashSet<>();
    }

    /** The relation of one user to another, as that user sees it (friend, met, blacklist, deleted). */
    static class Relation {
        String type;
        long updated;
    }

    static class Poll {
        String pid, title, color, bgimage, creatoruid, restriction;
        long created, lastupdate;
        Long deadline, published;
        int flags;
        Double latitude, longitude;
        boolean withconfirm;
        final Map<String, Participant> participants = new LinkedHashMap<>();
        final Map<String, Bubble> bubbles = new LinkedHashMap<>();
        /** key aid + "/" + bid */
        final Map<String, Vote> votes = new LinkedHashMap<>();
        final List<Note> notes = new ArrayList<>();
        /** pending join requests by uid */
        final Map<String, JoinRequest> joinRequests = new LinkedHashMap<>();
        final Set<String> mutedBy = new HashSet<>();

        Participant byUid(String uid) {
            for (Participant p : participants.values()) {
                if (uid != null && uid.equals(p.uid)) {
                    return p;
                }
            }
            return null;
        }

        /** The participant of uid if it has not left, else null. */
        Participant active(String uid) {
            Participant p = byUid(uid);
            return p != null && p.deletetime == null ? p : null;
        }

        Map<String, Object> json(String viewer, long since, boolean full) {
            Map<String, Object> m = basicJson();
            m.put("muted", mutedBy.contains(viewer));
            List<Object> list = new ArrayList<>();
            for (Bubble b : bubbles.values()) {
                list.add(b.json());
            }
            m.put("bubbles", list);
            list = new ArrayList<>();
            for (Participant p : participants.values()) {
                list.add(p.json());
            }
            m.put("participants", list);
            list = new ArrayList<>();
            for (Vote v : votes.values()) {
                list.add(v.json());
            }
            m.put("votes", list);
            list = new ArrayList<>();
            for (Note n : notes) {
                if (full || n.pinned > since) {
                    list.add(n.json());
                }
            }
            m.put("notes", list);
            list = new ArrayList<>();
            if (viewer.equals(creatoruid)) {
                for (JoinRequest r : joinRequests.values()) {
                    if (full || r.lastupdate > since) {
                        list.add(r.json());
                    }
                }
            }
            m.put("joinPollRequests", list);
            return m;
        }

        /** The poll's own fields, without sub-objects (also what a non-participant sees of an invitation). */
        Map<String, Object> basicJson() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("pid", pid);
            m.put("title", title);
            m.put("creatoruid", creatoruid);
            m.put("created", created);
            m.put("lastupdate", lastupdate);
            m.put("deadline", deadline);
            m.put("published", published);
            m.put("bgimage", bgimage);
            m.put("color", color);
            m.put("flags", flags);
            return m;
        }
    }

    static class Participant {
        String aid, uid, name, inviteraid, invitedvia, vote, deleteraid;
        Long invitationtime, firstvisit, votetime, deletetime;
        long lastupdate;
        /** when this row was added or revived: the poll is sent whole to its user after that */
        long since;

        Map<String, Object> json() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("aid", aid);
            m.put("lastupdate", lastupdate);
            m.put("uid", uid);
            m.put("name", name);
            m.put("inviteraid", inviteraid);
            m.put("invitedvia", invitedvia);
            m.put("invitationtime", invitationtime);
            m.put("firstvisit", firstvisit);
            m.put("vote", vote);
            m.put("votetime", votetime);
            m.put("deletetime", deletetime);
            m.put("deleteraid", deleteraid);
            return m;
        }
    }

    static class Bubble {
        String bid, title, creatoraid, bgimage, deleteraid;
        long created, lastupdate;
        Long deadline, deletetime;
        int flags;

        Map<String, Object> json() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("bid", bid);
            m.put("title", title);
            m.put("creatoraid", creatoraid);
            m.put("created", created);
            m.put("lastupdate", lastupdate);
            m.put("deadline", deadline);
            m.put("bgimage", bgimage);
            m.put("deleteraid", deleteraid);
            m.put("deletetime", deletetime);
            m.put("flags", flags);
            return m;
        }
    }

    static class Vote {
        String aid, bid;
        long lastupdate;
        Long deletetime;

        Map<String, Object> json() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("aid", aid);
            m.put("bid", bid);
            m.put("lastupdate", lastupdate);
            m.put("deletetime", deletetime);
            return m;
        }
    }

    static class Note {
        String sender, msg;
        long sent, pinned;

        Map<String, Object> json() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("sender", sender);
            m.put("sent", sent);
            m.put("msg", msg);
            m.put("pinned", pinned);
            return m;
        }
    }

    static class JoinRequest {
        String uid, name, image;
        long lastupdate;

        Map<String, Object> json() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("uid", uid);
            m.put("name", name);
            m.put("image", image);
            m.put("lastupdate", lastupdate);
            return m;
        }
    }

    /** A chat message as sent: pid for a group, context for 1:1 inside a poll, recipient for 1:1. */
    static class Message {
        String sender, pid, context, recipient, msg;
        long sent, fed;
    }

    /** A feed item waiting for its recipient; time is the server time it was made. */
    static class FeedEntry {
        String to;
        long time;
        Map<String, Object> item;
    }
}
