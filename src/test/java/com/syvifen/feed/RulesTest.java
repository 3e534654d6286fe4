/*
 * Each test sets up one rule through Api, SearchSheet or the running app driven by FeedCase
 * helpers, then checks what can be observed: return values, preference keys, JSON replies and the
 * dialogs ShadowAlertDialog records. Tests that change the default Locale, Api.gameDomain or the
 * ProxySelector put the old value back in finally.
 */
package com.syvifen.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The rules the jobs rest on, grouped by the part that holds them. */
public class RulesTest extends FeedCase {

  @Test public void apiLanguageFollowsChoiceThenLocaleAndErrorsReadTheServersMessage() throws Exception {
    Locale device = Locale.getDefault();
    try {
      // Under a Chinese default locale english() is false until Api.lang is set to "en".
      Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
      assertFalse(Api.english());
      Api.lang = "en";
      assertTrue(Api.english());
      // The lang parameter moves to the end with the chosen value: "?lang=zh&b=2" becomes
      // "?b=2&lang=en".
      assertEquals("https://x/v/0/?b=2&lang=en", Api.withLang("https://x/v/0/?lang=zh&b=2"));
      Api.lang = "zh";
      // For "zh" the parameter is removed entirely, and the "?" goes too when lang was the only
      // one.
      assertEquals("https://x/v/0/?b=2", Api.withLang("https://x/v/0/?lang=zh&b=2"));
      assertEquals("https://x/v/0/", Api.withLang("https://x/v/0/?lang=en"));
    } finally {
      Locale.setDefault(device);
    }
    try {
      // The error must carry status 400 and, as its message, the server's own text.
      Api.json("POST", "/collections/users/records", new JSONObject().put("email", "nope").put("password", "secret123"));
      fail();
    } catch (Api.HttpError e) {
      assertEquals(400, e.code);
      assertEquals("Must be a valid email address.", e.getMessage());
    }
    try {
      Api.json("GET", "/collections/nothing/records", null);
      fail();
    } catch (Api.HttpError e) {
      assertEquals("The requested resource wasn't found.", e.getMessage());
    }
  }

  @Test public void recentGamesAlwaysSortAfterUnseenOnes() {
    List<Api.Game> pool = new ArrayList<>();
    // Nine games whose plays and likes rise with the index, with g7 and g8 featured.
    for (int i = 0; i < 9; i++) {
      Api.Game g = new Api.Game();
      g.id = "g" + i;
      g.plays = i * 1000;
      g.likes = i * 10;
      g.featured = i > 6;
      pool.add(g);
    }
    Set<String> recent = new HashSet<>(Arrays.asList("g8", "g7", "g0"));
    // The rule is checked on twenty separate calls, not on one result.
    for (int round = 0; round < 20; round++) {
      List<Api.Game> out = Api.arrange(pool, recent);
      assertEquals(9, out.size());
      // Positions 6 to 8 hold exactly the three recent games, including g7 and g8, which have the
      // most plays and are featured. The id is the failure message.
      for (int i = 0; i < 9; i++) assertEquals(out.get(i).id, i >= 6, recent.contains(out.get(i).id));
    }
  }

  @Test public void sameGameUrlNeedsOneHostAndVersionPathsAndLearnedDomainsFeedGuesses() {
    // Same host and a /v/<n>/ path match, whatever the version number, query or fragment.
    assertTrue(Api.sameGameUrl("https://g-a.games.example/v/0/?lang=en", "https://g-a.games.example/v/3/#x"));
    assertFalse(Api.sameGameUrl("https://g-a.games.example/v/0/", "https://g-b.games.example/v/0/"));
    assertFalse(Api.sameGameUrl("https://g-a.games.example/v/0/", "https://g-a.games.example/play/"));
    assertFalse(Api.sameGameUrl(null, "https://g-a.games.example/v/0/"));
    String was = Api.gameDomain;
    try {
      // A host without the g- form teaches nothing, so gameDomain stays as it was.
      Api.learnDomain("https://cdn.other.test/v/0/");
      assertEquals(was, Api.gameDomain);
      Api.learnDomain("https://g-abc123def456ghi.play.test/v/0/");
      Api.Game g = new Api.Game();
      g.id = "x1";
      Api.lang = "zh";
      // After learning play.test from a g- host, the guess uses g-<id> on that domain, with no
      // lang query under "zh".
      assertEquals("https://g-x1.play.test/v/0/", Api.guessUrl(g));
    } finally {
      Api.gameDomain = was;
    }
  }

  @Test public void updaterSnoozeSilencesLaunchChecksButNotTheManualOne() {
    AlertDialog first = updatePrompt();
    first.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    later(100);
    // Declining the prompt stores a snooze deadline in the future, keyed by the offered version
    // code.
    assertTrue(prefs().getLong("updSnooze:807", 0) > System.currentTimeMillis());
    // Clearing updCheckedAt makes the next launch check again; once it has run, the latest dialog
    // is still the first.
    prefs().edit().remove("updCheckedAt").commit();
    started();
    later(3100);
    await(() -> prefs().getLong("updCheckedAt", 0) > 0);
    assertSame(first, ShadowAlertDialog.getLatestAlertDialog());
    tap("Sign in");
    // The manual check ignores the snooze and shows a new dialog.
    tap("Version 0.8.6 · Check for updates");
    await(() -> ShadowAlertDialog.getLatestAlertDialog() != first);
  }

  @Test public void forcedUpdateCannotBeDeclinedAndABadChecksumIsRefused() throws Exception {
    // A release above minVersionCode, with a wrong sha256, answered in place of the stub's files.
    HttpServer files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    files.createContext("/", ex -> {
      // Any path ending in .json gets the release description, and anything else gets the
      // four-byte body. Since size matches that body, the expected failure comes from the checksum
      // alone.
      byte[] out = ex.getRequestURI().getPath().endsWith(".json")
          ? ("{\"versionCode\":900,\"versionName\":\"0.9.0\",\"minVersionCode\":900,\"url\":\"/app/f.apk\","
              + "\"size\":4,\"sha256\":\"" + "0".repeat(64) + "\"}").getBytes("UTF-8")
          : "apk!".getBytes("UTF-8");
      ex.sendResponseHeaders(200, out.length);
      ex.getResponseBody().write(out);
      ex.close();
    });
    files.start();
    ProxySelector direct = ProxySelector.getDefault();
    ProxySelector.setDefault(new ProxySelector() {
      @Override public List<Proxy> select(URI uri) {
        // Only paths under /app/ go through the local server as an HTTP proxy, and all other
        // requests stay direct.
        return List.of(uri.getPath().startsWith("/app/")
            ? new Proxy(Proxy.Type.HTTP, files.getAddress()) : Proxy.NO_PROXY);
      }
      @Override public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {}
    });
    try {
      // Grants install permission in the shadow package manager.
      shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
      AlertDialog d = updatePrompt();
      // minVersionCode 900 marks the release as required: the prompt has the required-update line,
      // cannot be cancelled and hides its decline button.
      assertTrue(shadowOf(d).getMessage().toString().endsWith("This update is required to keep playing."));
      assertFalse(shadowOf(d).isCancelable());
      assertEquals(View.GONE, d.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
      d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      // Waits for a new dialog titled "Download failed", then checks that its message names the
      // checksum.
      await(() -> ShadowAlertDialog.getLatestAlertDialog() != d
          && "Download failed".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
      assertEquals("Checksum mismatch", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    } finally {
      ProxySelector.setDefault(direct);
      files.stop(0);
    }
  }

  @Test public void cloudSaveSkipsAppliesOrAsksByRevAndHash() throws Exception {
    started();
    signUp();
    GameWebs.GameWeb web = savedGame();
    // Before any cloud save exists the ready check is skipped; the hello packet then stores data
    // at rev 1.
    assertEquals("save-skip", say(web, "save-check-ready", null, null).getString("type"));
    assertEquals(1, say(web, "save-hello", "{\"lvl\":\"3\"}", null).getInt("rev"));
    // Local moved on from the cloud's own rev: nothing to ask.
    JSONObject skip = say(web, "save-local", "{\"lvl\":\"4\"}", "{\"rev\":1}");
    assertEquals("save-skip", skip.getString("type"));
    assertFalse(skip.has("rev"));
    // Same data as the cloud: skipped with the cloud's rev.
    assertEquals(1, say(web, "save-local", "{\"lvl\":\"3\"}", null).getInt("rev"));
    // Local unchanged since an older rev (its hash is the packet's): only the cloud moved.
    JSONObject apply = say(web, "save-local", "{\"lvl\":\"0\"}", "{\"rev\":2,\"hash\":\"h{\\\"lvl\\\":\\\"0\\\"}\"}");
    assertEquals("save-apply", apply.getString("type"));
    assertEquals("3", apply.getJSONObject("data").getString("lvl"));
    // None of the three cases opened a conflict dialog.
    assertTrue(ShadowAlertDialog.getShownDialogs().isEmpty());
  }

  @Test public void guestRemindersComeAtEightThenFifteenMinutesOfPlay() {
    started();
    // Twelve minutes of play pass the eight-minute mark, so the swipe brings the first reminder.
    later(12 * 60_000);
    swipe(1);
    AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(first.isShowing());
    first.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    later(100);
    // Time past a threshold is not carried over: the next reminder needs seven more minutes.
    later(4 * 60_000);
    swipe(-1);
    // After 16 minutes in all, which is past fifteen, there is still no second reminder, because
    // only four minutes have passed since the first.
    assertSame(first, ShadowAlertDialog.getLatestAlertDialog());
    // Another three minutes and a second makes seven since the first reminder, enough for the
    // second; guestRemindShown counts both.
    later(3 * 60_000 + 1000);
    swipe(1);
    assertNotSame(first, ShadowAlertDialog.getLatestAlertDialog());
    assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    assertEquals(2, prefs().getInt("guestRemindShown", 0));
  }

  @Test public void searchRanksTitleStartThenTitleNoteDescriptionAndNeedsEveryWord() {
    List<Api.Game> all = new ArrayList<>();
    String[][] rows = {
        {"desc", "", "", "space war in orbit", "900"},
        {"note", "", "space war mod", "", "10"},
        {"titleIn", "star space war", "", "", "5"},
        {"titleStart", "space war", "", "", "1"},
        {"titleStartPopular", "space war ii", "", "", "50"},
        {"oneWord", "space", "", "", "999"}};
    for (String[] r : rows) {
      Api.Game g = new Api.Game();
      g.id = r[0];
      g.findTitle = r[1];
      g.findNote = r[2];
      g.findDesc = r[3];
      g.plays = Integer.parseInt(r[4]);
      all.add(g);
    }
    List<String> ids = new ArrayList<>();
    for (Api.Game g : SearchSheet.search(all, "  Space WAR ")) ids.add(g.id);
    // The query is trimmed and matched without regard to case. Titles starting with it come first,
    // by plays (50 before 1), then titles containing it, then notes, then descriptions; desc is
    // last despite 900 plays. oneWord is excluded, because it lacks "war".
    assertEquals(Arrays.asList("titleStartPopular", "titleStart", "titleIn", "note", "desc"), ids);
  }
}
