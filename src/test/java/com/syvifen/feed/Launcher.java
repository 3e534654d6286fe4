/*
 * Runs the one test method through JUnitCore from main, prints each failure's trace and exits with
 * 0 on success or 1 otherwise. The test builds MainActivity, then alternates real sleeps with
 * main-looper idles until the splash hides or offers Retry. It then prints the splash state, the
 * highlighted tab, the first game's title and the page count. The helpers text and find walk the
 * view tree depth-first and serve only this reporting.
 */
package com.syvifen.feed;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does the host's part (Robolectric stands in for Android) by building MainActivity,
 * idling its main looper until the catalogue has come from the server named by syvifen.server,
 * then printing what is on screen. Run through main(), not as a test.
 */
@RunWith(RobolectricTestRunner.class)
public final class Launcher {

  public static void main(String[] args) {
    // Running the class through JUnitCore applies its @RunWith, so start() executes under
    // Robolectric, where Android classes resolve.
    org.junit.runner.Result r = JUnitCore.runClasses(Launcher.class);
    for (org.junit.runner.notification.Failure f : r.getFailures()) System.out.println(f.getTrace());
    System.exit(r.wasSuccessful() ? 0 : 1);
  }

  @Test public void start() throws Exception {
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    ViewGroup root = (ViewGroup) a.findViewById(android.R.id.content);
    ViewGroup frame = (ViewGroup) root.getChildAt(0);
    // Treats the frame's last child as the splash, which is drawn above its siblings.
    View splash = frame.getChildAt(frame.getChildCount() - 1);
    // Stops at whichever comes first: 200 rounds, about ten seconds of sleep; the splash no longer
    // visible; or its text showing Retry in English or Chinese.
    for (int i = 0; i < 200 && splash.getVisibility() == View.VISIBLE && !text(splash).contains("Retry")
        && !text(splash).contains("重试"); i++) {
      // The real sleep gives background threads time to finish, and the idle then runs whatever
      // they posted to the main looper.
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
    System.out.println("splash: " + (splash.getVisibility() == View.VISIBLE ? text(splash) : "gone"));
    FeedPager pager = find(frame, FeedPager.class);
    // With no pages loaded the run ends here after printing the splash, and still counts as
    // passed.
    if (pager.getChildCount() == 0) return;
    GamePage page = pager.currentPage();
    System.out.println("selected tab: " + selectedTab(frame));
    System.out.println("first game: " + page.game.title);
    // Casting the activity assumes MainActivity implements FeedPager.Adapter, and a
    // ClassCastException would fail the run.
    System.out.println("pages: " + ((FeedPager.Adapter) a).count());
  }

  private static String selectedTab(ViewGroup frame) {
    LinearLayout topBar = (LinearLayout) frame.getChildAt(1);
    ViewGroup tabs = (ViewGroup) topBar.getChildAt(0);
    for (int i = 0; i < tabs.getChildCount(); i++) {
      TextView t = (TextView) tabs.getChildAt(i);
      // The selected tab is recognised only by its Ui.CREAM text colour, and the first match wins.
      if (t.getCurrentTextColor() == Ui.CREAM) return t.getText().toString();
    }
    return "none";
  }

  /**
   * Returns a TextView's own text, or joins the non-empty texts of a group's visible children with
   * " | ". Children "A", hidden "B" and "C" give "A | C". Any other view gives "".
   */
  static String text(View v) {
    if (v instanceof TextView) return ((TextView) v).getText().toString();
    StringBuilder out = new StringBuilder();
    if (v instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) v;
      for (int i = 0; i < g.getChildCount(); i++) {
        if (g.getChildAt(i).getVisibility() != View.VISIBLE) continue;
        String s = text(g.getChildAt(i));
        if (!s.isEmpty()) out.append(out.length() > 0 ? " | " : "").append(s);
      }
    }
    return out.toString();
  }

  /**
   * Pre-order search that checks v before its children and returns null when nothing matches, so a
   * missing FeedPager makes the caller throw.
   */
  static <T extends View> T find(View v, Class<T> type) {
    if (type.isInstance(v)) return type.cast(v);
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        T t = find(((ViewGroup) v).getChildAt(i), type);
        if (t != null) return t;
      }
    }
    return null;
  }
}
