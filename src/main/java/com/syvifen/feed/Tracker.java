/*
 * Tracks play analytics for one game at a time under a client id stored in the preferences.
 * enter() closes the previous game's session and opens a new one. resume() and pause() start and
 * stop counting active time, and a 15 s timer reports it in pulses while running. Events are
 * batched to /community/events, and durations go to /community/play/pulse; neither retries on
 * failure.
 */
package com.syvifen.feed;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/** 游玩数据：30秒留存 + 分品时长 + 下一款迁移。 */
final class Tracker {
    private static final long PULSE_MS = 15000;

    private final String clientId;
    private String game;
    private String session;
    private long activeMs, pulsedMs;
    private long resumedAt;
    private boolean running;
    private boolean sent30;

    /**
     * The timer runs on the main looper, so all counters change on one thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Random rnd = new Random();
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // Each tick adds the elapsed time, reports it, and schedules the next tick 15 s later
            // until pause() stops it.
            if (!running) return;
            accumulate();
            resumedAt = SystemClock.elapsedRealtime();
            pulse();
            main.postDelayed(this, PULSE_MS);
        }
    };

    Tracker(SharedPreferences prefs) {
        String cid = prefs.getString("zj-client-id", null);
        if (cid == null) {
            // The id is created once and then reused: "a" followed by the current time and a
            // random long, both in base 36.
            cid = "a" + Long.toString(System.currentTimeMillis(), 36)
                    + Long.toString(Math.abs(rnd.nextLong()), 36);
            prefs.edit().putString("zj-client-id", cid).apply();
        }
        clientId = cid;
    }

    /** 切到下一款：上一款补 exit + next_game，新的开 play_start。 */
    void enter(String next) {
        // Entering the current game again does nothing. leave() runs pause(), so counting stays
        // stopped until resume() is called.
        if (next.equals(game)) return;
        leave(next);
        game = next;
        session = "s" + Long.toString(System.currentTimeMillis(), 36)
                + Integer.toString(rnd.nextInt(1 << 30), 36);
        activeMs = 0;
        pulsedMs = 0;
        sent30 = false;
        send(event("play_start"));
    }

    void resume() {
        // Removing pending ticks first keeps two timers from running at once. The first pulse
        // comes a full PULSE_MS after resuming.
        if (game == null || running) return;
        running = true;
        resumedAt = SystemClock.elapsedRealtime();
        main.removeCallbacks(tick);
        main.postDelayed(tick, PULSE_MS);
    }

    void pause() {
        if (!running) return;
        // Time is added before running goes false, and the final pulse reports what has built up
        // since the last tick.
        accumulate();
        running = false;
        main.removeCallbacks(tick);
        pulse();
    }

    /** 当前款结束：exit + 可选 next_game。next==null 表示只收尾不迁移。 */
    private void leave(String next) {
        if (game == null) return;
        pause();
        try {
            JSONObject exit = event("exit");
            // Reports whole active seconds for the session; for example, 44,600 ms becomes 45.
            exit.put("value", Math.round(activeMs / 1000.0));
            JSONArray batch = new JSONArray().put(exit);
            if (next != null) {
                JSONObject move = event("next_game");
                move.put("target", next);
                batch.put(move);
            }
            post(batch);
        } catch (Exception ignored) {
        }
        // Clearing the game stops later pulses and events for the old session.
        game = null;
    }

    void flush() {
        leave(null);
    }

    private void accumulate() {
        long now = SystemClock.elapsedRealtime();
        activeMs += now - resumedAt;
        resumedAt = now;
        // play_30s is sent at most once per session, when active time first reaches 30,000 ms.
        if (!sent30 && activeMs >= 30_000) {
            sent30 = true;
            send(event("play_30s"));
        }
    }

    /** 只报时长：rounds 0、scores []，单次最多 60 秒。 */
    private void pulse() {
        // Only whole seconds are used up. For example, a 15,700 ms gap sends 15 and carries 700 ms
        // over. A gap over 60 s sends 60 and still advances pulsedMs by the full amount.
        long delta = activeMs - pulsedMs;
        long seconds = delta / 1000;
        // The game is copied here so the background request still names this game if it changes
        // before the request runs.
        final String g = game;
        if (g == null || seconds < 1) return;
        pulsedMs += seconds * 1000;
        final long secs = Math.min(60, seconds);
        Api.async((result, error) -> {
            // 成败都不重试
        }, () -> {
            JSONObject body = new JSONObject();
            body.put("submission", g);
            body.put("seconds", secs);
            body.put("rounds", 0);
            body.put("scores", new JSONArray());
            body.put("clientId", clientId);
            Api.json("POST", "/community/play/pulse", body);
            return null;
        });
    }

    private JSONObject event(String kind) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("game", game);
            obj.put("session", session);
            obj.put("kind", kind);
        } catch (Exception ignored) {
        }
        return obj;
    }

    private void send(JSONObject event) {
        post(new JSONArray().put(event));
    }

    /** 上报 POST /community/events：失败不重试。 */
    private void post(final JSONArray events) {
        Api.async((result, error) -> {}, () -> {
            JSONObject body = new JSONObject();
            body.put("events", events);
            body.put("clientId", clientId);
            body.put("lang", Api.english() ? "en" : "zh");
            body.put("device", "m");
            body.put("src", new JSONObject().put("u", "syvifen-app"));
            Api.json("POST", "/community/events", body);
            return null;
        });
    }
}
