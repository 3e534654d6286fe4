package com.syvifen.feed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Drives MainActivity under Robolectric against the stub server that syvifen.server names. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowInstallerSession.class)
public abstract class FeedCase {
  ActivityController<MainActivity> ctl;
  MainActivity app;
  FrameLayout root;

  @Before public void clean() {
    Api.token = null;
    Api.lang = "";
    // The launch's update check waits six hours after the last one; only the update job needs it.
    prefs().edit().putLong("updCheckedAt", System.currentTimeMillis()).commit();
  }

  SharedPreferences prefs() { return RuntimeEnvironment.getApplication().getSharedPreferences("feed", 0); }

  MainActivity start() {
    ctl = Robolectric.buildActivity(MainActivity.class).setup();
    app = ctl.get();
    root = (FrameLayout) ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
    return app;
  }

  /** Starts the app and waits until the splash has gone and the first game has settled. */
  MainActivity started() {
    start();
    await(() -> splash().getVisibility() == View.GONE);
    return app;
  }

  /** Starts the app with its launch update check due and returns the dialog that check shows. */
  AlertDialog updatePrompt() {
    prefs().edit().remove("updCheckedAt").commit();
    started();
    later(3100);
    await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  View splash() { return root.getChildAt(root.getChildCount() - 1); }
  FeedPager pager() { return (FeedPager) root.getChildAt(0); }
  GamePage page() { return pager().currentPage(); }

  void later(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

  /** Lets the network threads answer and the main looper run their results, until c holds. */
  void await(BooleanSupplier c) {
    for (int i = 0; i < 300; i++) {
      later(50);
      if (c.getAsBoolean()) return;
      try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
    }
    fail("timed out; screen: " + screen());
  }

  /** Every visible text on screen, joined. */
  String screen() { return Launcher.text(root); }

  /** The last visible view whose text (or hint) is s, searched from the top of the stack. */
  <T extends View> T find(View v, String s) {
    if (v.getVisibility() != View.VISIBLE || v.getAlpha() == 0f && v != root) return null;
    if (v instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) v;
      for (int i = g.getChildCount() - 1; i >= 0; i--) {
        T t = find(g.getChildAt(i), s);
        if (t != null) return t;
      }
    }
    if (s.equals(String.valueOf(v.getContentDescription()))) {
      @SuppressWarnings("unchecked") T r = (T) v;
      return r;
    }
    if (v instanceof TextView) {
      TextView t = (TextView) v;
      if (t.getText().toString().equals(s) || t instanceof EditText && s.equals(String.valueOf(t.getHint()))) {
        @SuppressWarnings("unchecked") T r = (T) v;
        return r;
      }
    }
    return null;
  }

  <T extends View> T view(String s) { return view(root, s); }

  <T extends View> T view(View in, String s) {
    T v = find(in, s);
    assertNotNull("no \"" + s + "\" on screen: " + screen(), v);
    return v;
  }

  /** Taps the view showing s (or the nearest parent that listens), then runs what it posted. */
  void tap(String s) { tap(root, s); }

  void tap(View in, String s) {
    View v = view(in, s);
    while (!v.hasOnClickListeners()) v = (View) v.getParent();
    v.performClick();
    later(400);
  }

  void type(String hint, String text) { ((EditText) view(hint)).setText(text); }

  /** A real vertical swipe on the bottom band of the pager: dir 1 goes to the next game. */
  void swipe(int dir) {
    FeedPager p = pager();
    float x = p.getWidth() / 2f, y0 = p.getHeight() - 40, dy = -dir * p.getHeight() * 0.4f;
    if (dir < 0) y0 = p.getHeight() - 40 + dy;
    long t = SystemClock.uptimeMillis();
    p.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
    for (int i = 1; i <= 10; i++) {
      p.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 30, MotionEvent.ACTION_MOVE, x, y0 + dy * i / 10, 0));
    }
    p.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, x, y0 + dy, 0));
    later(600);
  }

  /** Registers a new account through the account sheet and waits for the votes to load. */
  String signUp() {
    String email = "p" + System.nanoTime() + "@mail.example";
    if (find(root, "Sign in to Syvifen") == null) tap("Sign in");
    tap("No account? Sign up");
    type("Email", email);
    type("Password (8+ characters)", "secret123");
    tap("Sign up");
    Account a = account();
    await(() -> a.signedIn() && a.votesLoaded());
    return email;
  }

  /** A game's count (likes, plays) as the server holds it now. */
  static int server(String id, String field) {
    try {
      return Api.json("GET", "/collections/submissions/records?fields=id,likes,plays&filter="
          + Api.enc("id = \"" + id + "\""), null).getJSONArray("items").getJSONObject(0).getInt(field);
    } catch (Exception e) { throw new AssertionError(e); }
  }

  /** Opens search, types q and picks the row titled title, landing the feed on that game. */
  void searchAndPlay(String q, String title) {
    tap("Search");
    type("Search games, genres…", q);
    later(300);
    tap(title);
    await(() -> page().game.title.equals(title));
  }

  /** Moves to the next game, which a signed-in user plays with a cloud save, once it is loaded. */
  GameWebs.GameWeb savedGame() {
    swipe(1);
    GamePage page = page();
    await(() -> page.web != null && page.web.save != null
        && shadowOf(page.web.view).getLastLoadDataWithBaseURL() != null);
    return page.web;
  }

  /** The game's side of the save protocol: sends a packet through the WF bridge, returns the reply. */
  JSONObject say(GameWebs.GameWeb web, String type, String data, String meta) throws Exception {
    JSONObject m = new JSONObject().put("__zj", 1).put("gid", web.gameId).put("type", type)
        .put("hash", "h" + data);
    if (data != null) m.put("data", new JSONObject(data));
    if (meta != null) m.put("meta", new JSONObject(meta));
    Object bridge = shadowOf(web.view).getJavascriptInterface("WF");
    java.lang.reflect.Method on = bridge.getClass().getMethod("onMessage", String.class);
    on.setAccessible(true);
    String before = shadowOf(web.view).getLastEvaluatedJavascript();
    on.invoke(bridge, m.toString());
    await(() -> { String js = shadowOf(web.view).getLastEvaluatedJavascript();
      return js != null && !js.equals(before) && js.contains("__wfReply("); });
    return lastReply(web);
  }

  static JSONObject lastReply(GameWebs.GameWeb web) throws Exception {
    String js = shadowOf(web.view).getLastEvaluatedJavascript();
    String quoted = js.substring(js.indexOf("__wfReply(") + 10, js.length() - 1);
    return new JSONObject(new org.json.JSONArray("[" + quoted + "]").getString(0));
  }

  Account account() {
    try {
      java.lang.reflect.Field f = MainActivity.class.getDeclaredField("account");
      f.setAccessible(true);
      return (Account) f.get(app);
    } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
  }
}
