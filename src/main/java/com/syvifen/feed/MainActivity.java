/*
 * Runs a swipeable feed of web games. It loads the catalogue behind a splash cover and builds a
 * per-tab sequence from it, then serves as the pager's adapter, binding each page to a game
 * WebView held in a shared pool. When a page settles, the game is marked seen and its WebView is
 * reused or created. Its play address is confirmed in the background, the tail is topped up with
 * unseen games, and further games are preloaded in stages sized by device memory. Details,
 * account, search and choice sheets overlay the pager, and each open or close calls syncRunState
 * so that only the active game and its timer run, and only in the foreground with nothing on top.
 * Seen ids, tip rotation, swipe counts and confirmed addresses persist in the "feed" preferences.
 */
package com.syvifen.feed;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Implements every listener and adapter interface itself, so the pager, pages, sheets, account and
 * cloud saves all call back into this one object, which owns the game lists and the active
 * WebView.
 */
public final class MainActivity extends Activity
    implements FeedPager.Adapter, GamePage.Actions, DetailSheet.Listener,
               Account.Listener, AccountSheet.Listener, CloudSave.Asker,
               SearchSheet.Listener, ChoiceSheet.Listener {

  private FrameLayout root;
  private FeedPager pager;
  private DetailSheet sheet;
  private AccountSheet accountSheet;
  /**
   * The pager indexes this list. switchTab replaces it wholesale, while ensureTail, prependOne and
   * onChoicePicked grow it in place.
   */
  private final List<Api.Game> games = new ArrayList<>();   // 当前标签下的序列
  /**
   * Replaced only by a successful loadFeed. Every tab list and every random pick is built from it.
   */
  private final List<Api.Game> all = new ArrayList<>();     // 总库

  // 标签页：推荐 / 热门 / 最新 / 收藏 / 搜索结果
  private static final int TAB_REC = 0, TAB_HOT = 1, TAB_NEW = 2, TAB_FAV = 3, TAB_SEARCH = 4;
  private int tab = TAB_REC;
  private int tabBeforeSearch = TAB_REC;
  /**
   * Indexed by the TAB_ constants 0 to 4, so the search tab keeps its own landing position
   * alongside the four visible tabs.
   */
  private final int[] tabPos = new int[5];                  // 各标签各自记位置
  private final List<Api.Game> searchResults = new ArrayList<>();
  private boolean foreground;   // 只有前台时才跑游戏、弹提示
  private SharedPreferences prefs;
  private Account account;
  private Tracker tracker;
  private GuestReminder guest;
  private Updater updater;
  private int swipeCount;
  private static final int CHOICE_EVERY = 12;   // 每翻 N 次，弹一次三选一
  private LinearLayout topBar, emptyBox;
  private LinearLayout tabsBox, fullBar;
  private TextView searchChip, meBtn, tipView;
  /**
   * Holds only the four visible tabs. The search tab has no view, so paintTabs dims all four while
   * search results show.
   */
  private final TextView[] tabViews = new TextView[4];
  private View spacer;
  private View hint;
  private boolean fullscreen;
  private boolean canPreload;       // 按内存分档决定是否预载
  private GameWebs webs;
  /**
   * Null after a tab switch and at the start of startGame. syncRunState then only pauses the timer
   * until the next activate.
   */
  private GameWebs.GameWeb active;  // 当前在屏的游戏 WebView
  private Warmer warmer;            // 预热更远处的游戏地址
  /**
   * Also fixes the WebView pool size in onCreate: aheadMax + 2, with a floor of 2.
   */
  private int aheadMax;             // 往后预载的局数（按内存分档，0 = 不预载）
  private ChoiceSheet choiceSheet;
  private final Random rnd = new Random();

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    Window w = getWindow();
    // 系统栏与深色底同色
    w.setStatusBarColor(Ui.INK);
    w.setNavigationBarColor(Ui.INK);
    // This one preferences file holds every persisted key used here: lang, hintSeen, opsCount,
    // tipIndex, url:<id> and seen.
    prefs = getSharedPreferences("feed", MODE_PRIVATE);
    // Read before any view is built, because onLanguage applies a change only by recreating the
    // activity.
    Api.lang = prefs.getString("lang", "");   // 界面语言

    // HTTP 响应缓存：图片/封面再次访问更快
    try { HttpResponseCache.install(
        new File(getCacheDir(), "http"), 40L * 1024 * 1024); } catch (Exception ignored) {}
    // 游戏跑在 WebView 里，可调试构建才开启调试以便 chrome://inspect
    WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

    // 内存分档：≥6GB 预载 3 局，≥4GB 预载 2 局，大堆内存预载 1 局，其余不预载
    ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
    // Stays 0 when the service is missing. largeHeap is then false too, so aheadMax ends at 0.
    long totalRam = 0;
    if (am != null) {
      ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
      am.getMemoryInfo(mi);
      totalRam = mi.totalMem;
    }
    boolean largeHeap = am != null && am.getMemoryClass() >= 256;
    // Example: a device with 8 GB gets aheadMax 3 and a pool of 5. A 3 GB device whose memory
    // class is 256 gets 1 and a pool of 3. Anything else gets 0, disabling preload, with a pool of
    // 2.
    aheadMax = totalRam >= 6L * 1024 * 1024 * 1024 ? 3
        : totalRam >= 4L * 1024 * 1024 * 1024 ? 2
        : largeHeap ? 1 : 0;
    canPreload = aheadMax > 0;
    webs = new GameWebs(this, Math.max(2, aheadMax + 2));

    account = new Account(prefs, this);
    // Seeded here so that onAccountChanged drops pooled WebViews only when the signed-in state
    // actually flips.
    wasSignedIn = account.signedIn();
    tracker = new Tracker(prefs);
    // The host sends sign-in requests to the account sheet and re-runs syncRunState whenever the
    // reminder appears or goes away, so the game pauses under it.
    guest = new GuestReminder(this, prefs, new GuestReminder.Host() {
      @Override public boolean signedIn() { return account.signedIn(); }
      @Override public void openSignIn() { openAccount(null); }
      @Override public void onReminderShown(boolean show) { syncRunState(); }
    });

    root = new FrameLayout(this);
    root.setBackgroundColor(Ui.INK);
    setContentView(root);

    // Added first so every later view stacks above the pager in the FrameLayout. The order of the
    // addView calls below is the drawing order.
    pager = new FeedPager(this);
    root.addView(pager, new FrameLayout.LayoutParams(-1, -1));

    buildTopBar();
    buildEmpty();
    // The search and choice sheets sit below the details and account sheets. The hint, the tip and
    // the fullscreen bar are later inserted at the details sheet's index, so all open sheets cover
    // them.
    searchSheet = new SearchSheet(this, prefs, this);
    root.addView(searchSheet, new FrameLayout.LayoutParams(-1, -1));
    choiceSheet = new ChoiceSheet(this, this);
    root.addView(choiceSheet, new FrameLayout.LayoutParams(-1, -1));
    warmer = new Warmer(this);
    sheet = new DetailSheet(this, account, this);
    root.addView(sheet, new FrameLayout.LayoutParams(-1, -1));
    accountSheet = new AccountSheet(this, account, this);
    root.addView(accountSheet, new FrameLayout.LayoutParams(-1, -1));

    // 启动盖（必须在 loadFeed 之前加：失败时 splashError 要用），Loading 状态
    buildSplash();

    loadFeed();
    account.refresh();    // 后台核验登录态
    // Must run after accountSheet exists, because a returning OAuth intent reports its result to
    // it.
    handleIntent(getIntent());   // 可能是冷启动回跳

    // 延迟 3 秒检查更新，不拖慢首屏
    updater = new Updater(this, prefs);
    // Run 3000 ms after onCreate.
    root.postDelayed(() -> updater.checkOnLaunch(), 3000);
  }

  // 先交给游戏 WebView 处理，不认领的再走默认
  @Override protected void onActivityResult(int req, int res, Intent data) {
    // Any result the game WebViews do not claim, or that arrives while webs is unset, goes to the
    // default handling.
    if (webs == null || !webs.onActivityResult(req, res, data)) {
      super.onActivityResult(req, res, data);
    }
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Stored so that getIntent reflects the latest intent, not the launch one.
    setIntent(intent);
    handleIntent(intent);
  }

  // 登录回跳 syvifen://auth：完成 OAuth、通知登录页
  private void handleIntent(Intent intent) {
    if (intent == null || intent.getData() == null) return;
    Uri u = intent.getData();
    // Only the syvifen scheme with host auth is handled. Any other deep link is ignored here.
    if (!"syvifen".equals(u.getScheme()) || !"auth".equals(u.getHost())) return;
    intent.setData(null);                         // 消费掉，防旋转重建再进此分支
    // The account sheet hears the outcome whether or not sign-in succeeded. The toast appears only
    // when a profile comes back.
    account.finishOAuth(u, (profile, err) -> {
      accountSheet.onOAuthResult(profile != null, err);
      if (profile != null) {
        Toast.makeText(this, Ui.L("已登录：", "Signed in: ") + account.displayName(),
            Toast.LENGTH_SHORT).show();
      }
    });
  }

  // ── 启动盖：等首屏数据来了才露出滑动界面 ──
  private LinearLayout splash;
  private boolean wasSignedIn;   // 上次记下的登录态，用来察觉登录状态变化

  private void buildSplash() {
    splash = new LinearLayout(this);
    splash.setOrientation(LinearLayout.VERTICAL);
    splash.setGravity(Gravity.CENTER);
    splash.setBackgroundColor(Ui.INK);
    splash.setClickable(true);   // 吞掉底下的滑动
    root.addView(splash, new FrameLayout.LayoutParams(-1, -1));
  }

  /**
   * Also the retry handler. It clears the splash and rebuilds the brand line, subtitle and spinner
   * each time, so a retry shows the loading state again.
   */
  private void loadFeed() {
    splash.removeAllViews();
    LinearLayout logo = new LinearLayout(this);   // 品牌字样
    TextView w1 = Ui.text(this, 34, Ui.CREAM, true); w1.setText("Weft");
    TextView w2 = Ui.text(this, 34, Ui.CLAY, true); w2.setText("play");
    logo.addView(w1); logo.addView(w2);
    splash.addView(logo);
    TextView sub = Ui.text(this, 14, Ui.CREAM_DIM, false);
    sub.setText(Ui.L("划一下，玩一款", "Swipe. Play. Repeat."));
    sub.setPadding(0, Ui.dp(this, 12), 0, Ui.dp(this, 32));
    splash.addView(sub);
    ProgressBar spin = new ProgressBar(this);
    spin.getIndeterminateDrawable().setTint(Ui.CLAY);
    splash.addView(spin, new LinearLayout.LayoutParams(
        Ui.dp(this, 36), Ui.dp(this, 36)));

    // 把这台设备看过的 id 一并带上
    Api.loadFeed(seenIds(), (list, err) -> {
      // An error, a null list and an empty list all lead to the error screen. all and games stay
      // untouched in that case.
      if (err != null || list == null || list.isEmpty()) { splashError(); return; }
      all.clear(); all.addAll(list);
      // The first sequence is always the recommended order, matching the initial tab value.
      games.clear(); games.addAll(listFor(TAB_REC));
      // The pager is set up only once data exists, so it never asks the adapter to count an empty
      // catalogue on first show.
      pager.setup(this, this);
      paintTabs();
      // Set to GONE after the fade, because the clickable splash would otherwise keep swallowing
      // swipes.
      splash.animate().alpha(0).setDuration(220).withEndAction(
          () -> splash.setVisibility(View.GONE)).start();
      maybeShowHint();
    });
  }

  private void splashError() {
    splash.removeAllViews();
    TextView t = Ui.text(this, 15, Ui.CREAM, false);
    t.setText(Ui.L("游戏库加载失败，请检查网络",
        "Couldn't load games. Check your connection."));
    t.setPadding(0, 0, 0, Ui.dp(this, 20));
    splash.addView(t);
    TextView retry = Ui.button(this, Ui.L("重试", "Retry"), Ui.CLAY, Ui.CREAM);
    retry.setOnClickListener(v -> loadFeed());
    splash.addView(retry);
  }

  // 手势提示卡：只出现一次，10 秒后或开始拖动时收起
  private void maybeShowHint() {
    // hintSeen is written only by hideHint. If the app is closed before the card is dismissed, the
    // card shows again on the next launch.
    if (prefs.getBoolean("hintSeen", false)) return;
    LinearLayout card = new LinearLayout(this);
    card.setOrientation(LinearLayout.VERTICAL);
    int p = Ui.dp(this, 18);
    card.setPadding(p, Ui.dp(this, 14), p, Ui.dp(this, 14));
    GradientDrawable bg = new GradientDrawable();
    bg.setColor(0xF2101714);                        // 深色半透底
    bg.setCornerRadius(Ui.dp(this, 18));
    bg.setStroke(Ui.dp(this, 2), Ui.CLAY);
    card.setBackground(bg);
    TextView head = Ui.text(this, 16, Ui.CREAM, true);
    head.setText(Ui.L("怎么换下一款游戏？", "How to change games"));
    card.addView(head);
    String[][] rows = {
        {"↕", Ui.L("在底部信息栏上下滑，换一款游戏", "Swipe the bottom bar up or down")},
        {"↔", Ui.L("左右滑也行：左滑下一款，右滑上一款", "Or left / right: left = next, right = previous")},
        {"✋", Ui.L("长按 1 秒，卡片浮起后往任意方向拖走", "Hold 1 s to lift the card, then fling it away")}
    };
    for (String[] r : rows) {
      LinearLayout line = new LinearLayout(this);
      line.setGravity(Gravity.CENTER_VERTICAL);
      line.setPadding(0, Ui.dp(this, 10), 0, 0);
      TextView glyph = Ui.text(this, 18, Ui.CLAY, true);
      glyph.setText(r[0]); glyph.setGravity(Gravity.CENTER);
      line.addView(glyph, new LinearLayout.LayoutParams(Ui.dp(this, 28), -2));
      TextView tip = Ui.text(this, 14, Ui.CREAM, false);
      tip.setText(r[1]);
      line.addView(tip);
      card.addView(line);
    }
    TextView tap = Ui.text(this, 12, Ui.CREAM_DIM, false);
    tap.setText(Ui.L("游戏画面里的操作都交给游戏本身", "Touches on the game itself go to the game"));
    tap.setPadding(0, Ui.dp(this, 10), 0, 0);
    card.addView(tap);
    FrameLayout.LayoutParams lp =
        new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    lp.bottomMargin = Ui.dp(this, 136);       // 信息栏上方
    hint = card;
    card.setAlpha(0); card.setTranslationY(Ui.dp(this, 12));
    // 插在 sheet 之下：弹层打开时盖住提示
    root.addView(card, root.indexOfChild(sheet), lp);
    card.animate().alpha(1).translationY(0).setDuration(260).start();
    // The timer and onDragStart both call hideHint. The null guard there makes whichever comes
    // second a no-op.
    card.postDelayed(this::hideHint, 10000);
  }

  private void hideHint() {
    if (hint == null) return;
    prefs.edit().putBoolean("hintSeen", true).apply();
    // The field is cleared before the fade starts, so showTip and later hideHint calls treat the
    // card as gone straight away.
    View h = hint; hint = null;
    h.animate().alpha(0).setDuration(250).withEndAction(() -> root.removeView(h)).start();
  }

  // 渐进式操作提示：新手翻页后停 20 秒出一条；累计翻满 20 次后只有三成机会、
  // 且要停 90 秒才出。每条淡入后停留约 4 秒再淡出
  private static final int TIP_LEARNED_AFTER = 20;     // 熟手起点
  private static final long TIP_DELAY_NEW = 20_000;    // 新手：翻后 20 秒看一条
  private static final long TIP_DELAY_LEARNED = 90_000; // 熟手：间隔拉长
  private final Runnable showTipNow = this::showTip;
  private int opsCount() { return prefs.getInt("opsCount", 0); }   // 跨重启累计的翻页数

  private void scheduleTip() {
    // Any pending tip is removed before posting, so at most one is ever queued.
    root.removeCallbacks(showTipNow);
    boolean learned = opsCount() >= TIP_LEARNED_AFTER;
    // Example: with opsCount at 25 the user counts as learned, and a roll of 0.5 exceeds 0.3, so
    // no tip is scheduled for this swipe. About seven swipes in ten schedule nothing.
    if (learned && rnd.nextFloat() > 0.3f) return;   // 熟手隔一阵才露脸，不烦
    root.postDelayed(showTipNow, learned ? TIP_DELAY_LEARNED : TIP_DELAY_NEW);
  }

  private void showTip() {
    // A blocked tip returns before tipIndex moves, so the same tip is tried next time.
    if (!foreground || fullscreen || hint != null
        || sheet.isOpen() || accountSheet.isOpen() || searchSheet.isOpen()
        || choiceSheet.isOpen() || games.isEmpty()) return;
    String[] tips = {
        Ui.L("↕  在底部信息栏上下滑，换一款游戏", "↕  Swipe the bottom bar up/down for another game"),
        Ui.L("↔  底栏左右滑也行：左滑下一款，右滑上一款",
            "↔  Swipe the bar left for next, right for previous"),
        Ui.L("✋  长按底栏 1 秒，卡片浮起后往任意方向拖走", "✋  Hold the bar 1 s, then fling the card away"),
        Ui.L("☰  点「详情」看玩法介绍和大家的评论", "☰  Tap Details for how to play and comments"),
        Ui.L("🔍  右上角放大镜，按名字或分类找游戏", "🔍  Use the magnifier to search games"),
        Ui.L("♡  喜欢就点个心；「详情」里可以收藏", "♡  Like it? Tap the heart, or save it in Details"),
        Ui.L("⛶  横屏游戏可以点右上角全屏", "⛶  Landscape game? Tap fullscreen at the top")
    };
    // 依次轮播；重启后接着上次的位置
    int i = prefs.getInt("tipIndex", 0);
    // The index advances before the tip is shown. With seven tips, a stored 6 becomes 0. The
    // modulo on use keeps a stored value beyond the list from indexing past it.
    prefs.edit().putInt("tipIndex", (i + 1) % tips.length).apply();
    // The tip view is built lazily once, then reused for every tip.
    if (tipView == null) {
      tipView = Ui.text(this, 14, Ui.CREAM, true);
      int pp = Ui.dp(this, 16), pv = Ui.dp(this, 10);
      tipView.setPadding(pp, pv, pp, pv);
      tipView.setGravity(Gravity.CENTER);
      GradientDrawable bg = new GradientDrawable();
      bg.setColor(0xE6101714);
      bg.setCornerRadius(Ui.dp(this, 20));
      bg.setStroke(Ui.dp(this, 1), 0x66D65D35);
      tipView.setBackground(bg);
      FrameLayout.LayoutParams lp =
          new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
      lp.bottomMargin = Ui.dp(this, 136);
      root.addView(tipView, root.indexOfChild(sheet), lp);
    }
    tipView.setText(tips[i % tips.length]);
    // Cancelling first lets a new tip restart the fade sequence instead of racing a fade-out
    // already in progress.
    tipView.animate().cancel();
    tipView.setAlpha(0); tipView.setVisibility(View.VISIBLE);
    tipView.animate().alpha(1).setDuration(220)
        .withEndAction(() -> tipView.animate().alpha(0).setStartDelay(4000)
            .setDuration(300).withEndAction(() -> tipView.setVisibility(View.GONE))
            .start()).start();
  }

  private void hideTip() {
    // Cancels the queued tip as well as fading out a visible one, so a drag never leaves a tip due
    // to pop up.
    root.removeCallbacks(showTipNow);
    if (tipView != null && tipView.getVisibility() == View.VISIBLE) {
      tipView.animate().cancel();
      tipView.animate().alpha(0).setDuration(150)
          .withEndAction(() -> tipView.setVisibility(View.GONE)).start();
    }
  }

  // ---------- FeedPager.Adapter ----------
  @Override public int count() { return games.size(); }

  @Override public void bind(GamePage page, int position) {
    Api.Game g = games.get(position);
    // The page gets its liked state at bind time. Later changes reach it only through
    // refreshPages.
    page.bind(g, position, account.liked(g.id));
    // 池里有这款游戏的 WebView 就装上；没有就释放复用页上残留的旧 web，待 onSettled 再建
    GameWebs.GameWeb w = webs.get(g.id);
    // On a reused page, the web attached for its previous game must be let go, or the old game
    // would show under the new card.
    if (w != null) page.attachWeb(w);
    else page.releaseWeb(page.web);
  }

  @Override public void onDragStart() { hideHint(); hideTip(); }

  @Override public void onSettled(int position) {
    // Guards against a settle that reports a position the sequence no longer has.
    if (games.isEmpty() || position >= games.size()) return;
    tabPos[tab] = position;                       // 记住这标签滑到哪了
    GamePage page = pager.pageFor(position);
    Api.Game g = games.get(position);
    // Marked seen before ensureTail runs, so this game already counts as seen when new ones are
    // picked.
    markSeen(g);
    tracker.enter(g.id);                          // 计时器跟着这一页的游戏走
    // 池里已有（预载或回翻）就直接用；否则新建
    GameWebs.GameWeb w = webs.get(g.id);
    // Only the game being left is paused. When the settled game is already active, nothing is
    // touched.
    if (active != null && active != w) { webs.pause(active); tracker.pause(); }   // 离开的游戏暂停
    if (w != null) {
      page.attachWeb(w);
      activate(w);
      // 地址还没确认过就再确认一次
      if (g.playUrl == null || w.provisional) confirm(page, g, w);
    } else {
      startGame(page, g);
    }
    // The tail is extended before preload is scheduled, so the positions preloadAt targets usually
    // exist. With aheadMax at most 3 and at least 4 games kept ahead, they do whenever the
    // catalogue allows.
    ensureTail(position);
    countSwipe(g);
    schedulePreload(position);
    // 预取前后几页的封面和图标
    for (int d = -1; d <= 2; d++) {
      int j = position + d;
      if (d == 0 || j < 0 || j >= games.size()) continue;
      Api.Game ng = games.get(j);
      if (ng.cover != null && !ng.cover.isEmpty())
        Images.prefetch(Api.coverUrl(ng));
      String icon = Api.iconUrl(ng);
      if (icon != null) Images.prefetch(icon);
    }
  }

  // 起一个新游戏：显示加载、建 WebView、设为当前、确认地址
  private void startGame(GamePage page, Api.Game g) {
    // Cleared so that activate sees no previous game. onSettled has already paused the one being
    // left.
    active = null;
    page.showLoading();
    // newSave returns null when signed out, so guest sessions run without a cloud save.
    GameWebs.GameWeb w = webs.create(g.id, firstUrl(g), newSave(g.id));
    w.provisional = true;        // 地址未经确认
    page.attachWeb(w);
    activate(w);
    confirm(page, g, w);
  }

  // 首个地址：服务器给的 > 这台设备上次记下的 > 猜测
  private String firstUrl(Api.Game g) {
    // A stored url:<id> value is one that rememberUrl confirmed earlier. It is passed through
    // Api.withLang before use.
    if (g.playUrl != null) return g.playUrl;
    String seen = prefs.getString("url:" + g.id, null);
    return seen != null ? Api.withLang(seen) : Api.guessUrl(g);
  }

  // 设为当前游戏：停掉前一个的存档同步，已就绪的新游戏淡入，再同步运行状态
  private void activate(GameWebs.GameWeb w) {
    // Only the current game's cloud save is ever set active. The previous one is turned off before
    // the new one is turned on.
    if (active != null && active != w && active.save != null) active.save.setActive(false);
    // The fade runs only when switching to a different web that is already ready with no error,
    // such as a preloaded or revisited game.
    if (active != w && w.ready && w.error == null) {
      w.view.setAlpha(0f);
      w.view.animate().alpha(1).setStartDelay(60).setDuration(220).start();
    }
    active = w;
    if (w.save != null) w.save.setActive(true);
    syncRunState();
  }

  private CloudSave newSave(String gameId) {
    // The account state is read when the WebView is created. onAccountChanged drops non-active
    // webs so they are rebuilt with or without a save.
    return account.signedIn()
        ? new CloudSave(gameId, account, prefs, this) : null;
  }

  // 云端与本机进度冲突时让用户二选一；直接关掉对话框按云端处理
  @Override public void askSaveChoice(CloudSave cs, boolean localEmpty,
      String cloudAt, String cloudFrom, Api.Cb<String> cb) {
    String when = Ui.when(cloudAt);
    String whoIs = cloudFrom != null && !cloudFrom.isEmpty()
        ? Ui.L("云端存档：" + when + "，来自 " + cloudFrom, "Cloud save from " + when + " on " + cloudFrom)
        : Ui.L("云端存档：" + when, "Cloud save from " + when);
    String here = localEmpty
        ? Ui.L("这台设备上还没有这款游戏的进度。", "This device has no progress in this game yet.")
        : Ui.L("这台设备上的进度与云端不同。", "This device has different progress in this game.");
    String msg = whoIs + "\n" + here + "\n\n"
        + Ui.L("没选的那一份会作为备份保留。", "The one you don't pick is kept as a backup.");
    // An AlertDialog button also dismisses the dialog, which fires the dismiss listener. The flag
    // makes sure cb is answered exactly once, with "cloud" or "local".
    boolean[] picked = new boolean[1];
    new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
        .setTitle(Ui.L("从上次的进度继续吗？", "Pick up where you left off?"))
        .setMessage(msg)
        .setPositiveButton(Ui.L("继续云端进度", "Continue from cloud save"), (d, w) -> {
          picked[0] = true; cb.done("cloud", null);
        })
        .setNegativeButton(
            localEmpty ? Ui.L("重新开始", "Start over") : Ui.L("保留本机进度", "Keep this device's progress"),
            (d, w) -> { picked[0] = true; cb.done("local", null); })
        .setOnDismissListener(d -> { if (!picked[0]) cb.done("cloud", null); })
        .show();
  }

  // 前台、有当前游戏、没有任何弹层时才让游戏和计时跑
  private void syncRunState() {
    // With no current game, only the timer and the guest reminder's running flag are updated.
    if (active == null) { tracker.pause(); guest.setRunning(false); return; }
    // Fullscreen is not a pause condition, so the game keeps running while fullscreen.
    boolean run = foreground && !sheet.isOpen() && !accountSheet.isOpen()
        && !searchSheet.isOpen() && !choiceSheet.isOpen() && !guest.isOpen();
    guest.setRunning(run);
    if (run) { webs.resume(active); tracker.resume(); }
    else { webs.pause(active); tracker.pause(); }
  }

  // 确认过的 /v/ 地址去掉 query 记下，下次开局当首个地址用
  private void rememberUrl(Api.Game g, String verified) {
    // Only addresses containing /v/ are stored. Anything else leaves the previously stored value
    // in place.
    if (verified.contains("/v/"))
      prefs.edit().putString("url:" + g.id, Api.stripQuery(verified)).apply();
  }

  // 往后预载：第 1 局延迟 0.8 秒，之后每局间隔 1.2 秒错峰建 WebView；
  // 非计量网络下，再让 Warmer 预热更远的两局
  private void schedulePreload(int from) {
    // The metered check is made once, when the preload is scheduled, not when each delayed task
    // runs.
    if (!canPreload) return;
    boolean metered = isMetered();
    for (int d = 1; d <= aheadMax; d++) {
      int t = from + d;
      // Example: with aheadMax 3 from position 5, games 6, 7 and 8 are built at 800, 2000 and 3200
      // ms. The warmer gets games 9 and 10 at 4400 ms if the network is not metered.
      pager.postDelayed(() -> preloadAt(from, t), 800 + (d - 1) * 1200L);
    }
    if (metered) return;
    pager.postDelayed(() -> {
      // Each delayed task checks again that the user is still on the page it was scheduled from,
      // so a quick swipe cancels stale work.
      if (pager.current() != from) return;
      List<String[]> jobs = new ArrayList<>();   // {gameId, url}
      for (int d = aheadMax + 1; d <= aheadMax + 2; d++) {
        int t = from + d;
        if (t >= games.size()) break;
        Api.Game g = games.get(t);
        // Games already in the pool are skipped, and a game past the end of the sequence stops the
        // loop, so the warmer may receive fewer than two jobs or none.
        if (webs.peek(g.id) != null) continue;
        jobs.add(new String[] { g.id, firstUrl(g) });
      }
      warmer.warm(jobs);
    }, 800 + aheadMax * 1200L);
  }

  // 用户已离开起点页时不再预载
  private void preloadAt(int from, int t) {
    if (pager.current() != from || t >= games.size()) return;
    Api.Game g = games.get(t);
    if (webs.peek(g.id) != null) return;   // 池里已有
    GameWebs.GameWeb w = webs.create(g.id, firstUrl(g), newSave(g.id));
    // A preloaded web is provisional only when the server has not given an address yet. Unlike
    // startGame, it is not confirmed until the user reaches it.
    w.provisional = g.playUrl == null;
    // Paused immediately, so a preloaded game loads but does not run while off screen.
    webs.pause(w);
    // 目标页正好绑着这款游戏才装上
    GamePage tp = pager.pageFor(t);
    // Pages are recycled, so the target page is checked for the same position and the same game
    // object before the web is attached.
    if (tp.position == t && tp.game == g) tp.attachWeb(w);
  }

  // 计量网络（蜂窝等）；查询出错时按计量处理
  private boolean isMetered() {
    try {
      ConnectivityManager cm =
          (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
      // Any failure in the query counts as metered, which skips warming further games.
      return cm != null && cm.isActiveNetworkMetered();
    } catch (Exception e) { return true; }
  }

  // ---------- 从总库随机挑游戏：没看过的排在看过的前面 ----------
  private List<Api.Game> pickUnseen(int n, Set<String> except) {
    Set<String> seen = seenIds();
    // Games in except are left out completely, not just ranked lower.
    List<Api.Game> fresh = new ArrayList<>(), old = new ArrayList<>();
    for (Api.Game g : all) {
      if (except.contains(g.id)) continue;
      (seen.contains(g.id) ? old : fresh).add(g);
    }
    Collections.shuffle(fresh, rnd); Collections.shuffle(old, rnd);
    fresh.addAll(old);           // 没看过的永远排在看过的前面
    // Example: n = 3 with one fresh game and five seen ones gives the fresh game, then two random
    // seen ones. An empty catalogue, or one fully excluded, gives an empty list. The copy detaches
    // the result from the sublist view.
    return new ArrayList<>(fresh.subList(0, Math.min(n, fresh.size())));
  }

  // 当前位置前 3 张到后 5 张的 id；序列不超过 80 张时整个序列都算
  private Set<String> nearIds() {
    Set<String> s = new HashSet<>();
    int cur = pager.current();
    // Example: at position 10 this covers indexes 7 to 15. Near the end it stops at the list size.
    for (int i = Math.max(0, cur - 3); i < Math.min(games.size(), cur + 6); i++) {
      s.add(games.get(i).id);
    }
    // In sequences of up to 80 games, every game is excluded, so none repeats. Longer sequences
    // can bring back games far from the current one.
    if (games.size() <= 80) for (Api.Game g : games) s.add(g.id);
    return s;
  }

  // 保证当前位置后面至少还有 4 张
  private void ensureTail(int pos) {
    // Example: 10 games with position 7 leaves 2 ahead, so need = 2. At position 3 there are 6
    // ahead and nothing is added.
    int need = 4 - (games.size() - 1 - pos);
    if (need <= 0) return;
    List<Api.Game> add = pickUnseen(need, nearIds());
    // Picks can come back short or empty when the whole catalogue is excluded, leaving the tail
    // shorter than 4.
    if (add.isEmpty()) return;
    games.addAll(add);
    pager.dataChanged();   // 加在末尾，不移位
  }

  // 在序列最前面插一款
  @Override public boolean prependOne() {
    List<Api.Game> add = pickUnseen(1, nearIds());
    if (add.isEmpty()) return false;
    // Inserting at index 0 shifts every existing position in games by one.
    games.add(0, add.get(0));
    return true;
  }
  @Override public boolean canPrepend() { return all.size() > games.size() || all.size() > 3; }

  // 换游戏次数统计；没有弹层时先给访客提醒一个机会，满 N 次再弹三选一
  private String lastSettledId;
  private void countSwipe(Api.Game g) {
    // lastSettledId is null on the first settle, so the first game shown is not counted as a
    // swipe.
    if (g.id.equals(lastSettledId)) return;   // 翻回同款不重计
    // swipeCount lives only in memory and drives the choice sheet. opsCount persists and decides
    // when tips slow down.
    if (lastSettledId != null) { swipeCount++; prefs.edit().putInt("opsCount", opsCount() + 1).apply(); }
    scheduleTip();
    lastSettledId = g.id;
    // The guest reminder gets the first chance. If it shows, the choice sheet waits, and
    // swipeCount is kept, so the next swipe tries again.
    if (!fullscreen && !sheet.isOpen() && !accountSheet.isOpen() && !searchSheet.isOpen()
        && !choiceSheet.isOpen() && guest.maybeShow()) return;
    if (swipeCount < CHOICE_EVERY) return;
    if (fullscreen || sheet.isOpen() || accountSheet.isOpen() || searchSheet.isOpen()) return;
    // The count is reset before picking. If fewer than two options come back, the next choice
    // sheet waits another twelve swipes.
    swipeCount = 0;
    List<Api.Game> opts = pickUnseen(3, nearIds());
    if (opts.size() < 2) return;
    choiceSheet.show(opts);
    syncRunState();   // 三选一打开时暂停游戏
  }

  @Override public void onChoicePicked(Api.Game g) {   // 插到下一页，往后一翻就是
    // The chosen game is placed right after the current page, and go(1) then moves onto it. min
    // guards an empty sequence.
    int at = Math.min(pager.current() + 1, games.size());
    games.add(at, g);
    pager.dataChanged();
    syncRunState();
    pager.go(1);
  }
  @Override public List<Api.Game> onChoiceReroll() { return pickUnseen(3, nearIds()); }
  @Override public void onChoiceClosed() { syncRunState(); }

  // 地址确认：拿到真实地址后，与当前加载的不是同一游戏地址就重建 WebView
  private void confirm(GamePage page, Api.Game g, GameWebs.GameWeb boot) {
    Api.playUrl(g, (url, perr) -> {
      // The answer can arrive after the web was dropped, for example by a swipe, a retry or an
      // account change. It is then ignored.
      if (boot.destroyed) return;
      if (url == null) {
        // 确认不了：保留当前地址，通知页面刷新状态
        boot.provisional = false;
        if (boot.host != null) boot.host.onWebState(boot);
        return;
      }
      // Stored even when the address matches, so the next launch can start from a confirmed
      // address.
      rememberUrl(g, url);
      // 同一游戏地址（忽略 query）且没出错就不用重载
      boolean sameGame = boot.error == null && (url.equals(boot.url) || Api.sameGameUrl(boot.url, url));
      if (sameGame) {
        boot.provisional = false;
        return;
      }
      // Captured before releaseWeb, because releasing may change which web the page holds.
      boolean wasActive = active == boot;
      if (boot.host != null) boot.host.releaseWeb(boot);
      webs.drop(g.id);                      // 用真实地址重建
      if (page.game != g) return;           // 页已换了游戏，滑回来时再建
      // Rebuilt with the confirmed address. It becomes current if it was current before or its
      // page is still on screen; otherwise it stays paused like a preload.
      GameWebs.GameWeb fresh = webs.create(g.id, url, newSave(g.id));
      page.attachWeb(fresh);
      if (wasActive || pager.currentPage() == page) activate(fresh);
      else webs.pause(fresh);
    });
  }

  // ---------- GamePage.Actions ----------
  @Override public void onLike(GamePage page) {
    if (page.game == null) return;
    // A signed-out tap opens sign-in and repeats the like once sign-in completes.
    if (!account.signedIn()) { openAccount(() -> onLike(page)); return; }
    Api.Game g = page.game;
    account.toggleLike(g, (ok, err) -> {
      // refreshPages runs right away and again when the request ends, so the heart follows
      // whatever account.liked reports at each moment.
      refreshPages();
      if (err != null) Toast.makeText(this, Ui.L("没点上：", "Failed: ") + err,
          Toast.LENGTH_SHORT).show();
    });
    refreshPages();                  // 先乐观刷新
  }

  @Override public void onDetail(GamePage page) {
    if (page.game == null) return;
    hideHint();
    sheet.show(page.game);
    syncRunState();   // 详情打开时暂停游戏
  }

  @Override public void onShare(GamePage page) {
    if (page.game == null) return;
    Intent i = new Intent(Intent.ACTION_SEND);
    i.setType("text/plain");
    i.putExtra(Intent.EXTRA_TEXT, page.game.title + "  " + Api.gamePage(page.game));
    startActivity(Intent.createChooser(i, Ui.L("分享游戏", "Share game")));
  }

  // 跳过：后面还有就往后翻，否则往前
  @Override public void onSkip(GamePage page) {
    // On the last game of the sequence, skipping moves back one page instead.
    if (pager.current() + 1 < games.size()) pager.go(1); else pager.go(-1);
  }

  @Override public void onRetry(GamePage page) {
    if (page.game == null) return;
    // The page's web is released and the pooled entry dropped, so startGame creates a new WebView.
    if (page.web != null) page.releaseWeb(page.web);
    webs.drop(page.game.id);
    // With playUrl cleared, firstUrl falls back to the stored or guessed address, and confirm asks
    // for the address again.
    page.game.playUrl = null;   // 重新拿地址再起一个
    startGame(page, page.game);
  }

  @Override public void onSheetClosed() { syncRunState(); }

  // ---------- AccountSheet.Listener ----------
  @Override public void onNeedSignIn(Runnable afterLogin) { openAccount(afterLogin); }

  private void openAccount(Runnable after) {
    hideHint();
    accountSheet.show(after);
    syncRunState();   // 账号页打开时暂停游戏
  }

  @Override public void onLanguage(String lang) {
    // 语言没变就不重建
    if (Api.english() == "en".equals(lang)) return;
    prefs.edit().putString("lang", lang).apply();
    Api.lang = lang;
    recreate();   // 重建 Activity，界面文字换成新语言
  }
  @Override public void onCheckUpdate() { updater.checkManual(); }

  @Override public void onAccountSheetClosed() { syncRunState(); }

  // 账号变动：刷新页面；登录状态变了就丢掉非当前的 WebView，下次按新身份重建
  @Override public void onAccountChanged() {
    refreshPages();
    // Only on a real flip. The active web is kept so the current game carries on, and every other
    // web is rebuilt later with a cloud save matching the new state.
    if (account.signedIn() != wasSignedIn) {
      wasSignedIn = account.signedIn();
      for (Api.Game g : all) {
        GameWebs.GameWeb w = webs.get(g.id);
        if (w != null && w != active) webs.drop(g.id);
      }
    }
    // 收藏页为空或已登出时重新加载收藏页
    if (tab == TAB_FAV && (games.isEmpty() || !account.signedIn())) switchTab(TAB_FAV, true);
  }

  // 刷新账号按钮和当前页前后的点赞状态
  private void refreshPages() {
    if (meBtn != null) meBtn.setText(account.shortLabel());
    if (games.isEmpty()) return;
    // Only the current page and its two neighbours are updated. Pages further away pick up liked
    // state when bound.
    for (int off = -1; off <= 1; off++) {
      GamePage p = pager.pageFor(pager.current() + off);
      if (p.game != null) p.setLiked(account.liked(p.game.id));
    }
  }

  // ---------- 顶部标签栏 ----------
  private void buildTopBar() {
    topBar = new LinearLayout(this);
    topBar.setOrientation(LinearLayout.HORIZONTAL);
    topBar.setGravity(Gravity.CENTER_VERTICAL);
    topBar.setPadding(Ui.dp(this, 6), 0, Ui.dp(this, 8), 0);
    topBar.setBackgroundColor(Ui.INK);
    String[] labels = {Ui.L("推荐", "For you"), Ui.L("热门", "Hot"), Ui.L("最新", "New"), Ui.L("收藏", "Saved")};
    // The search chip has weight 1, and so does the spacer after the tabs. paintTabs shows one or
    // the other, so the right-hand buttons stay at the edge in both modes.
    tabsBox = new LinearLayout(this);           // 搜索态整体让位给结果状态条
    tabsBox.setOrientation(LinearLayout.HORIZONTAL);
    topBar.addView(tabsBox, new LinearLayout.LayoutParams(-2, -1));
    searchChip = Ui.text(this, 15, Ui.CREAM, true);   // 搜索结果状态条，点它退出
    searchChip.setGravity(Gravity.CENTER_VERTICAL);
    searchChip.setSingleLine(true);
    searchChip.setEllipsize(TextUtils.TruncateAt.END);
    searchChip.setPadding(Ui.dp(this, 8), 0, Ui.dp(this, 8), 0);
    searchChip.setClickable(true);
    searchChip.setVisibility(View.GONE);
    searchChip.setOnClickListener(v -> exitSearch());
    topBar.addView(searchChip, new LinearLayout.LayoutParams(0, -1, 1));
    for (int i = 0; i < 4; i++) {
      TextView tv = Ui.text(this, 16, Ui.CREAM_DIM, true);
      tv.setText(labels[i]);
      tv.setGravity(Gravity.CENTER);
      tv.setPadding(Ui.dp(this, 10), 0, Ui.dp(this, 10), 0);
      tv.setClickable(true);
      final int idx = i;
      tv.setOnClickListener(v -> switchTab(idx, false));
      tabViews[i] = tv;
      tabsBox.addView(tv, new LinearLayout.LayoutParams(-2, -1));
    }
    spacer = new View(this);
    topBar.addView(spacer, new LinearLayout.LayoutParams(0, 1, 1));
    View searchBtn = Ui.searchIcon(this);
    searchBtn.setContentDescription(Ui.L("搜索", "Search"));
    searchBtn.setOnClickListener(v -> openSearch());
    topBar.addView(searchBtn,
        new LinearLayout.LayoutParams(Ui.dp(this, 40), -1));
    TextView fs = topButton("⛶");
    fs.setContentDescription(Ui.L("全屏", "Fullscreen"));
    fs.setOnClickListener(v -> onFullscreen());
    topBar.addView(fs);
    // The label comes from the account at build time. refreshPages updates it later.
    meBtn = topButton(account.shortLabel());   // 右上角账号按钮
    meBtn.setOnClickListener(v -> openAccount(null));
    topBar.addView(meBtn);
    root.addView(topBar, new FrameLayout.LayoutParams(-1, Ui.dp(this, 48)));
    // Run once the views exist, so the tab styling matches the initial tab.
    paintTabs();
  }

  private TextView topButton(String s) {
    TextView b = Ui.text(this, 14, Ui.CREAM, true);
    b.setText(s); b.setGravity(Gravity.CENTER);
    b.setMinWidth(Ui.dp(this, 40));
    b.setPadding(Ui.dp(this, 10), 0, Ui.dp(this, 10), 0);
    b.setClickable(true);
    b.setLayoutParams(new LinearLayout.LayoutParams(-2, -1));
    return b;
  }

  private void paintTabs() {
    // In search mode no entry of tabViews matches tab 4, so all four tabs are drawn dimmed.
    boolean searching = tab == TAB_SEARCH;             // 搜索态让标签组整体让位给状态条
    if (tabsBox != null) {
      tabsBox.setVisibility(searching ? View.GONE : View.VISIBLE);
      spacer.setVisibility(searching ? View.GONE : View.VISIBLE);
      searchChip.setVisibility(searching ? View.VISIBLE : View.GONE);
    }
    for (int i = 0; i < 4; i++) {
      if (tabViews[i] == null) continue;
      boolean on = i == tab;
      tabViews[i].setTextColor(on ? Ui.CREAM : Ui.CREAM_FAINT);
      tabViews[i].setTextSize(on ? 17 : 15);
    }
  }

  // 收藏标签为空时的引导屏
  private void buildEmpty() {
    emptyBox = new LinearLayout(this);
    emptyBox.setOrientation(LinearLayout.VERTICAL);
    emptyBox.setGravity(Gravity.CENTER);
    emptyBox.setBackgroundColor(Ui.INK);
    emptyBox.setVisibility(View.GONE);
    FrameLayout.LayoutParams lp =
        new FrameLayout.LayoutParams(-1, -1);
    // Added after topBar, so it sits above the pager. The margin keeps the tabs usable while it
    // shows.
    lp.topMargin = Ui.dp(this, 48);             // 为顶栏留出位置
    root.addView(emptyBox, lp);
  }

  private void showEmpty(boolean on) {
    emptyBox.setVisibility(on ? View.VISIBLE : View.GONE);
    if (!on) return;
    // The content is rebuilt on each show because its text and button depend on the current
    // sign-in state.
    emptyBox.removeAllViews();
    boolean logged = account.signedIn();
    TextView t = Ui.text(this, 16, Ui.CREAM, true);
    t.setText(logged ? Ui.L("还没有收藏的游戏", "No saved games yet")
        : Ui.L("登录后查看我的收藏", "Sign in to see your saved games"));
    t.setGravity(Gravity.CENTER);
    emptyBox.addView(t, new LinearLayout.LayoutParams(-1, -2));
    TextView sub = Ui.text(this, 13, Ui.CREAM_DIM, false);
    sub.setText(logged
        ? Ui.L("在游戏「详情」里点「☆ 收藏」，就会出现在这里", "Tap ☆ Save in a game's details to add it here")
        : Ui.L("和网站同一个账号，网站上收藏的也会出现在这里", "Same account as the website — saves sync both ways"));
    sub.setGravity(Gravity.CENTER);
    sub.setPadding(Ui.dp(this, 32), Ui.dp(this, 10), Ui.dp(this, 32), Ui.dp(this, 22));
    emptyBox.addView(sub, new LinearLayout.LayoutParams(-1, -2));
    // 未登录时去登录，登录后回到收藏页
    TextView btn = Ui.button(this, Ui.L(logged ? "去推荐逛逛" : "登录", logged ? "Browse For you" : "Sign in"),
        Ui.CLAY, Ui.CREAM);
    btn.setOnClickListener(v -> {
      // Sign-in is checked at tap time, not when the screen was built.
      if (account.signedIn()) switchTab(TAB_REC, false);
      else openAccount(() -> switchTab(TAB_FAV, true));
    });
    btn.setMinWidth(Ui.dp(this, 160));
    emptyBox.addView(btn, new LinearLayout.LayoutParams(-2, -2));
  }

  // 推荐保持总库原序；热门/最新在内存里重排
  private List<Api.Game> listFor(int t) {
    // Every tab gets a fresh copy, so sorting or clearing never touches all.
    List<Api.Game> l = new ArrayList<>(all);
    if (t == TAB_HOT) {
      // Sorted by plays descending, with likes breaking ties. Example: two games with 10 plays and
      // 5 versus 8 likes put the 8-like game first.
      Collections.sort(l, (a, b) ->
          b.plays != a.plays ? b.plays - a.plays : b.likes - a.likes);
    } else if (t == TAB_NEW) {
      Collections.sort(l, (a, b) -> Long.compare(b.createdMs, a.createdMs));
    } else if (t == TAB_SEARCH) {
      l.clear(); l.addAll(searchResults);
    } else if (t == TAB_FAV) {                    // 按收藏列表的顺序
      Map<String, Api.Game> m = new HashMap<>();
      for (Api.Game g : all) m.put(g.id, g);
      l.clear();
      // Follows the order of account.favoriteIds(). Ids not present in the current catalogue are
      // skipped.
      for (String id : account.favoriteIds()) {
        Api.Game g = m.get(id);
        if (g != null) l.add(g);
      }
    }
    return l;
  }

  // ---------- 搜索 ----------
  private SearchSheet searchSheet;

  private void openSearch() {
    if (all.isEmpty() || fullscreen) return;   // 没库可搜 / 全屏时不打开
    hideHint();
    searchSheet.show(all);
    syncRunState();   // 搜索时暂停游戏
  }

  @Override public void onSearchClosed() { syncRunState(); }

  @Override public void onSearchPick(List<Api.Game> hits, int at, String label) {
    // Updated only when coming from a normal tab, so a search made from search results still
    // returns to the original tab.
    if (tab != TAB_SEARCH) tabBeforeSearch = tab;
    searchResults.clear(); searchResults.addAll(hits);
    searchChip.setText("‹  " + label);
    // Set before switchTab, because pager.reset reads the landing position from tabPos.
    tabPos[TAB_SEARCH] = at;
    switchTab(TAB_SEARCH, true);               // 强制重载——每次要落在选中的那张
  }

  private void exitSearch() {
    if (tab == TAB_SEARCH) switchTab(tabBeforeSearch, false);
  }

  private void switchTab(int t, boolean force) {
    // switchTab is ignored before the catalogue loads and while fullscreen, so tab clicks and
    // sign-in callbacks do nothing then.
    if (all.isEmpty() || fullscreen) return;   // 库加载前或全屏时不切换
    if (t == tab && !force) return;
    hideHint();
    // The old tab's position is saved before games is cleared. An empty list keeps its previous
    // stored value.
    if (!games.isEmpty()) tabPos[tab] = pager.current();
    // The current game is paused and its save switched off, then active is cleared so the next
    // settle starts cleanly in the new list.
    if (active != null) { webs.pause(active); if (active.save != null) active.save.setActive(false); active = null; }
    tracker.pause();   // 换标签先停表
    tab = t;
    paintTabs();
    games.clear();
    games.addAll(listFor(t));
    pager.reset(tabPos[t]);
    // Shown for any tab whose list is empty, although its text is written for the saved tab.
    showEmpty(games.isEmpty());
  }

  // ---------- 已看过的游戏记住（跨会话；挑游戏时让着没见过的）----------
  private Set<String> seenIds() {
    // Copied because Android forbids changing the set that getStringSet returns. It can then be
    // edited and written back.
    return new HashSet<>(prefs.getStringSet("seen", new HashSet<>()));
  }

  private void markSeen(Api.Game g) {
    Set<String> s = seenIds();
    // Writes only when the id is new, so revisiting a game costs no preference write.
    if (s.add(g.id)) prefs.edit().putStringSet("seen", s).apply();
  }

  // ---------- 全屏 ----------
  private void onFullscreen() {
    if (fullscreen || games.isEmpty()) return;
    GamePage page = pager.currentPage();
    fullscreen = true;
    topBar.setVisibility(View.GONE);
    hideHint();
    // Locking the pager stops swipes from changing games while fullscreen. exitFullscreen unlocks
    // it.
    pager.locked = true;
    page.setFullscreen(true);
    setSystemBars(false);

    fullBar = new LinearLayout(this);
    fullBar.setOrientation(LinearLayout.HORIZONTAL);
    TextView exit = Ui.button(this, Ui.L("✕ 退出全屏", "✕ Exit"), 0x99101714, Ui.CREAM);
    exit.setTextSize(13);
    exit.setOnClickListener(v -> exitFullscreen());
    TextView turn = Ui.button(this, Ui.L("⟳ 横竖屏", "⟳ Rotate"), 0x99101714, Ui.CREAM);
    turn.setTextSize(13);
    // Toggles only between sensor landscape and portrait. Any other requested orientation switches
    // to sensor landscape.
    turn.setOnClickListener(v -> setRequestedOrientation(
        getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE));
    LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(-2, -2);
    bl.leftMargin = Ui.dp(this, 8);
    fullBar.addView(exit); fullBar.addView(turn, bl);
    fullBar.setAlpha(0.85f);
    FrameLayout.LayoutParams flp =
        new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    flp.bottomMargin = Ui.dp(this, 16);
    // Inserted below the details sheet, like the hint and tip.
    root.addView(fullBar, root.indexOfChild(sheet), flp);
    fullBar.postDelayed(() -> {
      // The null check covers a bar removed by exitFullscreen before the 3-second fade runs.
      if (fullBar != null) fullBar.animate().alpha(0.25f).setDuration(400).start();
    }, 3000);
  }

  private void exitFullscreen() {
    if (!fullscreen) return;
    fullscreen = false;
    pager.locked = false;
    pager.currentPage().setFullscreen(false);
    topBar.setVisibility(View.VISIBLE);
    setSystemBars(true);
    // Always returns to portrait, whatever orientation was chosen while fullscreen.
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    if (fullBar != null) { root.removeView(fullBar); fullBar = null; }
  }

  private void setSystemBars(boolean show) {
    Window w = getWindow();
    // API 30 and later use the insets controller. Hidden bars can then be brought back briefly
    // with a swipe.
    if (Build.VERSION.SDK_INT >= 30) {
      w.setDecorFitsSystemWindows(show);
      WindowInsetsController c = w.getInsetsController();
      if (c == null) return;
      int bars = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();
      if (show) c.show(bars);
      else { c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
             c.hide(bars); }
    } else {
      // Android 11 以下用旧的 systemUiVisibility 标志
      View v = w.getDecorView();
      if (show) v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
      else v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
          | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }
  }

  /**
   * foreground is set before syncRunState, so the game resumes only once the activity is truly in
   * front.
   */
  @Override protected void onResume() { super.onResume(); foreground = true; syncRunState(); if (updater != null) updater.onResume(); }
  /**
   * The flag is cleared before super.onPause, so the game and timer are paused as the activity
   * leaves the foreground.
   */
  @Override protected void onPause() { foreground = false; syncRunState(); super.onPause(); }

  // 返回键：依次收起账号页、搜索页、三选一、全屏、搜索结果、详情，其余走默认
  @Override public void onBackPressed() {
    // The details sheet comes after search results, so Back leaves search results before it closes
    // an open details sheet.
    if (accountSheet.isOpen()) accountSheet.close();
    else if (searchSheet.isOpen()) searchSheet.close();
    else if (choiceSheet.isOpen()) choiceSheet.close();
    else if (fullscreen) exitFullscreen();
    else if (tab == TAB_SEARCH) exitSearch();   // 退出搜索结果，回到之前的标签
    else if (sheet.isOpen()) sheet.close();
    else super.onBackPressed();
  }

  // 收尾：提交计时数据，销毁预热器和所有游戏 WebView
  @Override protected void onDestroy() {
    // Timing data is flushed before the WebViews are destroyed. The warmer may be unset, but webs
    // is always created in onCreate.
    tracker.flush();
    if (warmer != null) warmer.destroy();
    webs.destroyAll();
    super.onDestroy();
  }
}
