/*
 * Shared helpers for the screens: a fixed colour palette and category key list, dp conversion,
 * factories for styled TextViews, rounded buttons and a canvas-drawn search icon, and text
 * formatters for categories, relative times and counts. Each user-visible string goes through L or
 * catName, which choose English or Chinese from Api.english() on every call, so results follow the
 * language setting at the moment they are built.
 */
package com.syvifen.feed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** View, text and formatting helpers shared by the screens. */
final class Ui {
  /**
   * Colours are packed ARGB ints; INK and CREAM are opaque, while CREAM_DIM and CREAM_FAINT reuse
   * CREAM's RGB with lower alpha for secondary and faint text.
   */
  static final int INK = 0xFF101714;
  static final int INK_2 = 0xFF1B2420;
  static final int CLAY = 0xFFD65D35;
  static final int CREAM = 0xFFF4F1E9;
  static final int CREAM_DIM = 0xB3F4F1E9;
  static final int CREAM_FAINT = 0x66F4F1E9;

  /**
   * Category keys in display order; each has a label in catName, and any other key is shown as-is.
   */
  static final String[] CATEGORIES = {
    "arcade", "runner", "ioarena", "physics", "sports", "board", "puzzle", "card", "strategy", "cozy", "word", "rhythm", "mashup"
  };

  /**
   * Converts density-independent pixels to whole pixels using the device density, rounding to
   * nearest; for example 20 dp at density 2.75 gives 55 px.
   */
  static int dp(Context context, float value) {
    return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics()));
  }

  /**
   * Font padding is turned off so the text box hugs the glyphs and padding set by callers is the
   * only spacing.
   */
  static TextView text(Context context, float sp, int color, boolean bold) {
    TextView view = new TextView(context);
    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    view.setTextColor(color);
    view.setIncludeFontPadding(false);
    if (bold) {
      view.setTypeface(Typeface.DEFAULT_BOLD);
    }
    return view;
  }

  static TextView button(Context context, String label, int fill, int color) {
    TextView view = text(context, 15, color, true);
    view.setText(label);
    view.setGravity(android.view.Gravity.CENTER);
    int horizontal = dp(context, 20);
    int vertical = dp(context, 11);
    view.setPadding(horizontal, vertical, horizontal, vertical);
    // A corner radius of 22 dp against 11 dp vertical padding around 15 sp text gives the button
    // rounded, pill-like ends.
    view.setBackground(round(fill, dp(context, 22)));
    view.setClickable(true);
    return view;
  }

  static GradientDrawable round(int fill, float radius) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(fill);
    drawable.setCornerRadius(radius);
    return drawable;
  }

  /** A magnifier glyph drawn directly on canvas to avoid font and emoji differences. */
  static View searchIcon(Context context) {
    // Density is read once here so the drawing sizes below scale with the screen.
    final float density = context.getResources().getDisplayMetrics().density;
    View icon = new View(context) {
      private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      @Override protected void onDraw(Canvas canvas) {
        // Paint state is reset on every draw, so the shared Paint keeps no state between frames.
        paint.setColor(CREAM);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.2f * density);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // The circle centre is shifted 1.5 dp up and left so the lens and its handle, which
        // extends down-right, sit roughly centred in the view.
        float cx = getWidth() / 2f - 1.5f * density, cy = getHeight() / 2f - 1.5f * density, r = 6.5f * density;
        canvas.drawCircle(cx, cy, r, paint);
        // 0.72 of the radius on both axes places the handle start close to the circle edge at 45
        // degrees, since r / sqrt(2) is about 0.707 r.
        float s = r * 0.72f;
        canvas.drawLine(cx + s, cy + s, cx + s + 5 * density, cy + s + 5 * density, paint);
      }
    };
    icon.setClickable(true);
    return icon;
  }

  /**
   * Picks the English or Chinese string each time it is called, so strings built earlier do not
   * change when the language is switched.
   */
  static String L(String zh, String en) { return Api.english() ? en : zh; }

  static String catName(String key) { return catName(key, Api.english()); }

  /**
   * Unknown keys fall through to the key itself, so new categories still show something readable.
   */
  static String catName(String key, boolean english) {
    switch (key) {
      case "arcade": return english ? "Arcade" : "街机经典";
      case "runner": return english ? "Endless Runner" : "跑酷反应";
      case "ioarena": return english ? ".io Battle" : "io对战";
      case "physics": return english ? "Physics" : "物理玩法";
      case "sports": return english ? "Sports & Casual" : "运动休闲";
      case "board": return english ? "Board Games" : "棋盘对战";
      case "puzzle": return english ? "Puzzle" : "解谜益智";
      case "card": return english ? "Cards & Tabletop" : "卡牌桌游";
      case "strategy": return english ? "Strategy & Sim" : "策略经营";
      case "cozy": return english ? "Cozy" : "休闲治愈";
      case "word": return english ? "Word & Quiz" : "文字词汇";
      case "rhythm": return english ? "Rhythm" : "音乐节奏";
      case "mashup": return english ? "Mashup" : "缝合爆改";
      default: return key;
    }
  }

  /**
   * Builds a tag line such as "#Arcade  #Puzzle" in English; null or empty entries are skipped
   * without leaving a double separator.
   */
  static String cats(String[] values) {
    StringBuilder out = new StringBuilder();
    for (String value : values) {
      if (value == null || value.isEmpty()) continue;
      if (out.length() > 0) out.append("  ");
      out.append('#').append(catName(value));
    }
    return out.toString();
  }

  /** Parses UTC "yyyy-MM-dd HH:mm:ss" (or ISO with 'T') timestamps with an explicit UTC zone. */
  static String when(String value) {
    try {
      SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
      format.setTimeZone(TimeZone.getTimeZone("UTC"));
      // Only the first 19 characters are parsed, which drops fractions and zone suffixes; a
      // shorter or null value throws and is caught below, giving "earlier".
      long timestamp = format.parse(value.replace('T', ' ').substring(0, 19)).getTime();
      // A timestamp in the future gives negative minutes and so reads "just now".
      long minutes = (System.currentTimeMillis() - timestamp) / 60000;
      if (minutes < 1) return L("刚刚", "just now");
      if (minutes < 60) return L(minutes + " 分钟前", minutes + " min ago");
      // For example 135 minutes gives 2 hours by integer division.
      if (minutes < 1440) return L((minutes / 60) + " 小时前", (minutes / 60) + " h ago");
      // From one day on, an absolute date is shown; this formatter has no zone set, so it uses the
      // device's time zone rather than UTC.
      return new SimpleDateFormat("MM-dd HH:mm", Locale.US).format(new Date(timestamp));
    } catch (Exception ignored) {
      return L("之前", "earlier");
    }
  }

  /**
   * English abbreviates from 1000 as thousands (1500 becomes "1.5k"), Chinese only from 10000 as 万
   * (12345 becomes "1.2万"); rounding can show 9999 as "10.0k".
   */
  static String count(int value) {
    if (value >= 10000) return String.format(Locale.US, Api.english() ? "%.1fk" : "%.1f万", value / (Api.english() ? 1000f : 10000f));
    if (value >= 1000 && Api.english()) return String.format(Locale.US, "%.1fk", value / 1000f);
    return String.valueOf(value);
  }

  private Ui() {}
}
