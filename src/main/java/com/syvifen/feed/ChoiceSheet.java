/*
 * Shows a dimmed full-screen overlay with a centered card listing candidate games, each row with
 * icon, title, note and categories. show fills the rows and fades everything in; the shuffle
 * button asks the listener for a new list and refills; the keep button fades out and calls
 * onChoiceClosed. Tapping a row hides the overlay at once and calls onChoicePicked instead,
 * without onChoiceClosed. The open flag tracks whether the overlay is up, so close does nothing
 * when it is not.
 */
package com.syvifen.feed;

import android.content.Context;
import android.graphics.Outline;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * “换个口味”弹层：居中卡片列出几款候选游戏，点任意一款即回调给调用方。
 */
final class ChoiceSheet extends FrameLayout {

  interface Listener {
    /** 点中了某款：sheet 已收起，调用方接着处理 */
    void onChoicePicked(Api.Game g);
    /** 点了换一批：返回新的候选 */
    List<Api.Game> onChoiceReroll();
    /** 关闭时回调，调用方收尾 */
    void onChoiceClosed();
  }

  /**
   * Called on every pick, reroll and close, so it must not be null.
   */
  private final Listener listener;
  private final LinearLayout card;
  private final LinearLayout rows;
  /**
   * Set by show and cleared by close or a row tap; isOpen reports it.
   */
  private boolean open;

  ChoiceSheet(Context ctx, Listener listener) {
    super(ctx);
    this.listener = listener;
    setBackgroundColor(0xB3000000);   // 遮罩
    setVisibility(GONE);
    setClickable(true);               // 吞掉透下来的触摸，防点穿到底下卡片
    card = new LinearLayout(ctx);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setClickable(true);
    int pad = Ui.dp(ctx, 20);
    card.setPadding(pad, Ui.dp(ctx, 22), pad, Ui.dp(ctx, 18));
    GradientDrawable round = new GradientDrawable();
    round.setColor(Ui.INK_2);
    round.setCornerRadius(Ui.dp(ctx, 20));
    card.setBackground(round);

    TextView title = Ui.text(ctx, 19, Ui.CREAM, true);
    title.setText(Ui.L("换个口味？挑一款接着玩", "Try something new?"));
    title.setGravity(Gravity.CENTER);
    card.addView(title, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

    TextView hint = Ui.text(ctx, 13, Ui.CREAM_DIM, false);
    hint.setText(Ui.L("从你还没玩过的游戏里随机挑了三款", "Three games you haven\u2019t played yet"));
    hint.setGravity(Gravity.CENTER);
    hint.setPadding(0, Ui.dp(ctx, 6), 0, Ui.dp(ctx, 8));
    card.addView(hint, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

    rows = new LinearLayout(ctx);
    rows.setOrientation(LinearLayout.VERTICAL);
    card.addView(rows, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

    // 底部操作：换一批 / 继续刷
    LinearLayout bottom = new LinearLayout(ctx);
    bottom.setGravity(Gravity.CENTER);
    bottom.setPadding(0, Ui.dp(ctx, 14), 0, 0);
    TextView more = Ui.button(ctx, Ui.L("换一批", "Shuffle"), 0x22F4F1E9, Ui.CREAM);
    // A null or empty reroll leaves the current rows in place, because fill returns early.
    more.setOnClickListener(v -> fill(listener.onChoiceReroll()));
    bottom.addView(more);
    TextView keep = Ui.button(ctx, Ui.L("继续刷", "Keep swiping"), 0, Ui.CREAM_DIM);
    keep.setOnClickListener(v -> close());
    LinearLayout.LayoutParams kp = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    kp.leftMargin = Ui.dp(ctx, 12);
    bottom.addView(keep, kp);
    card.addView(bottom, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

    // Width is the smaller of 420dp and the screen width minus 32dp; e.g. at density 3 on a 1080px
    // screen, 1260px against 984px gives 984px.
    LayoutParams lp = new LayoutParams(
        Math.min(Ui.dp(ctx, 420), ctx.getResources().getDisplayMetrics().widthPixels - Ui.dp(ctx, 32)),
        LayoutParams.WRAP_CONTENT);
    lp.gravity = Gravity.CENTER;
    addView(card, lp);
  }

  boolean isOpen() { return open; }

  /** 弹出；列表为空则不弹 */
  void show(List<Api.Game> pool) {
    // Nothing happens for an empty list, so open stays false and no close callback follows.
    if (pool == null || pool.isEmpty()) return;
    open = true;
    fill(pool);
    setVisibility(VISIBLE);
    setAlpha(0f);
    // The overlay fades in over 180 ms while the card grows from 92% to full size over 220 ms.
    animate().alpha(1f).setDuration(180).start();
    card.setScaleX(0.92f);
    card.setScaleY(0.92f);
    card.animate().scaleX(1f).scaleY(1f).setDuration(220).start();
  }

  void close() {
    // Calls after closing do nothing, so onChoiceClosed fires once per opening.
    if (!open) return;
    open = false;
    // The view turns GONE only when the fade ends, but the listener is told right away.
    animate().alpha(0f).setDuration(160)
        .withEndAction(() -> setVisibility(GONE)).start();
    listener.onChoiceClosed();
  }

  private void fill(List<Api.Game> pool) {
    if (pool == null || pool.isEmpty()) return;
    // Old rows are cleared only once a non-empty list has arrived.
    rows.removeAllViews();
    Context ctx = getContext();
    for (Api.Game g : pool) {
      LinearLayout row = new LinearLayout(ctx);
      row.setOrientation(LinearLayout.HORIZONTAL);
      row.setGravity(Gravity.CENTER_VERTICAL);
      int p = Ui.dp(ctx, 10);
      row.setPadding(p, p, p, p);
      row.setBackground(Ui.round(0x14F4F1E9, Ui.dp(ctx, 14)));
      row.setClickable(true);
      // Each row captures its own game; open is cleared before the listener runs, so isOpen is
      // already false inside onChoicePicked.
      row.setOnClickListener(v -> {
        // 直接收起，不走关闭回调
        open = false;
        setVisibility(GONE);
        listener.onChoicePicked(g);
      });

      ImageView icon = new ImageView(ctx);
      icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
      final float radius = Ui.dp(ctx, 14);
      // The rounded outline with clipping cuts the loaded image to 14dp corners.
      icon.setOutlineProvider(new ViewOutlineProvider() {
        @Override public void getOutline(View view, Outline outline) {
          outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
        }
      });
      icon.setClipToOutline(true);
      icon.setBackgroundColor(Ui.INK);
      String url = Api.iconUrl(g);
      // Prefers the icon, falls back to the cover thumbnail, and with neither only the dark
      // background shows.
      if (url == null && g.cover != null && !g.cover.isEmpty()) url = Api.coverUrl(g);
      if (url != null) Images.load(icon, url);
      row.addView(icon, new LinearLayout.LayoutParams(Ui.dp(ctx, 64), Ui.dp(ctx, 64)));

      LinearLayout info = new LinearLayout(ctx);
      info.setOrientation(LinearLayout.VERTICAL);
      info.setPadding(Ui.dp(ctx, 12), 0, 0, 0);
      TextView name = Ui.text(ctx, 16, Ui.CREAM, true);
      name.setText(g.title);
      name.setSingleLine(true);
      name.setEllipsize(TextUtils.TruncateAt.END);
      info.addView(name);
      if (g.note != null && !g.note.isEmpty()) {
        TextView note = Ui.text(ctx, 12, Ui.CREAM_DIM, false);
        note.setText(g.note);
        note.setMaxLines(2);
        note.setEllipsize(TextUtils.TruncateAt.END);
        note.setPadding(0, Ui.dp(ctx, 5), 0, 0);
        info.addView(note);
      }
      String cats = Ui.cats(g.categories);
      if (!cats.isEmpty()) {
        TextView c = Ui.text(ctx, 11, Ui.CLAY, false);
        c.setText(cats);
        c.setSingleLine(true);
        c.setPadding(0, Ui.dp(ctx, 5), 0, 0);
        info.addView(c);
      }
      // Zero width with weight 1 gives the text column all space left by icon and arrow, so long
      // titles ellipsize instead of pushing the arrow out.
      row.addView(info, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

      TextView go = Ui.text(ctx, 20, Ui.CREAM_DIM, false);
      go.setText("›");
      go.setPadding(Ui.dp(ctx, 8), 0, Ui.dp(ctx, 4), 0);
      row.addView(go);

      LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      // Each row, the first included, gets a 10dp gap above it.
      rp.topMargin = Ui.dp(ctx, 10);
      rows.addView(row, rp);
    }
  }
}
