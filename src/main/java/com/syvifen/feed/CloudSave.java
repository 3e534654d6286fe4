/*
 * Keeps one game's save data in step with a cloud save service, driven by JSON packets from the
 * game through onMessage and replies sent back through a Replier. prepare, or hello when needed,
 * fetches the cloud copy into cloud; decide and hello then compare it with the game's copy and set
 * lineage, and queue accepts writes only after that. pump sends at most one PUT at a time, using
 * busy and a single queued slot, and retries after failures. The save token is static, so every
 * instance shares it, and saveFetch clears it on a 401.
 */
package com.syvifen.feed;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Syncs a game's saved progress with the cloud: on attach the game's local copy is reconciled with
 * the cloud copy (asking the player when they differ), and the game's saves are then written one
 * at a time, newest first, retrying on network failures.
 */
final class CloudSave {

  /** Asks the player whether to keep the cloud copy or the local one. */
  interface Asker { void askSaveChoice(CloudSave cs, boolean localEmpty, String updated, String host, Api.Cb<String> done); }
  /** Delivers a packet to the game. */
  interface Replier { void reply(JSONObject packet); }

  /**
   * 30000 ms is 30 s; pump uses it only when the status is 0 or at least 500, not for 401 or other
   * errors.
   */
  private static final long RETRY_MS = 30000;     // network failures (5xx / 0): retry after this
  /**
   * After 2 s prepare answers false, even if the fetch later succeeds.
   */
  private static final long FETCH_WAIT_MS = 2000; // how long prepare() waits for the cloud copy

  /** The session save token, shared across games. Setting it to null forces a refresh. */
  private static volatile JSONObject token;

  final String gid;
  private final Account account;
  private final SharedPreferences prefs;
  private final Asker asker;
  private final Handler main = new Handler(Looper.getMainLooper());

  /** The game's copy has been reconciled with the cloud copy. */
  private boolean lineage;
  /** A save is in flight. */
  private boolean busy;
  /**
   * Counts token refreshes after a 401; pump resets it to 0 on success, so one run of failures
   * gets at most one refresh.
   */
  private int retry;
  /**
   * Set by prepare, by hello's fetch and by each successful write; rev 0 means the cloud holds
   * nothing.
   */
  private JSONObject cloud;            // { rev, data } as last known
  /**
   * One slot, not a list: each new save replaces the one waiting.
   */
  private JSONObject queued;           // the single newest queued save
  private String queuedHash;
  private Replier queuedReply;
  /**
   * Replier for packets with no captured target, and the target that save-push captures for its
   * ack.
   */
  private Replier replier;
  private boolean backupCloud;         // the player kept the local copy; the next write doesn't build on the cloud rev
  // The save-choice dialog is only shown while active; otherwise it waits in deferredAsk.
  private boolean active;
  private Runnable deferredAsk;

  CloudSave(String gid, Account account, SharedPreferences prefs, Asker asker) {
    this.gid = gid;
    this.account = account;
    this.prefs = prefs;
    this.asker = asker;
  }

  void setReplier(Replier replier) { this.replier = replier; }

  // ── attach ─────────────────────────────────────────────────────────────────────────────────

  /** Whether the cloud already has a copy of this game; answers false if the fetch is too slow. */
  void prepare(Api.Cb<Boolean> done) {
    // A one-element array lets the timer and the fetch callback share one flag, so the first to
    // run answers and the other does nothing.
    boolean[] answered = {false};
    main.postDelayed(() -> {
      if (!answered[0]) { answered[0] = true; done.done(false, null); }
    }, FETCH_WAIT_MS);
    fetchCloud((cloud, err) -> {
      // Stored even after the timeout answered, so a slow fetch still serves later
      // save-check-ready and save-local packets.
      if (cloud != null) this.cloud = cloud;
      if (answered[0]) return; // the timeout already answered
      answered[0] = true;
      // A failed fetch or rev 0 answers false; any rev above 0 answers true.
      done.done(cloud != null && cloud.optInt("rev") > 0, null);
    });
  }

  /** The play session became visible: run a save-choice dialog deferred while it was inactive. */
  void setActive(boolean on) {
    active = on;
    if (on && deferredAsk != null) {
      Runnable ask = deferredAsk;
      // Cleared before running, so each deferred dialog runs at most once.
      deferredAsk = null;
      ask.run();
    }
  }

  // ── protocol from the game ─────────────────────────────────────────────────────────────────

  void onMessage(JSONObject m) {
    // Drops packets without the __zj value 1 or with another game's gid, and packets with an
    // unknown type fall through the switch.
    if (m == null || m.optInt("__zj") != 1 || !gid.equals(m.optString("gid"))) return;
    switch (m.optString("type")) {
      case "save-hello":
        hello(m);
        break;
      case "save-check-ready":
        // With no copy known or rev 0 there is nothing to check, so the game is told to skip.
        if (cloud == null || cloud.optInt("rev") == 0) send(msg("save-skip"));
        else send(put(msg("save-check"), "keys", keys(cloud.optJSONObject("data"))));
        break;
      case "save-local":
        decide(m);
        break;
      case "save-push":
        queue(m.optJSONObject("data"), m.optString("hash"), replier);
        break;
    }
  }

  /** The game reported its local copy: skip when it agrees with the cloud, adopt the cloud copy
   *  when only the cloud moved, otherwise ask the player. */
  private void decide(JSONObject m) {
    // Missing data counts as an empty object, so same() and length() work on it.
    JSONObject local = m.optJSONObject("data") == null ? new JSONObject() : m.optJSONObject("data");
    JSONObject meta = m.optJSONObject("meta");
    // cloud is read with no null check, so it must already be set, for example by prepare.
    JSONObject cloudData = cloud.optJSONObject("data");
    JSONArray keys = keys(cloudData);
    int metaRev = meta == null ? 0 : meta.optInt("rev");
    int cloudRev = cloud.optInt("rev");
    // Replies go to the replier current when the check arrived.
    final Replier rx = replier;
    Runnable applyCloud = () -> {
      lineage = true;
      send(put(put(put(msg("save-apply"), "data", cloudData == null ? new JSONObject() : cloudData),
        "keys", keys), "rev", cloudRev), rx);
    };
    if (same(local, cloudData)) { // already agreed
      lineage = true;
      send(put(put(msg("save-skip"), "rev", cloudRev), "keys", keys), rx);
      return;
    }
    // Example: meta rev 5 and cloud rev 5 skips; meta rev 5, cloud rev 7 and a meta hash equal to
    // the packet hash applies the cloud copy.
    if (metaRev > 0) { // the local copy came from a known cloud rev
      if (metaRev == cloudRev) { // local advanced from the current cloud copy
        lineage = true;
        send(msg("save-skip"), rx);
        return;
      }
      if (meta.optString("hash").length() > 0 && meta.optString("hash").equals(m.optString("hash"))) {
        applyCloud.run(); // local is unchanged since its rev: only the cloud moved
        return;
      }
    }
    // Computed before the dialog so the choice callback sees the copy as it was when the check
    // arrived.
    boolean localEmpty = local.length() == 0;
    // Hold the game until the player chooses.
    send(msg("save-hold"), rx);
    Runnable run = () -> asker.askSaveChoice(this, localEmpty,
      cloud.optString("updated"), cloud.optString("host"), (choice, err) -> {
        if ("cloud".equals(choice)) {
          // The PUT builds on metaRev with keep-cloud, and its response is ignored; applyCloud
          // runs whatever that request returns.
          if (!localEmpty) { // offer the local copy too, without overwriting the cloud one
            JSONObject body = new JSONObject();
            try {
              body.put("baseRev", metaRev).put("data", local)
                .put("onConflict", "keep-cloud").put("device", deviceId()).put("host", "example-app");
            } catch (Exception ignore) {}
            saveFetch("PUT", body, (resp, e) -> {});
          }
          applyCloud.run();
          return;
        }
        // The player kept the local copy; the next write overwrites the cloud.
        lineage = true;
        // Makes the next pump send baseRev 0 instead of the cloud rev.
        backupCloud = true;
        send(msg("save-skip"), rx);
      });
    // When inactive the dialog waits in deferredAsk; a later decide replaces any dialog still
    // waiting.
    if (active) run.run();
    else deferredAsk = run;
  }

  /** The game loaded and reports what it holds; queues it once it belongs to the cloud copy's
   *  lineage and differs from it. */
  private void hello(JSONObject m) {
    JSONObject local = m.optJSONObject("data") == null ? new JSONObject() : m.optJSONObject("data");
    JSONObject meta = m.optJSONObject("meta");
    int metaRev = meta == null ? 0 : meta.optInt("rev");
    String hash = m.optString("hash");
    final Replier rx = replier;
    // Runs once the cloud copy is known.
    Runnable run = () -> {
      if (cloud == null) return; // the cloud copy couldn't be fetched
      int rev = cloud.optInt("rev");
      // Example: cloud rev 3 and meta rev 3 joins; cloud rev 3, meta rev 2 and different data
      // returns without queuing, leaving it to decide.
      if (!lineage) {
        // Join the lineage when the cloud is empty, local came from the current rev, or both agree.
        if (rev == 0 || metaRev == rev || same(local, cloud.optJSONObject("data"))) lineage = true;
        else return;
      }
      // An empty local copy is never pushed, so it can't blank the cloud copy.
      if (local.length() == 0) return; // nothing local to push
      if (rev > 0 && same(local, cloud.optJSONObject("data"))) {
        // Same as the cloud copy: acknowledge without writing.
        send(put(put(msg("save-ack"), "rev", rev), "hash", hash), rx);
        return;
      }
      queue(local, hash, rx);
    };
    // Fetches only when nothing is known and lineage is unset; otherwise it runs at once with the
    // current cloud, which may still be null.
    if (cloud == null && !lineage) fetchCloud((c, err) -> { if (c != null) cloud = c; run.run(); });
    else run.run();
  }

  private void queue(JSONObject data, String hash, Replier rx) {
    // Only write once the game's copy is reconciled with the cloud, and only when signed in.
    if (!lineage || !account.signedIn()) return;
    queued = data == null ? new JSONObject() : data;
    queuedHash = hash;
    queuedReply = rx;
    pump();
  }

  /** Write the queue one save at a time; a save that arrives while one is in flight replaces the
   *  queued one, so only the newest goes out. */
  private void pump() {
    if (busy || queued == null) return;
    JSONObject data = queued;
    String hash = queuedHash;
    Replier rx = queuedReply;
    // The slot is cleared before the request, so saves that arrive while it is in flight fill it
    // anew.
    queued = null;
    busy = true;
    // After the player kept the local copy, write from rev 0; otherwise build on the known cloud rev.
    final int baseRev = backupCloud ? 0 : (cloud == null ? 0 : cloud.optInt("rev"));
    JSONObject body = new JSONObject();
    try {
      body.put("baseRev", baseRev).put("data", data)
        .put("onConflict", "overwrite").put("device", deviceId()).put("host", "example-app");
    } catch (Exception ignore) {}
    saveFetch("PUT", body,
      (resp, err) -> {
        busy = false;
        // A null response is treated as status 0, a network failure.
        int status = resp == null ? 0 : resp.optInt("__status");
        if (status == 200 && resp.optBoolean("ok")) {
          // Records the rev the server returned with the data just written, so the next write
          // builds on it.
          try { cloud = new JSONObject().put("rev", resp.optInt("rev")).put("data", data); }
          catch (Exception ignore) {}
          retry = 0;
          backupCloud = false;
          send(put(put(msg("save-ack"), "rev", resp.optInt("rev")), "hash", hash), rx);
        } else if (status == 401 && account.signedIn() && retry < 1) {
          retry++;
          token = null; // the next request fetches a fresh token
          // Restored only when no newer save arrived during the request; a newer one wins.
          if (queued == null) { queued = data; queuedHash = hash; queuedReply = rx; }
        } else if (status == 0 || status >= 500) {
          // The network or server failed: hold the save and retry later.
          if (queued == null) { queued = data; queuedHash = hash; queuedReply = rx; }
          // Returns without pumping now; busy is already false, so a newer queue() call can pump
          // before the 30 s timer fires.
          main.postDelayed(this::pump, RETRY_MS);
          return;
        }
        // Other failures drop this value; go on with any newer one.
        if (queued != null) pump();
      });
  }

  // ── cloud ──────────────────────────────────────────────────────────────────────────────────

  /** GET this game's cloud copy; any failure yields null. */
  private void fetchCloud(Api.Cb<JSONObject> cb) {
    // Only status 200 counts; the result is the response's save object, which may be null.
    saveFetch("GET", null, (resp, err) ->
      cb.done(resp != null && resp.optInt("__status") == 200 ? resp.optJSONObject("save") : null, err));
  }

  /** One save-api request against this game: the response body with its {@code __status}. A 401
   *  drops the cached token so the next request fetches a fresh one. */
  private void saveFetch(String method, JSONObject body, Api.Cb<JSONObject> cb) {
    // Api.async runs the lambda and passes its returned object to cb.
    Api.async(cb, () -> {
      JSONObject tk = saveToken();
      // Signed out gives a synthetic 401, which pump drops since account.signedIn() is false.
      if (tk == null) return new JSONObject().put("__status", 401);
      String url = tk.getString("api") + "/me/games/" + Api.enc(gid);
      try {
        byte[] resp = Api.request(method, url, body, "X-Save-Token", tk.getString("token"));
        // An empty body becomes an empty object before __status 200 is added.
        JSONObject json = resp.length == 0 ? new JSONObject() : new JSONObject(new String(resp, "UTF-8"));
        return json.put("__status", 200);
      } catch (Api.HttpError e) {
        // Clears the token shared by all games, so any game's next request asks for a new one.
        if (e.code == 401) token = null;
        return new JSONObject().put("__status", e.code);
      }
    });
  }

  /** A valid {api, token} pair for the signed-in user, or null when signed out. */
  private JSONObject saveToken() throws Exception {
    if (!account.signedIn()) return null;
    JSONObject t = token;
    long now = System.currentTimeMillis() / 1000;
    // Reused only for the same user and more than 300 s before exp. Example: exp 1000 reuses at
    // now 650 (700 > 650) but refreshes at now 710.
    if (t != null && account.userId().equals(t.optString("user")) && t.optLong("exp") - 300 > now) return t;
    JSONObject resp = Api.json("POST", "/community/saves/token", new JSONObject());
    // Trailing slashes are stripped so the path appended in saveFetch has one slash; a missing api
    // uses the default path.
    String api = resp.optString("api", "/api/saves/v1").replaceAll("/+$", "");
    api = api.startsWith("/") ? Api.at("https://play.example") + api : api;
    return (token = new JSONObject().put("token", resp.getString("token"))
      .put("exp", resp.optLong("exp")).put("api", api).put("user", account.userId()));
  }

  private String deviceId() {
    String d = prefs.getString("zj-save-device", "");
    // A stored id of 8 to 60 letters, digits, underscores or dashes is kept; anything else,
    // including the empty default, is replaced and saved.
    if (!d.matches("[A-Za-z0-9_-]{8,60}")) {
      // Base-36 of a random long and of the current milliseconds, after a "d".
      d = "d" + Long.toString(Math.abs(new Random().nextLong()), 36) + Long.toString(System.currentTimeMillis(), 36);
      prefs.edit().putString("zj-save-device", d).apply();
    }
    return d;
  }

  // ── packets ────────────────────────────────────────────────────────────────────────────────

  private void send(JSONObject msg) { send(msg, replier); }

  private void send(JSONObject msg, Replier rx) {
    // With no replier the packet is dropped silently.
    if (rx == null) return;
    // Every outgoing packet carries the same __zj and gid fields that onMessage checks on incoming
    // ones.
    try { msg.put("__zj", 1).put("gid", gid); } catch (Exception ignore) {}
    rx.reply(msg);
  }

  private static JSONObject msg(String type) {
    JSONObject o = new JSONObject();
    try { o.put("type", type); } catch (Exception ignore) {}
    return o;
  }

  /**
   * Swallows JSON errors so callers can chain puts inline.
   */
  private static JSONObject put(JSONObject o, String k, Object v) {
    try { o.put(k, v); } catch (Exception ignore) {}
    return o;
  }

  /**
   * Returns the top-level key names only; null gives an empty array.
   */
  private static JSONArray keys(JSONObject data) {
    JSONArray a = new JSONArray();
    if (data == null) return a;
    java.util.Iterator<String> it = data.keys();
    while (it.hasNext()) a.put(it.next());
    return a;
  }

  /** Key-by-key equality, comparing values by their string form; null counts as empty. */
  static boolean same(JSONObject a, JSONObject b) {
    if (a == null) a = new JSONObject();
    if (b == null) b = new JSONObject();
    // Different key counts fail at once, so the loop only has to check a's keys against b.
    if (a.length() != b.length()) return false;
    java.util.List<String> names = new java.util.ArrayList<>();
    for (java.util.Iterator<String> it = a.keys(); it.hasNext(); ) names.add(it.next());
    for (String k : names) {
      if (!b.has(k)) return false;
      Object av = a.opt(k), bv = b.opt(k);
      // Compares string forms, so 1 and "1" match and nested objects match only if they serialise
      // the same.
      if (!String.valueOf(av).equals(String.valueOf(bv))) return false;
    }
    return true;
  }
}
