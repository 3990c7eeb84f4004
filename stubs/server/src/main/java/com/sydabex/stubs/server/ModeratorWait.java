/*
 * Part of the stand-in for the conference web server (stubs/server): the wait for a moderator. A
 * participant of a conference whose data has "waitForModerator = N" logs in while no moderator of
 * it is logged in: the login answers AwaitModerator true, joins nobody, and the session waits.
 * POST anw_join.aspx/LoginWaitModerator, which the app asks while it waits, answers
 * {"d":{"__type","ModeratorIsArrived","ErrorStatus","WaitModeratorTooLong","ErrorMessage"}} from
 * that state: arrived once a moderator is logged in (the app then logs in again), too long after
 * N minutes, an error for a session that waits for nothing.
 */
package com.sydabex.stubs.server;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class ModeratorWait {
    private record Wait(Conference conf, long since) {
    }

    private final Map<String, Wait> waits = new ConcurrentHashMap<>(); // ASP.NET_SessionId -> its wait

    /** Whether the participant's session sid waits: the conference's data says so and no moderator is in. */
    boolean begins(Conference c, String sid) {
        if (minutes(c) <= 0 || moderatorIn(c)) return false;
        waits.put(sid, new Wait(c, System.currentTimeMillis()));
        return true;
    }

    /** The answer of LoginWaitModerator to the session sid. */
    Map<String, Object> answer(String sid) {
        Wait w = sid == null ? null : waits.get(sid);
        boolean arrived = w != null && moderatorIn(w.conf);
        boolean tooLong = w != null && !arrived && System.currentTimeMillis() - w.since > minutes(w.conf) * 60000L;
        if (w == null || arrived || tooLong) waits.remove(String.valueOf(sid));
        String error = w == null ? "This login waits for no moderator." : tooLong
                ? "No moderator came in " + minutes(w.conf) + " minutes. Please try again later." : "";
        return Json.obj("d", Json.obj("__type", "LoginWaitModerator", "ModeratorIsArrived", arrived,
                "ErrorStatus", w == null, "WaitModeratorTooLong", tooLong, "ErrorMessage", error));
    }

    private static int minutes(Conference c) {
        return Integer.parseInt(c.data.getOrDefault("waitForModerator", List.of("0")).get(0).trim());
    }

    private static boolean moderatorIn(Conference c) {
        synchronized (c) {
            for (Conference.User u : c.users.values()) if (u.role == 0 && u.key != null && !u.closed) return true;
        }
        return false;
    }
}
