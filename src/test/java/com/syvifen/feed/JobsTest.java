/*
 * Runs end-to-end tests of the feed app under Robolectric. Each test starts MainActivity through
 * the FeedCase helpers, then taps, types and swipes as a user would, and asserts on visible text,
 * the view tree, shared preferences and the stub server. Network calls reach the stub server named
 * by the syvifen.server property, and await polls until background answers have run on the main
 * looper. Server counts carry over from test to test, so the tests that change likes or plays read
 * the starting value first and assert relative to it.
 */
package com.syvifen.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** One test per job the app offers, each driving MainActivity as a user would. */
public class JobsTest extends FeedCase {

  /** Records the WebView debugging switch instead of dropping it. */
  @Implements(WebView.class)
  public static class DebugSwitch extends ShadowWebView {
    /**
     * A null value means the app never called the switch; the test resets it before starting.
     */
    static Boolean on;
    @Implementation public static void setWebContentsDebuggingEnabled(boolean enabled) { on = enabled; }
  }

  /**
   * The Config attaches the recording shadow to this test only.
   */
  @Config(shadows = DebugSwitch.class)
  @Test public void startShowsErrorWhileServerIsDownAndRetryLoads() {
    DebugSwitch.on = null;
    ProxySelector direct = ProxySelector.getDefault();
    ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", 9)));
    try {
      start();
      await(() -> screen().contains("Couldn't load games. Check your connection."));
    } finally {
      ProxySelector.setDefault(direct);
    }
    tap("Retry");
    await(() -> splash().getVisibility() == View.GONE);
    assertEquals(9, app.count());
    assertNotNull(page().game);
    // The manifest marks no debuggable build, so game pages can't be inspected over USB.
    assertEquals(Boolean.FALSE, DebugSwitch.on);
  }

  @Test public void tabsReorderAndSavedShowsItsEmptyState() {
    started();
    tap("Hot");
    assertEquals("Star Hopper", page().game.title);
    // The selected tab has a different text colour from the unselected ones, and the test checks
    // both.
    assertEquals(0xFFF4F1E9, ((TextView) view("Hot")).getCurrentTextColor());
    assertEquals(0x66F4F1E9, ((TextView) view("For you")).getCurrentTextColor());
    tap("New");
    assertEquals("Ball Bounce", page().game.title);
    tap("Saved");
    assertTrue(screen().contains("Sign in to see your saved games"));
    tap("For you");
    // Returning to For you removes the Saved empty state and brings back the full feed count.
    assertFalse(screen().contains("Sign in to see your saved games"));
    assertEquals(9, app.count());
  }

  @Test public void swipingMovesForwardAndBackAndKeepsSeenIds() throws Exception {
    started();
    String first = page().game.id;
    swipe(1);
    assertEquals(1, pager().current());
    String second = page().game.id;
    assertNotEquals(first, second);
    swipe(-1);
    assertEquals(0, pager().current());
    assertEquals(first, page().game.id);
    // Both games the user has seen must be recorded in the seen set in prefs.
    assertTrue(prefs().getStringSet("seen", null).containsAll(java.util.Arrays.asList(first, second)));

    // Warming further games: a page that reports finished after its item timed out doesn't settle the next item.
    Warmer warmer = new Warmer(app);
    // Two items are queued. Twelve seconds without a finish time out item a, so the Warmer has
    // moved on to b.
    warmer.warm(java.util.Arrays.asList(new String[] {"a", "https://a.example/"}, new String[] {"b", "https://b.example/"}));
    java.lang.reflect.Field field = Warmer.class.getDeclaredField("view");
    field.setAccessible(true);
    WebView wv = (WebView) field.get(warmer);
    WebViewClient client = shadowOf(wv).getWebViewClient();
    later(12000);
    assertEquals("https://b.example/", shadowOf(wv).getLastLoadedUrl());
    // A late finish reported for a must not settle b: after 1.6 s, b is still the loaded URL.
    client.onPageFinished(wv, "https://a.example/");
    later(1600);
    assertEquals("https://b.example/", shadowOf(wv).getLastLoadedUrl());
    // A real start and finish for b settles it, and with the list used up the Warmer loads
    // about:blank.
    client.onPageStarted(wv, "https://b.example/", null);
    client.onPageFinished(wv, "https://b.example/");
    later(1600);
    assertEquals("about:blank", shadowOf(wv).getLastLoadedUrl());
    warmer.destroy();
  }

  @Test public void playingLoadsTheServersAddressAndUnplayableKeepsItsReason() {
    started();
    searchAndPlay("Star", "Star Hopper");
    GamePage page = page();
    // The test waits until provisional is false before comparing URLs.
    await(() -> page.web != null && !page.web.provisional);
    String url = System.getProperty("syvifen.server") + "/play/a1starhopper001/v/0/?lang=en";
    assertEquals(url, page.web.url);
    assertEquals(url, shadowOf(page.web.view).getLastLoadedUrl());
    // The URL stored in prefs is the same address without the lang query.
    assertEquals(url.replace("?lang=en", ""), prefs().getString("url:a1starhopper001", null));

    searchAndPlay("Chess", "Chess Drift");
    GamePage chess = page();
    await(() -> chess.web != null && !chess.web.provisional);
    assertTrue(chess.web.url.startsWith("https://g-e5chessdrift005.games.example/v/0/"));
    String[] reason = new String[1];
    // A one-slot array lets the lambda hand err back to the test thread.
    Api.playUrl(chess.game, (u, err) -> reason[0] = err);
    await(() -> reason[0] != null);
    assertEquals("This game is being updated", reason[0]);
  }

  @Test public void likeAsksToSignInThenLikesAndUnlikes() {
    started();
    GamePage page = page();
    String id = page.game.id;
    int likes = server(id, "likes");
    // Signed out, the tap opens the sign-in sheet. After signUp the pending like runs, which the
    // count and icon checks below confirm.
    tap(page, "♡");
    assertTrue(screen().contains("Sign in to Syvifen"));
    signUp();
    await(() -> view(page, "♥") != null && page.game.likes == likes + 1);
    await(() -> account().liked(id));
    assertEquals(likes + 1, server(id, "likes"));
    tap(page, "♥");
    await(() -> find(page, "♡") != null);
    // Unliking brings the server count back to where it started.
    await(() -> server(id, "likes") == likes);
  }

  @Test public void detailsShowCommentsSaveAndPost() {
    started();
    searchAndPlay("Star", "Star Hopper");
    tap(page(), "Details");
    await(() -> screen().contains("Level 3 is hard!"));
    assertTrue(screen().contains("Keep hopping upward and don't fall."));
    assertFalse(screen().contains("buy cheap coins"));
    tap("☆ Save");
    assertTrue(screen().contains("Sign in to Syvifen"));
    signUp();
    // The save retried after sign-up must flip the label and leave exactly one favorite record for
    // the game on the server.
    await(() -> find(root, "★ Saved") != null);
    await(() -> { try { return Api.json("GET", "/collections/game_favorites/records?filter="
        + Api.enc("submission = \"a1starhopper001\""), null).getJSONArray("items").length() == 1; }
      catch (Exception e) { return false; } });
    // Sending with an empty field must show the prompt and post nothing.
    tap("Send");
    assertTrue(screen().contains("Write something first"));
    type("Add a comment…", "Reached level 9");
    tap("Send");
    // The posted text appears only because DetailSheet reloads the list when the answer's status
    // is approved.
    await(() -> screen().contains("Reached level 9"));
  }

  @Test public void shareSendsTitleAndGameLink() {
    started();
    tap(page(), "Share");
    Intent chooser = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    // The shared text is the title, two spaces, then the site link for the game.
    assertEquals(page().game.title + "  " + Api.SITE + "/g/" + page().game.id,
        send.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test public void searchFindsByTitleAndNothingForNonsense() {
    started();
    tap("Search");
    type("Search games, genres…", "zzqx");
    later(300);
    assertTrue(screen().contains("No games match “zzqx”"));
    type("Search games, genres…", "word");
    later(300);
    assertTrue(screen().contains("1 games"));
    tap("Word Rally");
    assertEquals("Word Rally", page().game.title);
    assertTrue(screen().contains("‹  Search: word"));
  }

  @Test public void choiceSheetOffersGamesAfterTwelveSwipes() {
    started();
    searchAndPlay("word", "Word Rally");
    // The loop alternates forward and back twelve times through pager().go, with 600 ms for each
    // move to settle.
    for (int i = 0; i < 12; i++) {
      pager().go(i % 2 == 0 ? 1 : -1);
      later(600);
    }
    // The test relies on the choice sheet being the fifth child of root.
    ChoiceSheet sheet = (ChoiceSheet) root.getChildAt(4);
    assertTrue(sheet.isOpen());
    TextView first = firstTitle(sheet);
    String title = first.getText().toString();
    tap(sheet, title);
    assertFalse(sheet.isOpen());
    assertEquals(title, page().game.title);
  }

  /**
   * This searches depth-first for the first TextView with a nonzero text size whose parent is a
   * LinearLayout inside a clickable row.
   */
  private static TextView firstTitle(View v) {
    if (v instanceof TextView && ((TextView) v).getTextSize() > 0 && v.getParent() instanceof android.widget.LinearLayout
        && ((View) v.getParent().getParent()).hasOnClickListeners()) return (TextView) v;
    if (v instanceof android.view.ViewGroup) {
      for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
        TextView t = firstTitle(((android.view.ViewGroup) v).getChildAt(i));
        if (t != null) return t;
      }
    }
    return null;
  }

  @Test public void fullscreenHidesTheBarAndExitRestoresIt() {
    started();
    tap("Fullscreen");
    // The top bar is the second child of root.
    View topBar = root.getChildAt(1);
    assertEquals(View.GONE, topBar.getVisibility());
    assertTrue(pager().locked);
    tap("✕ Exit");
    assertEquals(View.VISIBLE, topBar.getVisibility());
    assertFalse(pager().locked);
    assertNull(find(root, "✕ Exit"));
  }

  @Test public void guestIsRemindedAfterEightMinutesOfPlay() {
    started();
    // The test waits eight minutes plus one second of play, then swipes, and expects the reminder
    // dialog after that swipe.
    later(8 * 60_000 + 1000);
    swipe(1);
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    assertNotNull(d);
    assertTrue(d.isShowing());
    // The positive button must lead to the sign-in sheet.
    d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    later(500);
    assertTrue(screen().contains("Sign in to Syvifen"));
  }

  @Test public void accountRegistersSignsOutSignsInAndSwitchesLanguage() {
    started();
    String email = signUp();
    // The top bar's last child shows the email's first four characters plus an ellipsis, for
    // example "p123…".
    assertEquals(email.substring(0, 4) + "…", ((TextView) ((android.view.ViewGroup) root.getChildAt(1))
        .getChildAt(((android.view.ViewGroup) root.getChildAt(1)).getChildCount() - 1)).getText().toString());
    tap(email.substring(0, 4) + "…");
    tap("Sign out");
    assertFalse(account().signedIn());
    tap("Sign in");
    tap("Have an account? Sign in");
    type("Email", email);
    // A wrong password must show the error. The same form then signs in with the correct one.
    type("Password (8+ characters)", "wrong-pass");
    tap("Sign in");
    await(() -> screen().contains("Wrong email or password"));
    type("Password (8+ characters)", "secret123");
    tap("Sign in");
    await(() -> account().signedIn());
    tap(email.substring(0, 4) + "…");
    // Choosing 中文 stores "zh" under the lang key and makes Api.english() false.
    tap("中文");
    assertEquals("zh", prefs().getString("lang", ""));
    assertFalse(Api.english());
  }

  @Test public void oauthReturnThroughSyvifenAuthSignsIn() throws Exception {
    started();
    tap("Sign in");
    await(() -> find(root, "GitHub") != null);
    tap("GitHub");
    await(() -> shadowOf(app).peekNextStartedActivity() != null);
    Intent browse = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browse.getAction());
    // The browser's part: the provider's page, then the callback page, each answering a redirect.
    String back = redirect(redirect(browse.getDataString() + "&login=octo"));
    assertTrue(back, back.startsWith("syvifen://auth#"));
    // The return URL reaches the running activity as a new intent, the way a browser would deliver
    // it.
    ctl.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(back)));
    await(() -> account().signedIn());
    assertEquals("Signed in: octo", ShadowToast.getTextOfLatestToast());
    assertEquals("octo@github.oauth.example", account().email());
  }

  private static String redirect(String url) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    // With automatic redirects off, the 302 and its Location header stay readable.
    c.setInstanceFollowRedirects(false);
    assertEquals(302, c.getResponseCode());
    return c.getHeaderField("Location");
  }

  @Test public void updateCheckFindsNewerVersionAndInstallsVerifiedFile() {
    // Allowing package installs lets the update flow go on to an installer session.
    shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
        .setCanRequestPackageInstalls(true);
    AlertDialog d = updatePrompt();
    assertTrue(shadowOf(d).getMessage().toString().startsWith("0.8.6 → 0.8.7 ("));
    d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    later(100);
    PackageInstaller installer = app.getPackageManager().getPackageInstaller();
    await(() -> !installer.getAllSessions().isEmpty());
    File apk = new File(app.getCacheDir(), "update/syvifen-0.8.7.apk");
    // The downloaded file must be exactly as long as the stub's APK.
    assertEquals(new File("stubs/app/syvifen-0.8.7.apk").length(), apk.length());
    await(() -> shadowOf(app.getApplication()).peekNextStartedActivity() != null);
    Intent confirm = shadowOf(app.getApplication()).getNextStartedActivity();
    assertEquals("android.content.pm.action.CONFIRM_INSTALL", confirm.getAction());
    // The confirm intent is checked on the application, with FLAG_ACTIVITY_NEW_TASK set.
    assertTrue((confirm.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
  }

  @Test public void cloudSaveUploadsDownloadsAndAsksOnConflict() throws Exception {
    started();
    signUp();
    GameWebs.GameWeb web = savedGame();
    String gid = web.gameId;
    // The first save-hello uploads lvl 3 as revision 1. A later save-local holding lvl 1 clashes
    // with it and must raise the resume dialog.
    JSONObject ack = say(web, "save-hello", "{\"lvl\":\"3\"}", null);
    assertEquals("save-ack", ack.getString("type"));
    assertEquals(1, ack.getInt("rev"));
    JSONObject check = say(web, "save-check-ready", null, null);
    assertEquals("[\"lvl\"]", check.getJSONArray("keys").toString());
    say(web, "save-local", "{\"lvl\":\"1\"}", null);
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Pick up where you left off?", shadowOf(d).getTitle().toString());
    // Accepting the dialog must send the server copy, lvl 3, back to the game as save-apply.
    d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    later(100);
    JSONObject apply = lastReply(web);
    assertEquals("save-apply", apply.getString("type"));
    assertEquals("3", apply.getJSONObject("data").getString("lvl"));
    assertEquals(gid, apply.getString("gid"));
  }

  @Test public void playStartReachesTheServer() {
    started();
    // The next page's game is known before the swipe, so its play count on the server can be
    // checked after it.
    String next = pager().pageFor(1).game.id;
    int plays = server(next, "plays");
    swipe(1);
    assertEquals(next, page().game.id);
    await(() -> server(next, "plays") == plays + 1);
  }

  @Test public void hintThenTipAndBackClosesTheTopSheet() {
    started();
    // The swipe hint disappears after the first swipe, and hintSeen keeps it hidden from then on.
    assertTrue(screen().contains("How to change games"));
    swipe(1);
    later(400);
    assertFalse(screen().contains("How to change games"));
    assertTrue(prefs().getBoolean("hintSeen", false));
    // The first tip comes 20 s after a swipe; the rotation index moves when it shows.
    later(15_000);
    await(() -> prefs().getInt("tipIndex", 0) == 1);
    tap(page(), "Details");
    tap("Search");
    // Search opens as the fourth child of root, on top of the details sheet.
    SearchSheet search = (SearchSheet) root.getChildAt(3);
    assertTrue(search.isOpen());
    // The first back closes only the search sheet. The second closes details, after which the
    // Comments heading is gone.
    app.onBackPressed();
    assertFalse(search.isOpen());
    app.onBackPressed();
    later(400);
    assertFalse(screen().contains("Comments"));
  }
}
