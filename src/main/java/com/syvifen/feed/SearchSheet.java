/*
 * Provides a full-screen search overlay over a game list that the caller hands in on each show().
 * Typing is debounced into render(), which shows either a home view (recent searches plus category
 * chips with counts) or scored matches from search(), capped at MAX_ROWS rows. Recent queries are
 * stored as a JSON array string under the "searchHistory" preference, most recent first. Picking a
 * row or category hides the sheet at once and passes a game queue, start index and label to the
 * Listener. Backing out through close() fades the sheet and reports onSearchClosed instead.
 */
package com.syvifen.feed;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Outline;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;

final class SearchSheet extends FrameLayout {
    /**
     * Callbacks to the host: a pick hands over the queue to play from, and closing without a pick
     * calls onSearchClosed.
     */
    interface Listener {
        void onSearchPick(List<Api.Game> queue, int start, String label);

        void onSearchClosed();
    }

    /**
     * Cap on stored recent queries; remember() trims the list to this length after adding a new
     * entry at the front.
     */
    private static final int MAX_HISTORY = 8;
    /**
     * Cap on result rows built in one render; the full match list is still passed on when a row is
     * picked.
     */
    private static final int MAX_ROWS = 60;

    private final Listener listener;
    private final SharedPreferences prefs;
    private final EditText input;
    private final ScrollView scroll;
    private final LinearLayout content;
    private final TextView clear;
    /**
     * Game list from the latest show() call, which every search and category count reads.
     */
    private List<Api.Game> all = new ArrayList<>();
    /**
     * True between show() and either close() or a pick; showKeyboard() checks it so a delayed
     * keyboard request does nothing once the sheet is gone.
     */
    private boolean open;
    /**
     * Kept as one Runnable instance so removeCallbacks(render) can cancel a pending debounced
     * render.
     */
    private final Runnable render = this::render;

    SearchSheet(Context context, SharedPreferences prefs, Listener listener) {
        super(context);
        this.listener = listener;
        this.prefs = prefs;
        setBackgroundColor(Ui.INK);
        setClickable(true);
        setVisibility(GONE);

        LinearLayout col = new LinearLayout(context);
        col.setOrientation(LinearLayout.VERTICAL);
        addView(col, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        LinearLayout top = new LinearLayout(context);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(Ui.dp(context, 4), Ui.dp(context, 6), Ui.dp(context, 12), Ui.dp(context, 6));
        TextView back = Ui.text(context, 22, Ui.CREAM, false);
        back.setText("‹");
        back.setGravity(Gravity.CENTER);
        back.setContentDescription(Ui.L("返回", "Back"));
        back.setClickable(true);
        back.setOnClickListener(v -> close());
        top.addView(back, new LinearLayout.LayoutParams(Ui.dp(context, 44), Ui.dp(context, 44)));
        FrameLayout box = new FrameLayout(context);
        box.setBackground(Ui.round(0x1AF4F1E9, Ui.dp(context, 20)));
        input = new EditText(context);
        input.setHint(Ui.L("搜索游戏名、玩法、分类", "Search games, genres…"));
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setTextColor(Ui.CREAM);
        input.setHintTextColor(Ui.CREAM_FAINT);
        input.setTextSize(15);
        input.setBackground(null);
        input.setPadding(Ui.dp(context, 16), Ui.dp(context, 8), Ui.dp(context, 40), Ui.dp(context, 8));
        box.addView(input, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, Ui.dp(context, 40)));
        clear = Ui.text(context, 16, Ui.CREAM_DIM, false);
        clear.setText("✕");
        clear.setGravity(Gravity.CENTER);
        clear.setClickable(true);
        clear.setVisibility(GONE);
        clear.setOnClickListener(v -> { input.setText(""); showKeyboard(); });
        FrameLayout.LayoutParams cl = new FrameLayout.LayoutParams(Ui.dp(context, 40), Ui.dp(context, 40));
        cl.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        box.addView(clear, cl);
        top.addView(box, new LinearLayout.LayoutParams(0, Ui.dp(context, 40), 1));
        col.addView(top);

        scroll = new ScrollView(context);
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(Ui.dp(context, 16), Ui.dp(context, 4),
                Ui.dp(context, 16), Ui.dp(context, 24));
        scroll.addView(content);
        col.addView(scroll, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        // Each edit cancels the pending render and posts a new one, so typing "abc" quickly gives
        // a single render after the last key.
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                clear.setVisibility(s.length() > 0 ? VISIBLE : GONE);
                removeCallbacks(render);
                postDelayed(render, 120);   // 输入停 120ms 再搜
            }
        });
        // Pressing search or Enter only saves the query and drops the keyboard; results are
        // already shown by the debounced render.
        input.setOnEditorActionListener((v, action, event) -> {
            if (action == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                remember(query());
                hideKeyboard();
                return true;
            }
            return false;
        });
        // Returns false so the ScrollView still scrolls; touching the results just dismisses the
        // keyboard first.
        scroll.setOnTouchListener((v, ev) -> {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) hideKeyboard();
            return false;
        });
    }

    boolean isOpen() { return open; }

    /**
     * Renders right away instead of posting, so the content is already in place while the 160 ms
     * fade-in runs. The keyboard request is delayed 120 ms and skipped if the sheet has closed by
     * then.
     */
    void show(List<Api.Game> games) {
        all = games;
        open = true;
        setVisibility(VISIBLE);
        setAlpha(0f);
        animate().alpha(1f).setDuration(160).start();
        render.run();
        input.requestFocus();
        input.selectAll();
        postDelayed(this::showKeyboard, 120);
    }

    /**
     * The open guard keeps a second back tap during the fade-out from calling onSearchClosed
     * twice.
     */
    void close() {
        if (!open) return;
        open = false;
        hideKeyboard();
        // Visibility changes to GONE only when the fade ends, so the sheet stays in the layout for
        // 140 ms.
        animate().alpha(0f).setDuration(140).withEndAction(() -> setVisibility(GONE)).start();
        listener.onSearchClosed();
    }

    private String query() { return input.getText().toString().trim(); }

    /**
     * Rebuilds the content from scratch and scrolls to the top. An empty or all-space query goes
     * to the home view, a query with no matches shows one message, and anything else shows a count
     * header followed by the rows.
     */
    private void render() {
        content.removeAllViews();
        scroll.scrollTo(0, 0);
        String query = query();
        if (query.isEmpty()) {
            renderHome();
            return;
        }
        List<Api.Game> matched = search(all, query);
        if (matched.isEmpty()) {
            TextView empty = Ui.text(getContext(), 14, Ui.CREAM_DIM, false);
            empty.setText(Ui.L("没有找到「" + query + "」相关的游戏，换个词试试",
                    "No games match “" + query + "”"));
            empty.setPadding(0, Ui.dp(getContext(), 24), 0, 0);
            content.addView(empty);
            return;
        }
        section(Ui.L("找到 " + matched.size() + " 款", matched.size() + " games"));
        addRows(matched, query);
    }

    /**
     * The recent-search header has its own local clear control, separate from the clear field in
     * the input box. It deletes the stored key and re-renders, so the home view comes back without
     * the recent section.
     */
    private void renderHome() {
        Context context = getContext();
        List<String> history = history();
        if (!history.isEmpty()) {
            LinearLayout row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.addView(sectionTitle(Ui.L("最近搜索", "Recent")), new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            TextView clear = Ui.text(context, 12, Ui.CREAM_FAINT, false);
            clear.setText(Ui.L("清空", "Clear"));
            clear.setPadding(Ui.dp(context, 12), Ui.dp(context, 16), 0, Ui.dp(context, 8));
            clear.setOnClickListener(v -> { prefs.edit().remove("searchHistory").apply(); render(); });
            row.addView(clear);
            content.addView(row);
            List<View> chips = new ArrayList<>();
            for (String item : history) {
                TextView chip = chip(item);
                // Setting the text fires the watcher, which schedules a render for this query;
                // remember then moves the item to the front of the history.
                chip.setOnClickListener(v -> {
                    input.setText(item);
                    input.setSelection(item.length());
                    remember(item);
                    hideKeyboard();
                });
                chips.add(chip);
            }
            flow(chips);
        }
        section(Ui.L("分类", "Categories"));
        List<View> cats = new ArrayList<>();
        // Counts each game at most once per category because of the break, and hides any category
        // with no games in the current list.
        for (String c : Ui.CATEGORIES) {
            int count = 0;
            for (Api.Game g : all) {
                for (String gc : g.categories) {
                    if (c.equals(gc)) { count++; break; }
                }
            }
            if (count == 0) continue;
            TextView chip = chip(Ui.catName(c) + "  " + count);
            chip.setOnClickListener(v -> pickCategory(c));
            cats.add(chip);
        }
        flow(cats);
    }

    /** 点分类：按该分类把全库筛出来（按热度排），当作列表顶起来玩。 */
    private void pickCategory(String category) {
        // Collects the games tagged with this category and orders them by plays, highest first. If
        // nothing matches, the sheet stays open. Otherwise it is hidden without a fade and without
        // onSearchClosed, and the queue starts at index 0.
        List<Api.Game> queue = new ArrayList<>();
        for (Api.Game g : all) {
            for (String gc : g.categories) {
                if (category.equals(gc)) { queue.add(g); break; }
            }
        }
        Collections.sort(queue, (a, b) -> b.plays - a.plays);
        if (queue.isEmpty()) return;
        hideKeyboard();
        open = false;
        setVisibility(GONE);
        listener.onSearchPick(queue, 0, "#" + Ui.catName(category));
    }

    private void addRows(List<Api.Game> games, String query) {
        Context context = getContext();
        int limit = Math.min(games.size(), MAX_ROWS);
        for (int index = 0; index < limit; index++) {
            Api.Game game = games.get(index);
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, Ui.dp(context, 10), 0, Ui.dp(context, 10));
            row.setClickable(true);
            final int pick = index;
            // Passes the whole match list with this row's index, so the queue can go on past the
            // MAX_ROWS rows that are shown. The query is saved to history only when a row is
            // picked.
            row.setOnClickListener(v -> {
                remember(query);
                hideKeyboard();
                open = false;
                setVisibility(GONE);
                listener.onSearchPick(games, pick, Ui.L("搜索：", "Search: ") + query);
            });
            ImageView icon = new ImageView(context);
            icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
            final float corner = Ui.dp(context, 12);
            // Clips the icon to a rounded rectangle of 12 dp radius at whatever size the view is
            // laid out.
            icon.setOutlineProvider(new ViewOutlineProvider() {
                @Override public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), corner);
                }
            });
            icon.setClipToOutline(true);
            icon.setBackgroundColor(Ui.INK_2);
            String url = Api.iconUrl(game);
            // Falls back to the cover image when there is no icon URL and the cover field is
            // non-empty; with neither, the plain background stays.
            if (url == null && game.cover != null && !game.cover.isEmpty()) url = Api.coverUrl(game);
            if (url != null) Images.load(icon, url);
            row.addView(icon, new LinearLayout.LayoutParams(Ui.dp(context, 56), Ui.dp(context, 56)));
            LinearLayout col = new LinearLayout(context);
            col.setOrientation(LinearLayout.VERTICAL);
            col.setPadding(Ui.dp(context, 12), 0, 0, 0);
            TextView title = Ui.text(context, 15, Ui.CREAM, true);
            title.setText(game.title);
            title.setSingleLine(true);
            title.setEllipsize(TextUtils.TruncateAt.END);
            col.addView(title);
            if (game.note != null && !game.note.isEmpty()) {
                TextView note = Ui.text(context, 12, Ui.CREAM_DIM, false);
                note.setText(game.note);
                note.setSingleLine(true);
                note.setEllipsize(TextUtils.TruncateAt.END);
                note.setPadding(0, Ui.dp(context, 5), 0, 0);
                col.addView(note);
            }
            TextView meta = Ui.text(context, 11, Ui.CLAY, false);
            String label = Ui.cats(game.categories);
            // Builds the meta line as the category label, three spaces, then the play count. If
            // the label is empty, only the play count is shown.
            meta.setText((label.isEmpty() ? "" : label + "   ") + "▶ " + Ui.count(game.plays));
            meta.setSingleLine(true);
            meta.setEllipsize(TextUtils.TruncateAt.END);
            meta.setPadding(0, Ui.dp(context, 5), 0, 0);
            col.addView(meta);
            row.addView(col, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            content.addView(row);
        }
        if (games.size() > limit) {
            TextView more = Ui.text(context, 12, Ui.CREAM_FAINT, false);
            more.setText(Ui.L("只显示前 " + limit + " 款，换个更具体的词试试",
                    "Showing the first " + limit));
            more.setPadding(0, Ui.dp(context, 12), 0, 0);
            content.addView(more);
        }
    }

    // ---- 搜索 ----

    /** 打分搜索（多词 + 排序）：拆空格；每个词按 标题(高权重) > 小字(中) > 描述(低) 分出词分，任一词全不命中则该游戏剔除；总分 = 各词分之和，精确匹配（标题以该词开头）再加分。按分数降序（同分时按热门降序）。 */
    static List<Api.Game> search(List<Api.Game> all, String query) {
        // Lowercases with Locale.ROOT so the result does not depend on the device language. A
        // query of only spaces leaves only empty words, which are skipped, so every game matches
        // with score 0 and the list is ordered by plays.
        String[] words = query.toLowerCase(Locale.ROOT).trim().split("\\s+");
        final List<Api.Game> out = new ArrayList<>();
        final Map<Api.Game, Integer> score = new HashMap<>();
        for (Api.Game g : all) {
            int total = 0;
            boolean ok = true;
            for (String w : words) {
                if (w.isEmpty()) continue;
                int ws = 0;
                // Each word takes the first field that contains it, so a title hit never adds the
                // note or description score as well. Example: "space war" against a title starting
                // "space war" gives 150 for "space" and 100 for "war", 250 in total.
                if (g.findTitle != null && g.findTitle.contains(w)) {
                    ws = g.findTitle.startsWith(w) ? 150 : 100;
                } else if (g.findNote != null && g.findNote.contains(w)) {
                    ws = 20;
                } else if (g.findDesc != null && g.findDesc.contains(w)) {
                    ws = 5;
                }
                // Any word found in none of the three fields drops the game, so all words must
                // match.
                if (ws == 0) { ok = false; break; }
                total += ws;
            }
            if (ok) { out.add(g); score.put(g, total); }
        }
        // Scores are looked up in the map, which holds an entry for every game in out.
        Collections.sort(out, (a, b) -> {
            int sd = score.get(b) - score.get(a);
            return sd != 0 ? sd : (b.plays - a.plays);
        });
        return out;
    }

    // ---- 历史 ----

    private List<String> history() {
        // Reads the stored JSON array, defaulting to empty. A malformed value keeps whatever
        // entries were read before the failure, possibly none.
        List<String> out = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(prefs.getString("searchHistory", "[]"));
            for (int i = 0; i < array.length(); i++) out.add(array.getString(i));
        } catch (Exception ignored) {
        }
        return out;
    }

    /**
     * Blank queries are never stored. The entry is moved to the front and duplicates are removed.
     * Example: [a,b,c,d,e,f,g,h] plus "c" becomes [c,a,b,d,e,f,g,h], and adding "z" after that
     * drops h.
     */
    private void remember(String raw) {
        if (raw == null || raw.trim().isEmpty()) return;
        List<String> list = history();
        list.remove(raw);
        list.add(0, raw);
        while (list.size() > MAX_HISTORY) list.remove(list.size() - 1);
        prefs.edit().putString("searchHistory", new JSONArray(list).toString()).apply();
    }

    // ---- UI 工具 ----

    private void section(String text) {
        content.addView(sectionTitle(text));
    }

    private TextView sectionTitle(String text) {
        TextView t = Ui.text(getContext(), 13, Ui.CREAM_DIM, true);
        t.setText(text);
        t.setPadding(0, Ui.dp(getContext(), 16), 0, Ui.dp(getContext(), 8));
        return t;
    }

    private TextView chip(String text) {
        Context context = getContext();
        TextView chip = Ui.text(context, 13, Ui.CREAM, false);
        chip.setText(text);
        chip.setSingleLine(true);
        chip.setPadding(Ui.dp(context, 14), Ui.dp(context, 8), Ui.dp(context, 14), Ui.dp(context, 8));
        chip.setBackground(Ui.round(0x1AF4F1E9, Ui.dp(context, 16)));
        chip.setClickable(true);
        return chip;
    }

    /**
     * Packs chips left to right into horizontal rows, starting a new row when the next chip would
     * go past the usable width. A chip wider than the width still gets a row of its own.
     */
    private void flow(List<View> views) {
        Context context = getContext();
        // Usable width is the screen width minus the 16 dp left and right padding of the content
        // view.
        int width = getResources().getDisplayMetrics().widthPixels - Ui.dp(context, 32);
        int gap = Ui.dp(context, 8);
        int rowWidth = 0;
        LinearLayout row = null;
        for (View view : views) {
            // Chips are measured before they are attached, since their real size is not known
            // until then.
            view.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            int viewWidth = view.getMeasuredWidth();
            // Example with a width of 300 px, an 8 px gap and 120 px chips: the first two chips
            // share a row (120 + 8 + 120 = 248), and the third would reach 376, so it starts a new
            // row.
            if (row == null || rowWidth + (rowWidth > 0 ? gap : 0) + viewWidth > width) {
                row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                rowParams.bottomMargin = gap;
                content.addView(row, rowParams);
                rowWidth = 0;
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            if (rowWidth > 0) params.leftMargin = gap;
            row.addView(view, params);
            rowWidth += viewWidth + (rowWidth > 0 ? gap : 0);
        }
    }

    /**
     * Does nothing when the sheet has closed, which is what makes the delayed call from show()
     * harmless.
     */
    private void showKeyboard() {
        if (!open) return;
        input.requestFocus();
        InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) manager.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Clearing focus as well keeps the keyboard from coming back when the user touches the list.
     */
    private void hideKeyboard() {
        InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) manager.hideSoftInputFromWindow(input.getWindowToken(), 0);
        input.clearFocus();
    }
}
