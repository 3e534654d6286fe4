/*
 * Counts a guest's play time in SharedPreferences across sessions and shows a sign-up dialog each
 * time the total reaches the next threshold. setRunning opens and closes timing segments measured
 * with elapsedRealtime. add folds a segment into the stored total, capped at the current
 * threshold. maybeShow flushes the running segment, compares the total with the threshold, raises
 * the shown count and opens the dialog. The Host says whether the user is signed in and is told
 * when the dialog opens and closes.
 */
package com.syvifen.feed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.SystemClock;

/** 游客试玩提醒：按累计游玩时长逐渐拉长间隔，弹窗建议注册。 */
final class GuestReminder {
    /** 累计游玩毫秒数与已提醒次数的存储键。 */
    private static final String KEY_MS = "guestPlayMs", KEY_SHOWN = "guestRemindShown";
    private static final int[] AT_MIN = {8, 15, 30};   // 前几次提醒的累计分钟数
    private static final int EVERY_MIN = 20;           // 之后每次再隔的分钟数
    private final Host host;
    private final Activity activity;
    private final SharedPreferences prefs;
    /**
     * True while the dialog is on screen; maybeShow does nothing then, and the dismiss listener
     * clears it.
     */
    private boolean open;
    private long runningSince;   // >0 为当前计时段的起点

    GuestReminder(Activity activity, SharedPreferences prefs, Host host) {
        this.activity = activity;
        this.prefs = prefs;
        this.host = host;
    }

    boolean isOpen() { return open; }

    private static long remindAtMs(int shown) {   // 第 shown 次(0 起)提醒对应的累计毫秒
        int n = Math.max(0, shown);
        // Examples: shown 0 gives 8 minutes (480000 ms), shown 2 gives 30, shown 3 gives 30 + 20 =
        // 50, and shown 4 gives 70. A negative count is treated as 0.
        int m = n < AT_MIN.length ? AT_MIN[n] : AT_MIN[AT_MIN.length - 1] + EVERY_MIN * (n - AT_MIN.length + 1);
        return m * 60_000L;
    }

    void setRunning(boolean running) {   // 游客游玩时开始计时；停止或已登录时结算
        long now = SystemClock.elapsedRealtime();
        if (!running || host.signedIn()) {
            // Signing in while a segment is running only closes it; add then discards the time
            // because the user is signed in.
            if (runningSince > 0) { add(now - runningSince); runningSince = 0; }
        } else if (runningSince == 0) runningSince = now;
    }

    private void add(long delta) {   // 累计值不超过下一次提醒的阈值
        if (delta <= 0 || host.signedIn()) return;
        long cap = remindAtMs(prefs.getInt(KEY_SHOWN, 0));
        // The cap means time played past a threshold is not carried forward. After the 8-minute
        // reminder the total sits at 8 minutes, so the 15-minute one needs 7 more minutes of play.
        prefs.edit().putLong(KEY_MS, Math.min(cap, prefs.getLong(KEY_MS, 0) + delta)).apply();
    }

    /** 累计时长到达本次阈值时弹出提醒；返回是否弹出。 */
    boolean maybeShow() {
        if (open || host.signedIn() || activity.isFinishing()) return false;
        if (runningSince > 0) {   // 先结算当前计时段
            long now = SystemClock.elapsedRealtime();
            // The segment restarts at now, so the same time is not counted twice by a later flush.
            add(now - runningSince); runningSince = now;
        }
        int shown = prefs.getInt(KEY_SHOWN, 0);
        if (prefs.getLong(KEY_MS, 0) < remindAtMs(shown)) return false;
        // The count is raised before the dialog opens, so the next threshold applies even if the
        // dialog is never answered.
        prefs.edit().putInt(KEY_SHOWN, shown + 1).apply();
        open = true;
        host.onReminderShown(true);
        new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(Ui.L("玩得开心吗？注册个免费账号，进度不怕丢",
                        "Enjoying the games? Create a free account so you never lose your progress"))
                .setMessage(Ui.L("注册免费账号，可以保存进度、换手机也能接着玩，还能点赞、收藏、评论。\n\n不注册也能一直玩，只是偶尔提醒一下。",
                        "A free account saves your progress across devices and lets you like, save and comment.\n\n"
                        + "You can keep playing without an account. We'll only remind you now and then."))
                .setPositiveButton(Ui.L("注册 / 登录", "Sign up / Sign in"), (d, w) -> host.openSignIn())
                .setNegativeButton(Ui.L("先不注册，继续玩", "Not now, keep playing"), null)
                .setOnDismissListener(d -> {
                    // The dismiss listener runs for either button and for cancel, so open is
                    // always reset.
                    open = false;
                    host.onReminderShown(false);
                }).show();
        return true;
    }

    interface Host {
        boolean signedIn();              // 已登录则不提醒
        void openSignIn();               // 打开注册/登录
        void onReminderShown(boolean shown);  // 提醒弹窗打开/关闭
    }
}
