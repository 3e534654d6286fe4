/*
 * Builds a full-screen dimmed overlay whose bottom card shows one game's details: title,
 * categories, plays and likes, note and description, a save toggle, the approved comments and a
 * field to post one. show() renders the card for the given game and animates it in; close() hides
 * it and notifies the Listener. Saving and posting need an account: signed out, they hand a retry
 * to the Listener, which opens sign-in and runs it afterwards.
 */
package com.syvifen.feed;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

// Native details panel — a dark overlay with a card that slides up from the bottom.
final class DetailSheet extends FrameLayout {

    /** Host callbacks; onSheetClosed fires from every effective close(). */
    interface Listener {
        void onSheetClosed();
        void onNeedSignIn(Runnable afterLogin);
    }

    private final Account account;
    private final Listener listener;
    private final LinearLayout card;   // full-width bottom card
    private final LinearLayout body;   // scrolling content, rebuilt by render()
    private Api.Game game;
    private boolean open;
    private TextView save, msg;
    private EditText input;
    private LinearLayout list;         // comment rows

    /**
     * Starts GONE and becomes VISIBLE only in show(); the overlay covers its whole parent, and the
     * card is pinned to its bottom edge.
     */
    DetailSheet(Context c, Account a, Listener l) {
        super(c);
        account = a;
        listener = l;
        setBackgroundColor(0xB3000000);
        setVisibility(GONE);
        // Scrim swallows clicks; tapping it outside the card closes.
        setClickable(true);
        // Being clickable makes the overlay consume every touch, so nothing behind it reacts while
        // the sheet is up.
        setOnClickListener(v -> close());
        card = new LinearLayout(c);
        card.setOrientation(LinearLayout.VERTICAL);
        // Making the card clickable lets it consume taps on its own area, so they never reach the
        // overlay's close listener; only taps on the dimmed area outside the card close the sheet.
        card.setClickable(true);
        int pad = Ui.dp(c, 22);
        card.setPadding(pad, Ui.dp(c, 12), pad, Ui.dp(c, 18));
        float r = Ui.dp(c, 18);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Ui.INK_2);
        // Radii go top-left, top-right, bottom-right, bottom-left as x/y pairs, so only the two
        // top corners are rounded and the edge lying on the screen bottom stays square.
        bg.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
        card.setBackground(bg);
        TextView x = Ui.text(c, 18, Ui.CREAM_DIM, false);
        x.setText("✕");
        x.setContentDescription(Ui.L("关闭", "Close"));
        x.setPadding(Ui.dp(c, 12), Ui.dp(c, 6), 0, Ui.dp(c, 6));
        x.setClickable(true);
        x.setOnClickListener(v -> close());
        LinearLayout.LayoutParams xp = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        xp.gravity = Gravity.END;
        card.addView(x, xp);
        ScrollView scroll = new ScrollView(c);
        body = new LinearLayout(c);
        body.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(body);
        // A height of 0 with weight 1 lets the scroll view fill whatever the card has left below
        // the close button, so long content scrolls inside a card of fixed height.
        card.addView(scroll, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        // The card is four fifths of the display height, for example 1920 px on a 2400 px display.
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
                c.getResources().getDisplayMetrics().heightPixels * 4 / 5);
        lp.gravity = Gravity.BOTTOM;
        addView(card, lp);
    }

    boolean isOpen() { return open; }

    /**
     * A second call while the sheet is open skips nothing: it replaces game, rebuilds the body
     * through render() and restarts both animations. The overlay fades in over 160 ms, and the
     * card slides up from 400 dp below its place over 220 ms.
     */
    void show(Api.Game g) {
        game = g;
        open = true;
        render();
        setVisibility(VISIBLE);
        setAlpha(0f);
        animate().alpha(1f).setDuration(160).start();
        card.setTranslationY(Ui.dp(getContext(), 400));
        card.animate().translationY(0).setDuration(220).start();
    }

    /**
     * The open flag makes repeated calls do nothing, so the listener hears once per show().
     */
    void close() {
        if (!open) return;
        open = false;
        hideKeyboard();
        // The overlay stays VISIBLE while it fades, and becomes GONE in the end action only when
        // the fade has finished.
        animate().alpha(0f).setDuration(160)
                .withEndAction(() -> setVisibility(GONE)).start();
        // The listener is told at once, without waiting for the fade to end.
        listener.onSheetClosed();
    }

    // ---- rendering ----

    private void render() {
        Context c = getContext();
        body.removeAllViews();
        TextView title = Ui.text(c, 20, Ui.CREAM, true);
        title.setText(game.title);
        body.addView(title);
        String cats = Ui.cats(game.categories);
        // The categories line is added only when Ui.cats returns a non-empty string.
        if (!cats.isEmpty()) body.addView(line(cats, 12, Ui.CLAY, 8));
        body.addView(line("▶ " + Ui.count(game.plays) + "   ♥ " + Ui.count(game.likes),
                13, Ui.CREAM_DIM, 8));
        // A null or empty note or description adds no row.
        if (game.note != null && !game.note.isEmpty()) body.addView(line(game.note, 14, Ui.CREAM, 14));
        if (game.description != null && !game.description.isEmpty())
            body.addView(line(game.description, 14, Ui.CREAM_DIM, 10));
        // The button starts with an empty label, and paintSave fills it in from the account's
        // state.
        save = Ui.button(c, "", 0x22F4F1E9, Ui.CREAM);
        paintSave();
        save.setOnClickListener(v -> toggleSave());
        body.addView(save, full(16));

        TextView head = Ui.text(c, 13, Ui.CREAM_DIM, true);
        head.setText(Ui.L("评论", "Comments"));
        head.setPadding(0, Ui.dp(c, 22), 0, Ui.dp(c, 8));
        body.addView(head);
        LinearLayout row = new LinearLayout(c);
        row.setGravity(Gravity.CENTER_VERTICAL);
        input = new EditText(c);
        input.setHint(Ui.L("说点什么…", "Add a comment…"));
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setTextColor(Ui.CREAM);
        input.setHintTextColor(Ui.CREAM_FAINT);
        input.setTextSize(15);
        int p = Ui.dp(c, 14), vp = Ui.dp(c, 10);
        input.setPadding(p, vp, p, vp);
        input.setBackground(Ui.round(0x1AF4F1E9, Ui.dp(c, 10)));
        row.addView(input, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        TextView send = Ui.button(c, Ui.L("发送", "Send"), Ui.CLAY, Ui.CREAM);
        // The button passes itself to post(), so the request can disable that exact view and then
        // enable it again.
        send.setOnClickListener(v -> post(send));
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        sp.leftMargin = Ui.dp(c, 10);
        row.addView(send, sp);
        body.addView(row, full(0));
        msg = line("", 13, 0xFFFF8A65, 8);
        msg.setVisibility(GONE);
        body.addView(msg);
        list = new LinearLayout(c);
        list.setOrientation(LinearLayout.VERTICAL);
        body.addView(list, full(6));
        // This must come after list is assigned, because loadComments captures the current list.
        loadComments();
    }

    private void paintSave() {
        // The label comes from account.favorited at the time of the call, so it shows whatever
        // state Account holds right then.
        save.setText(account.favorited(game.id) ? Ui.L("★ 已收藏", "★ Saved") : Ui.L("☆ 收藏", "☆ Save"));
    }

    private void toggleSave() {
        // Signed out, the retry re-enters toggleSave itself, so the signed-in check runs again
        // after login.
        if (!account.signedIn()) { listener.onNeedSignIn(this::toggleSave); return; }
        final Api.Game g = game;
        account.toggleFavorite(g, (ok, err) -> {
            // If another game is shown by now, the answer is dropped. The repaint on completion,
            // whether it succeeded or not, brings the label in line with the account.
            if (g != game) return;
            paintSave();
            if (err != null) Toast.makeText(getContext(), Ui.L("没收藏上：", "Failed: ") + err,
                    Toast.LENGTH_SHORT).show();
        });
        paintSave();   // 先乐观刷新
    }

    /** Comments of the shown game; a late answer for another game or a closed sheet is dropped. */
    private void loadComments() {
        final Api.Game g = game;
        // Both the game and the list are captured. A reload started before a later render() fails
        // the into != list check and never touches the new list.
        final LinearLayout into = list;
        Api.comments(g, (items, err) -> {
            if (g != game || into != list) return;
            // Old rows are cleared first, so a reload after an approved post replaces the list
            // instead of adding to it.
            into.removeAllViews();
            // A null list means the request failed, and err is shown in its place. An empty list
            // gets a placeholder row.
            if (items == null) {
                into.addView(line(Ui.L("评论加载失败：", "Couldn't load comments: ") + err, 13, 0xFFFF8A65, 8));
                return;
            }
            if (items.isEmpty()) {
                into.addView(line(Ui.L("还没有评论，来说第一句吧", "No comments yet"), 13, Ui.CREAM_FAINT, 8));
                return;
            }
            addComments(into, items);
        });
    }

    private void addComments(LinearLayout into, List<Api.Comment> items) {
        for (Api.Comment cm : items) {
            // Each comment takes two rows: a faint header of nickname and time, then the body.
            into.addView(line(cm.nickname + "  ·  " + Ui.when(cm.created), 12, Ui.CREAM_FAINT, 14));
            into.addView(line(cm.body, 14, Ui.CREAM, 4));
        }
    }

    private void post(TextView send) {
        String text = input.getText().toString();
        // Blank or whitespace-only text is rejected before the sign-in check, so a signed-out user
        // with nothing typed sees this message rather than the sign-in prompt. Text that passes is
        // sent untrimmed.
        if (text.trim().isEmpty()) { showMsg(Ui.L("先写点内容", "Write something first")); return; }
        // The retry calls post again, so it reads the input as it stands after login.
        if (!account.signedIn()) { listener.onNeedSignIn(() -> post(send)); return; }
        final Api.Game g = game;
        // Send stays disabled and dimmed until the answer comes, so a second tap cannot post a
        // duplicate.
        send.setEnabled(false);
        send.setAlpha(0.6f);
        account.comment(g, text, (status, err) -> {
            // The button is restored before the stale-game check, so it ends up enabled even when
            // the user has moved on.
            send.setEnabled(true);
            send.setAlpha(1f);
            if (g != game) return;
            // A null status means failure, and err is shown in the message line.
            if (status == null) { showMsg(err); return; }
            input.setText("");
            // Only an approved comment reloads the list. Any other status keeps the current list
            // and says that the comment awaits review.
            if ("approved".equals(status)) { msg.setVisibility(GONE); loadComments(); }
            else showMsg(Ui.L("已发送，审核通过后显示", "Sent for review"));
        });
    }

    private void showMsg(String text) {
        msg.setText(text);
        msg.setVisibility(VISIBLE);
    }

    /**
     * This builds one text row with 1.2× line spacing and topDp of top padding, converted to
     * pixels.
     */
    private TextView line(String text, float sp, int color, int topDp) {
        TextView t = Ui.text(getContext(), sp, color, false);
        t.setText(text);
        t.setLineSpacing(0, 1.2f);
        t.setPadding(0, Ui.dp(getContext(), topDp), 0, 0);
        return t;
    }

    /**
     * Layout params for a full-width row whose top margin is topDp, converted to pixels.
     */
    private LinearLayout.LayoutParams full(int topDp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.topMargin = Ui.dp(getContext(), topDp);
        return lp;
    }

    private void hideKeyboard() {
        InputMethodManager imm =
                (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden through the overlay's own window token; a missing manager is
        // skipped.
        if (imm != null) imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }
}
