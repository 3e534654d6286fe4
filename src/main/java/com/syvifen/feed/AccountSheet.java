/*
 * Builds a full-screen dimmed overlay whose bottom card lets the user sign in, register or hand
 * off to a browser OAuth provider, or, once signed in, see the account and sign out; it also
 * offers a language pick and an update check. show() stores a one-shot continuation, renders the
 * card from the current Account state and animates it in, while close() hides it and notifies the
 * Listener. A successful email sign-in or register runs that continuation after closing, whereas
 * an OAuth button moves it into pendingOAuthThen for onOAuthResult() to run when the browser
 * result comes back. render() rebuilds every card child from scratch, so state changes re-render
 * instead of patching views.
 */
package com.syvifen.feed;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.InputType;
import android.view.Gravity;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

// Native account panel — a dark overlay with a card that slides up from the bottom:
// sign in / register (email + password; on register, optional
// nickname) / OAuth providers (system browser handoff) and
// the signed-in view (name + email + "managed on the website" + sign out).
// Also hosts the language switch and a manual update check.
final class AccountSheet extends FrameLayout {

    /**
     * Host callbacks; onAccountSheetClosed fires from every effective close(), including closes
     * caused by sign-in, sign-out and a language change.
     */
    interface Listener {
        void onCheckUpdate();
        void onLanguage(String tag);   // "zh" or "en"
        void onAccountSheetClosed();
    }

    private final Account account;
    private final Listener listener;
    private final LinearLayout card;   // full-width bottom card
    private Runnable afterSignIn;      // one-shot action queued by the caller
    private boolean registerMode;      // sign-in ↔ register toggle
    /**
     * Set true in show() and false at the very start of close(), so it reads false during the
     * fade-out, and late async callbacks check it to drop their results.
     */
    private boolean open;
    // Pending OAuth continuation: the provider handoff opens a browser and
    // the result comes back through onOAuthResult().
    private Runnable pendingOAuthThen;

    AccountSheet(Context c, Account a, Listener l) {
        super(c);
        account = a;
        listener = l;
        setBackgroundColor(0x99000000);
        // The sheet starts hidden; only show() makes it visible.
        setVisibility(GONE);
        // Scrim swallows clicks; tapping it outside the card closes (the
        // card itself is clickable, so its taps don't reach the scrim).
        setClickable(true);
        // close() is guarded by open, so repeated scrim taps during the fade-out do nothing.
        setOnClickListener(v -> close());
        card = new LinearLayout(c);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setClickable(true);
        int pad = Ui.dp(c, 22);
        card.setPadding(pad, Ui.dp(c, 18), pad, Ui.dp(c, 28));
        float r = Ui.dp(c, 18);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Ui.INK_2);
        // GradientDrawable radii go in x/y pairs from the top-left corner clockwise, so only the
        // two top corners are rounded and the bottom edge sits flush.
        bg.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
        card.setBackground(bg);
        LayoutParams lp = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.BOTTOM;
        addView(card, lp);
    }

    boolean isOpen() { return open; }

    /**
     * Replaces any previously queued action; calling it while already open re-renders and replays
     * the entry animation.
     */
    void show(Runnable afterSignInAction) {
        afterSignIn = afterSignInAction;
        open = true;
        render();
        setVisibility(VISIBLE);
        // Slide the card up from below instead of popping in (fast, calm).
        setAlpha(0f);
        animate().alpha(1f).setDuration(160).start();
        card.setTranslationY(Ui.dp(getContext(), 400));
        card.animate().translationY(0).setDuration(220).start();
    }

    /**
     * The open guard keeps the listener from being notified twice; visibility only becomes GONE
     * after the 160 ms fade, but the listener is told immediately.
     */
    void close() {
        if (!open) return;
        open = false;
        hideKeyboard();   // an open IME must not outlive the sheet
        animate().alpha(0f).setDuration(160)
                .withEndAction(() -> setVisibility(GONE)).start();
        listener.onAccountSheetClosed();
    }

    // ---- rendering ----

    private void render() {
        // Starts each render from an empty card; the shared footer is then appended below
        // whichever state was drawn.
        card.removeAllViews();
        if (account.signedIn()) renderMe();
        else renderForm();
        // Footer rows shared by both states: language switch, update check.
        LinearLayout lang = new LinearLayout(getContext());
        lang.setGravity(Gravity.CENTER);
        lang.setPadding(0, Ui.dp(getContext(), 18), 0, 0);
        TextView lt = Ui.text(getContext(), 13, Ui.CREAM_DIM, false);
        lt.setText(Ui.L("语言", "Language"));
        lang.addView(lt);
        // Exactly one chip is marked on, chosen by Api.english(); langChip ignores taps on the
        // active one.
        lang.addView(langChip("中文", "zh", !Api.english()));
        lang.addView(langChip("English", "en", Api.english()));
        card.addView(lang, full(0));
        TextView upd = Ui.text(getContext(), 12, Ui.CREAM_FAINT, false);
        upd.setText(Ui.L("版本 " + BuildInfo.VERSION + " · 检查更新",
                "Version " + BuildInfo.VERSION + " · Check for updates"));
        upd.setGravity(Gravity.CENTER);
        upd.setPadding(0, Ui.dp(getContext(), 18), 0, 0);
        upd.setOnClickListener(v -> listener.onCheckUpdate());
        card.addView(upd, full(0));
    }

    private void renderMe() {
        Context c = getContext();
        TextView name = Ui.text(c, 20, Ui.CREAM, true);
        name.setText(account.displayName());
        card.addView(name);
        TextView mail = Ui.text(c, 13, Ui.CREAM_DIM, false);
        mail.setText(account.email());
        mail.setPadding(0, Ui.dp(c, 8), 0, Ui.dp(c, 20));
        card.addView(mail);
        // Account management opens the website in a browser.
        TextView hint = Ui.button(c,
                Ui.L("在网站打开「我的」", "Manage account on the website"), 0x22F4F1E9, Ui.CREAM);
        // A failed browser launch is swallowed, so the tap simply does nothing.
        hint.setOnClickListener(v -> {
            try { c.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://app.example/#/mine"))); }
            catch (Exception ignored) {}
        });
        card.addView(hint, full(0));
        TextView out = Ui.button(c, Ui.L("退出登录", "Sign out"), 0, Ui.CLAY);
        // Sign-out closes without re-rendering; the next show() renders the form because
        // signedIn() is then false.
        out.setOnClickListener(v -> { account.signOut(); close(); });
        card.addView(out, full(10));
    }

    private void renderForm() {
        Context c = getContext();
        TextView title = Ui.text(c, 20, Ui.CREAM, true);
        // Title and submit button read sign-in vs create account per mode.
        title.setText(registerMode ? Ui.L("注册 Syvifen", "Create account")
                                   : Ui.L("登录 Syvifen", "Sign in to Syvifen"));
        card.addView(title);
        TextView hint = Ui.text(c, 13, Ui.CREAM_DIM, false);
        hint.setText(Ui.L("与网站同一个账号；登录后可以点赞、评论", "Same account as the website. Sign in to like and comment."));
        hint.setPadding(0, Ui.dp(c, 8), 0, Ui.dp(c, 14));
        card.addView(hint);
        EditText email = field(c, Ui.L("邮箱", "Email"),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        card.addView(email, full(6));
        // Stays null in sign-in mode; the register call below sends "" in that case.
        EditText nick = null;
        // Nickname is optional and only asked for when registering.
        if (registerMode) {
            nick = field(c, Ui.L("昵称（选填）", "Nickname (optional)"),
                    InputType.TYPE_CLASS_TEXT);
            card.addView(nick, full(10));
        }
        EditText pass = field(c, Ui.L("密码（至少 8 位）", "Password (8+ characters)"),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        card.addView(pass, full(10));
        TextView err = Ui.text(c, 13, 0xFFFF8A65, false);
        err.setPadding(0, Ui.dp(c, 10), 0, 0);
        err.setVisibility(GONE);
        card.addView(err);
        // final because it's captured by the click lambda below.
        final TextView sub = Ui.button(c,
                registerMode ? Ui.L("注册并登录", "Sign up")
                             : Ui.L("登录", "Sign in"), Ui.CLAY, Ui.CREAM);
        // nick is assigned twice, so it is not effectively final and cannot be captured by the
        // lambda directly; these copies can.
        final EditText e = email, p = pass, n = nick;
        sub.setOnClickListener(v -> {
            String em = e.getText().toString(), pw = p.getText().toString();
            // Email is trimmed before the emptiness check but the password is not, so "   " as
            // email fails here while a spaces-only password passes.
            if (em.trim().isEmpty() || pw.isEmpty()) {
                showErr(err, Ui.L("请填写邮箱和密码", "Enter email and password")); return;
            }
            // Register-only client-side password length check.
            if (registerMode && pw.length() < 8) {
                showErr(err, Ui.L("密码至少 8 位", "Password needs 8+ characters")); return;
            }
            // The button stays disabled while the request is pending so a second tap cannot send
            // it again; the callback re-enables it on either outcome.
            sub.setEnabled(false);
            sub.setAlpha(0.6f);
            Api.Cb<Boolean> cb = (ok, emsg) -> {
                sub.setEnabled(true);
                sub.setAlpha(1f);
                // A null result means failure and emsg is shown; any non-null result is handled as
                // success.
                if (ok == null) { showErr(err, emsg); return; }
                // The action is taken and cleared before close() so it runs at most once, and it
                // runs after the sheet has closed.
                Runnable then = afterSignIn;
                afterSignIn = null;
                close();
                if (then != null) then.run();
            };
            if (registerMode) account.register(em, pw,
                    n == null ? "" : n.getText().toString(), cb);
            else account.signIn(em, pw, cb);
        });
        card.addView(sub, full(16));
        // Mode toggle. Switching flips registerMode and re-renders since the
        // nickname field and all copy depend on it.
        TextView toggle = Ui.text(c, 14, Ui.CREAM_DIM, false);
        toggle.setText(registerMode
                ? Ui.L("已有账号？去登录", "Have an account? Sign in")
                : Ui.L("没有账号？注册一个", "No account? Sign up"));
        toggle.setGravity(Gravity.CENTER);
        toggle.setPadding(0, Ui.dp(c, 16), 0, Ui.dp(c, 4));
        // Re-rendering recreates the fields, so text typed before toggling is lost.
        toggle.setOnClickListener(v -> {
            registerMode = !registerMode;
            render();
        });
        card.addView(toggle, full(0));
        // Provider buttons appear only once at least one provider is
        // reported. They hand off to the system browser; the result comes
        // back through onOAuthResult().
        LinearLayout provs = new LinearLayout(c);
        provs.setOrientation(LinearLayout.VERTICAL);
        card.addView(provs, full(0));
        // The provider list arrives asynchronously; if the sheet was closed or the user signed in
        // meanwhile, nothing is added, and otherwise buttons go into this render's provs
        // container.
        account.oauthProviders((arr, perr) -> {
            if (arr == null || arr.length() == 0 || !open || account.signedIn()) return;
            TextView or = Ui.text(c, 12, Ui.CREAM_FAINT, false);
            or.setText(Ui.L("— 或者用这些账号 —", "— or continue with —"));
            or.setGravity(Gravity.CENTER);
            or.setPadding(0, Ui.dp(c, 14), 0, Ui.dp(c, 4));
            provs.addView(or, full(0));
            for (int i = 0; i < arr.length(); i++) {
                // Each provider entry supplies label for the button text and name plus custom for
                // the URL request.
                final JSONObject provider = arr.optJSONObject(i);
                TextView b = Ui.button(c, provider.optString("label"), 0x22F4F1E9, Ui.CREAM);
                b.setOnClickListener(v -> account.oauthUrl(
                        provider.optString("name"), provider.optBoolean("custom"), (url, uerr) -> {
                    if (url == null) { showErr(err, uerr); return; }
                    // The queued action is captured at tap time, so a later show() with a new
                    // action does not change what an OAuth success runs.
                    pendingOAuthThen = afterSignIn;   // route the return to the queued action
                    try {
                        c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception ex) {
                        // Without an activity to open the URL, the handoff fails and the error
                        // line explains why.
                        showErr(err, Ui.L("没有可用的浏览器", "No browser available"));
                    }
                }));
                provs.addView(b, full(8));
            }
        });
    }

    /** Outcome of the browser OAuth handoff: success continues the queued
     *  action, a failure message is shown natively. */
    void onOAuthResult(boolean ok, String message) {
        // Success runs the action captured at the OAuth tap and clears both slots, so neither a
        // form submit nor a repeated result can run it again.
        if (ok) {
            Runnable then = pendingOAuthThen;
            pendingOAuthThen = null;
            afterSignIn = null;
            close();
            if (then != null) then.run();
        } else {
            // On failure pendingOAuthThen is kept and reused as afterSignIn when the sheet
            // reopens, so a retry still leads to the queued action; the toast shows whether or not
            // the sheet was open.
            if (!open) show(pendingOAuthThen);   // bring the sheet back to show the error
            Toast.makeText(getContext(),
                    message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The active chip uses inverted colours; tapping the inactive one closes the sheet first, so
     * onAccountSheetClosed reaches the host before onLanguage.
     */
    private TextView langChip(String text, final String tag, boolean on) {
        Context c = getContext();
        TextView t = Ui.text(c, 13, on ? Ui.INK : Ui.CREAM, true);
        t.setText(text);
        t.setPadding(Ui.dp(c, 14), Ui.dp(c, 6), Ui.dp(c, 14), Ui.dp(c, 6));
        t.setBackground(Ui.round(on ? Ui.CREAM : 0x1AF4F1E9, Ui.dp(c, 14)));
        t.setClickable(true);
        t.setOnClickListener(v -> { if (!on) { close(); listener.onLanguage(tag); } });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        lp.leftMargin = Ui.dp(c, 10);
        t.setLayoutParams(lp);
        return t;
    }

    /**
     * The message stays visible until the next render; nothing hides it after a later success.
     */
    private void showErr(TextView err, String msg) {
        err.setText(msg);
        err.setVisibility(VISIBLE);
    }

    /** Dark-theme input: translucent light fill, rounded, no underline. */
    private EditText field(Context c, String hint, int type) {
        EditText f = new EditText(c);
        f.setHint(hint);
        f.setInputType(type);
        f.setSingleLine(true);
        f.setTextColor(Ui.CREAM);
        f.setHintTextColor(Ui.CREAM_FAINT);
        f.setTextSize(15);
        int p = Ui.dp(c, 14), vp = Ui.dp(c, 12);
        f.setPadding(p, vp, p, vp);
        f.setBackground(Ui.round(0x1AF4F1E9, Ui.dp(c, 10)));
        return f;
    }

    /**
     * Full-width, wrap-height params whose top margin is given in dp, e.g. full(10) leaves a 10 dp
     * gap above the view.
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
        // Uses the sheet's own window token, which closes whichever field in that window holds the
        // keyboard; a missing service is skipped.
        if (imm != null) imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }
}
