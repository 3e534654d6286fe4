/*
 * A full-screen feed page that shows one game: a blurred cover with a shade, a loading overlay
 * whose bar estimates progress over time, a failure overlay with retry and skip buttons, and a
 * bottom panel with title, notes, categories and like/detail/share actions. bind fills the page
 * and resets it to the idle cover state. attachWeb moves a shared GameWeb view into this page,
 * first taking it from whichever page hosted it, and onWebState then switches between loading,
 * error and ready. A page keeps its web field and that web's host field pointing at each other
 * until releaseWeb clears both. Button taps go to Actions with the page itself.
 */
package com.syvifen.feed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * gameBox fills the page inside margins of topH and bottomH, and panel is pinned to the bottom at
 * height bottomH. Children of gameBox are stacked cover, shade, the web view once attached, then
 * loading and failBox.
 */
final class GamePage extends FrameLayout {
  /**
   * Each callback receives this page, so the receiver can read its position, game and web.
   */
  interface Actions {
    void onLike(GamePage page);

    void onDetail(GamePage page);

    void onShare(GamePage page);

    void onRetry(GamePage page);

    void onSkip(GamePage page);
  }

  /**
   * Stays -1 until bind gives the feed index.
   */
  int position = -1;
  Api.Game game;
  /**
   * Set only by attachWeb and cleared only by releaseWeb; null while no game view is hosted.
   */
  GameWebs.GameWeb web;
  /**
   * 48dp top strip and 124dp bottom band, used both for gameBox margins and for the swipe bands in
   * canSwipeAt.
   */
  final int topH;
  final int bottomH;
  private final FrameLayout gameBox;
  private final View shade;
  private final LinearLayout loading;
  private final TextView loadTitle;
  private final FrameLayout track;
  private final View fill;
  private final LinearLayout failBox;
  private final TextView failText;
  private final ImageView cover;
  private final ImageView icon;
  final LinearLayout panel;
  private final TextView title;
  private final TextView note;
  private final TextView cats;
  private final TextView likeIcon;
  private final TextView likeCount;

  /**
   * Guards the tick loop: tick stops on its next run once this is false, and showLoading does not
   * restart the bar while it is true.
   */
  private boolean loadingActive;
  private long loadStart;
  /**
   * Fraction of the bar currently drawn, from 0 to 1.
   */
  private float shown;
  // Eases the bar toward a time-based estimate, never below the page's reported progress.
  private final Runnable tick =
      new Runnable() {
        @Override
        public void run() {
          if (!loadingActive) {
            return;
          }
          float elapsed = (SystemClock.uptimeMillis() - loadStart) / 1000f;
          // The time estimate tends toward 0.92 and never reaches it, so the bar fills only in
          // finishLoading. After 2.2 s, 1 − e^−1 ≈ 0.632 and 0.632 × 0.92 ≈ 0.58.
          float progress = (float) (1f - Math.exp(-elapsed / 2.2f)) * 0.92f;
          // Maps web.progress from 0–100 onto the same 0–0.92 range; at 50 the floor is 0.46.
          float floor = web == null ? 0 : 0.92f * (web.progress / 100f);
          progress = Math.max(progress, floor);
          // Closes a quarter of the gap each frame, so going from 0 toward 0.58 the first frame
          // draws about 0.145.
          shown += (progress - shown) * 0.25f;
          fill.setScaleX(shown);
          // Reschedules about every 32 ms.
          postDelayed(this, 32);
        }
      };

  GamePage(Context context, Actions actions) {
    super(context);
    setBackgroundColor(Ui.INK);
    topH = Ui.dp(context, 48);
    bottomH = Ui.dp(context, 124);
    gameBox = new FrameLayout(context);
    gameBox.setBackgroundColor(Color.BLACK);
    LayoutParams box = new LayoutParams(-1, -1);
    box.topMargin = topH;
    box.bottomMargin = bottomH;
    addView(gameBox, box);
    cover = new ImageView(context);
    cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
    // On API 31 and later the cover is blurred by 18dp and enlarged by 8% about its centre.
    if (Build.VERSION.SDK_INT >= 31) {
      cover.setRenderEffect(
          RenderEffect.createBlurEffect(
              Ui.dp(context, 18), Ui.dp(context, 18), Shader.TileMode.CLAMP));
      cover.setScaleX(1.08f);
      cover.setScaleY(1.08f);
    }
    gameBox.addView(cover, new LayoutParams(-1, -1));
    shade = new View(context);
    shade.setBackground(
        new GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            new int[] {0xB3101714, 0x66101714, 0x8C101714, 0xE6101714}));
    gameBox.addView(shade, new LayoutParams(-1, -1));
    loading = new LinearLayout(context);
    loading.setOrientation(LinearLayout.VERTICAL);
    loading.setGravity(Gravity.CENTER);
    icon = new ImageView(context);
    icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
    float iconR = Ui.dp(context, 22);
    // Rounds the icon with a 22dp radius; setClipToOutline applies it to the image.
    icon.setOutlineProvider(
        new ViewOutlineProvider() {
          @Override
          public void getOutline(View view, Outline outline) {
            outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), iconR);
          }
        });
    icon.setClipToOutline(true);
    icon.setElevation(Ui.dp(context, 10));
    icon.setBackgroundColor(Ui.INK_2);
    loading.addView(icon, new LinearLayout.LayoutParams(Ui.dp(context, 96), Ui.dp(context, 96)));
    loadTitle = Ui.text(context, 18, Ui.CREAM, true);
    loadTitle.setGravity(Gravity.CENTER);
    loadTitle.setMaxLines(2);
    loadTitle.setEllipsize(TextUtils.TruncateAt.END);
    loadTitle.setPadding(Ui.dp(context, 32), Ui.dp(context, 18), Ui.dp(context, 32), 0);
    loading.addView(loadTitle, new LinearLayout.LayoutParams(-1, -2));
    track = new FrameLayout(context);
    track.setBackground(Ui.round(0x33F4F1E9, Ui.dp(context, 2)));
    fill = new View(context);
    fill.setBackground(Ui.round(Ui.CLAY, Ui.dp(context, 2)));
    // With pivot 0, scaleX grows the fill from the left edge, so a scale of 0.5 covers half the
    // 140dp track.
    fill.setPivotX(0);
    fill.setScaleX(0);
    track.addView(fill, new LayoutParams(-1, -1));
    LinearLayout.LayoutParams tp =
        new LinearLayout.LayoutParams(Ui.dp(context, 140), Ui.dp(context, 4));
    tp.topMargin = Ui.dp(context, 22);
    // INVISIBLE rather than GONE keeps the track's space, so the title does not move when the bar
    // appears.
    track.setVisibility(View.INVISIBLE);
    loading.addView(track, tp);
    gameBox.addView(loading, new LayoutParams(-1, -1));
    failBox = new LinearLayout(context);
    failBox.setOrientation(LinearLayout.VERTICAL);
    failBox.setGravity(Gravity.CENTER);
    failBox.setBackgroundColor(0x99101714);
    TextView failTitle = Ui.text(context, 17, Ui.CREAM, true);
    failTitle.setText(Ui.L("这款游戏暂时打不开", "This game can’t open right now"));
    failTitle.setGravity(Gravity.CENTER);
    failBox.addView(failTitle, new LinearLayout.LayoutParams(-1, -2));
    failText = Ui.text(context, 13, Ui.CREAM_DIM, false);
    failText.setGravity(Gravity.CENTER);
    failText.setPadding(
        Ui.dp(context, 32), Ui.dp(context, 8), Ui.dp(context, 32), Ui.dp(context, 20));
    failBox.addView(failText, new LinearLayout.LayoutParams(-1, -2));
    LinearLayout failButtons = new LinearLayout(context);
    failButtons.setGravity(Gravity.CENTER);
    TextView retry = Ui.button(context, Ui.L("重试", "Retry"), Ui.CLAY, Ui.CREAM);
    retry.setOnClickListener(v -> actions.onRetry(this));
    failButtons.addView(retry);
    TextView next = Ui.button(context, Ui.L("换一款", "Next game"), 0x33F4F1E9, Ui.CREAM);
    next.setOnClickListener(v -> actions.onSkip(this));
    LinearLayout.LayoutParams nb = new LinearLayout.LayoutParams(-2, -2);
    nb.leftMargin = Ui.dp(context, 12);
    failButtons.addView(next, nb);
    failBox.addView(failButtons, new LinearLayout.LayoutParams(-1, -2));
    // Added after loading, so it draws above it; hidden until showError.
    failBox.setVisibility(View.GONE);
    gameBox.addView(failBox, new LayoutParams(-1, -1));
    panel = new LinearLayout(context);
    panel.setOrientation(LinearLayout.HORIZONTAL);
    panel.setPadding(
        Ui.dp(context, 16), Ui.dp(context, 14), Ui.dp(context, 8), Ui.dp(context, 14));
    LinearLayout texts = new LinearLayout(context);
    texts.setOrientation(LinearLayout.VERTICAL);
    title = Ui.text(context, 17, Ui.CREAM, true);
    title.setSingleLine(true);
    title.setEllipsize(TextUtils.TruncateAt.END);
    texts.addView(title);
    note = Ui.text(context, 13, Ui.CREAM_DIM, false);
    note.setMaxLines(2);
    note.setEllipsize(TextUtils.TruncateAt.END);
    note.setLineSpacing(0, 1.2f);
    note.setPadding(0, Ui.dp(context, 8), 0, 0);
    texts.addView(note);
    cats = Ui.text(context, 12, Ui.CLAY, false);
    cats.setSingleLine(true);
    cats.setEllipsize(TextUtils.TruncateAt.END);
    cats.setPadding(0, Ui.dp(context, 8), 0, 0);
    texts.addView(cats);
    // Weight 1 gives the text column whatever width the three 54dp action columns leave.
    panel.addView(texts, new LinearLayout.LayoutParams(0, -2, 1));
    LinearLayout like = action(context, "♡", "0");
    // Child 0 is the symbol and child 1 the label, as built by action().
    likeIcon = (TextView) like.getChildAt(0);
    likeCount = (TextView) like.getChildAt(1);
    like.setOnClickListener(v -> actions.onLike(this));
    panel.addView(like);
    LinearLayout detail = action(context, "☰", Ui.L("详情", "Details"));
    detail.setOnClickListener(v -> actions.onDetail(this));
    panel.addView(detail);
    LinearLayout share = action(context, "↗", Ui.L("分享", "Share"));
    share.setOnClickListener(v -> actions.onShare(this));
    panel.addView(share);
    panel.setBackground(
        new GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            new int[] {Ui.INK_2, Ui.INK}));
    // Same height as bottomH, so the panel covers exactly the bottom margin of gameBox.
    LayoutParams pp = new LayoutParams(-1, bottomH);
    pp.gravity = Gravity.BOTTOM;
    addView(panel, pp);
  }

  /**
   * Fullscreen hides the panel and drops both margins so gameBox fills the page; false restores
   * the 48dp/124dp layout.
   */
  void setFullscreen(boolean fullscreen) {
    panel.setVisibility(fullscreen ? GONE : VISIBLE);
    LayoutParams lp = (LayoutParams) gameBox.getLayoutParams();
    lp.topMargin = fullscreen ? 0 : topH;
    lp.bottomMargin = fullscreen ? 0 : bottomH;
    gameBox.setLayoutParams(lp);
  }

  /**
   * Builds a 54dp-wide column with a 44×34dp symbol over a label; callers reach the two TextViews
   * by child index.
   */
  private LinearLayout action(Context context, String symbol, String label) {
    LinearLayout action = new LinearLayout(context);
    action.setOrientation(LinearLayout.VERTICAL);
    action.setGravity(Gravity.CENTER_HORIZONTAL);
    action.setClickable(true);
    action.setPadding(0, Ui.dp(context, 2), 0, 0);
    TextView icon = Ui.text(context, 24, Ui.CREAM, false);
    icon.setText(symbol);
    icon.setGravity(Gravity.CENTER);
    action.addView(icon, new LinearLayout.LayoutParams(Ui.dp(context, 44), Ui.dp(context, 34)));
    TextView count = Ui.text(context, 11, Ui.CREAM_DIM, false);
    count.setText(label);
    count.setGravity(Gravity.CENTER);
    action.addView(count, new LinearLayout.LayoutParams(-2, -2));
    action.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(context, 54), -2));
    return action;
  }

  /**
   * The icon falls back from the icon URL to the cover URL, and otherwise is cleared. showCover at
   * the end drops any loading or error overlay left from the page's previous game; web is not
   * touched.
   */
  void bind(Api.Game item, int index, boolean liked) {
    game = item;
    position = index;
    title.setText(item.title);
    note.setText(item.note);
    // An empty or null note takes no space.
    note.setVisibility(item.note == null || item.note.isEmpty() ? GONE : VISIBLE);
    cats.setText(Ui.cats(item.categories));
    setLiked(liked);
    if (item.cover != null && !item.cover.isEmpty()) {
      Images.load(cover, Api.coverUrl(item));
    } else {
      cover.setImageDrawable(null);
    }
    loadTitle.setText(item.title);
    String iconUrl = Api.iconUrl(item);
    if (iconUrl != null) {
      Images.load(icon, iconUrl);
    } else if (item.cover != null && !item.cover.isEmpty()) {
      Images.load(icon, Api.coverUrl(item));
    } else {
      icon.setImageDrawable(null);
    }
    showCover();
  }

  void setLiked(boolean liked) {
    likeIcon.setText(liked ? "♥" : "♡");
    likeIcon.setTextColor(liked ? Ui.CLAY : Ui.CREAM);
    // The count comes from game.likes, or 0 before bind; liked changes only the symbol and its
    // colour.
    likeCount.setText(Ui.count(game == null ? 0 : game.likes));
  }

  /**
   * Overlays are reshown on every call, but the timer and bar reset only when loading was not
   * already active, so repeated loading states keep the bar moving.
   */
  void showLoading() {
    showOverlays();
    if (loadingActive) {
      return;
    }
    loadingActive = true;
    loadStart = SystemClock.uptimeMillis();
    shown = 0;
    fill.animate().cancel();
    fill.setScaleX(0);
    track.setVisibility(VISIBLE);
    // Clearing before posting leaves at most one tick queued.
    removeCallbacks(tick);
    post(tick);
  }

  /**
   * If nothing was loading, the overlays are hidden at once. Otherwise the bar runs to full in 160
   * ms, then loading and shade fade out after 140 ms over 220 ms. Their end actions restore alpha
   * 1 so the next show starts opaque.
   */
  private void finishLoading() {
    boolean wasLoading = loadingActive;
    loadingActive = false;
    removeCallbacks(tick);
    if (!wasLoading) {
      loading.setVisibility(GONE);
      shade.setVisibility(GONE);
      return;
    }
    fill.animate().scaleX(1).setDuration(160).start();
    loading
        .animate()
        .alpha(0)
        .setStartDelay(140)
        .setDuration(220)
        .withEndAction(
            () -> {
              loading.setVisibility(GONE);
              loading.setAlpha(1);
              track.setVisibility(INVISIBLE);
            })
        .start();
    shade
        .animate()
        .alpha(0)
        .setStartDelay(140)
        .setDuration(220)
        .withEndAction(
            () -> {
              shade.setVisibility(GONE);
              shade.setAlpha(1);
            })
        .start();
  }

  /**
   * Stops the bar, swaps the loading overlay for failBox and hides the game view; a null error
   * shows empty text.
   */
  void showError(String error) {
    loadingActive = false;
    removeCallbacks(tick);
    loading.setVisibility(GONE);
    failText.setText(error == null ? "" : error);
    failBox.setVisibility(VISIBLE);
    shade.setVisibility(VISIBLE);
    if (web != null) {
      web.view.setVisibility(INVISIBLE);
    }
  }

  /**
   * This leaves the icon and title showing but no bar.
   */
  private void showCover() {
    loadingActive = false;
    removeCallbacks(tick);
    showOverlays();
    track.setVisibility(INVISIBLE);
  }

  /**
   * Shows the loading overlay and shade opaque and hides failBox. Cancelling the fades before
   * resetting alpha keeps an earlier finishLoading from hiding these overlays later.
   */
  private void showOverlays() {
    loading.animate().cancel();
    shade.animate().cancel();
    loading.setAlpha(1);
    shade.setAlpha(1);
    loading.setVisibility(VISIBLE);
    failBox.setVisibility(GONE);
    shade.setVisibility(VISIBLE);
  }

  /**
   * Reattaching the same web only reapplies its state. Otherwise this page gives up its current
   * web, which resets it to the cover.
   */
  void attachWeb(GameWebs.GameWeb next) {
    if (web == next) {
      onWebState(next);
      return;
    }
    releaseWeb(web);
    // The previous host page resets to its own cover and forgets the view.
    if (next.host != null) {
      next.host.releaseWeb(next);
    }
    // Detaches the view from any parent that is not reached through a host.
    ViewGroup parent = (ViewGroup) next.view.getParent();
    if (parent != null) {
      parent.removeView(next.view);
    }
    web = next;
    next.host = this;
    // Above the cover and shade, below the loading and failure overlays.
    gameBox.addView(next.view, 2, new LayoutParams(-1, -1));
    onWebState(next);
  }

  /**
   * Ignores null or a web this page does not hold, so a call for another page's web cannot remove
   * anything here.
   */
  void releaseWeb(GameWebs.GameWeb old) {
    if (old == null || web != old) {
      return;
    }
    gameBox.removeView(old.view);
    old.host = null;
    web = null;
    showCover();
  }

  /**
   * Updates from a web other than the current one are dropped. A provisional error is shown as
   * loading with the view hidden, a final error shows the failure overlay, and no error with ready
   * reveals the view.
   */
  void onWebState(GameWebs.GameWeb state) {
    if (state != web) {
      return;
    }
    if (state.error != null && state.provisional) {
      state.view.setVisibility(INVISIBLE);
      showLoading();
    } else if (state.error != null) {
      showError(state.error);
    } else {
      failBox.setVisibility(GONE);
      if (state.ready) {
        // Fades in only when the view was hidden, so repeated ready updates do not flash it.
        if (state.view.getVisibility() != VISIBLE) {
          state.view.setAlpha(0);
          state.view.setVisibility(VISIBLE);
          state.view.animate().alpha(1).setDuration(220).start();
        }
        finishLoading();
      } else {
        state.view.setVisibility(INVISIBLE);
        showLoading();
      }
    }
  }

  void onWebProgress(GameWebs.GameWeb state) {
  }

  /**
   * Swipes pass everywhere until the game is ready with no error; after that, only in the top
   * strip or bottom band. With topH 48, bottomH 124 and a height of 800, y must be below 48 or
   * above 676.
   */
  boolean canSwipeAt(float y) {
    if (web == null || !web.ready || web.error != null) {
      return true;
    }
    return y < topH || y > getHeight() - bottomH;
  }

}
