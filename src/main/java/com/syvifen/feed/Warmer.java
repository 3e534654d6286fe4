/*
 * Preloads a list of pages one at a time in a single hidden WebView, marking each id as done once
 * its page finishes and stays quiet for 1.5 seconds, or after 12 seconds if it never finishes.
 * warm replaces the pending list and starts loading only when nothing is in progress. next and
 * finish step through the queue. A sequence number ties each delayed callback to the load that
 * posted it, so timers left over from an earlier item do nothing. The WebView is built on first
 * use and kept until destroy.
 */
package com.syvifen.feed;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class Warmer {
    private static final long TIMEOUT_MS = 12000, SETTLE_MS = 1500;

    private final Activity activity;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Each entry is an id at index 0 and a URL at index 1.
     */
    private final ArrayDeque<String[]> queue = new ArrayDeque<>();
    /**
     * Ids are never removed, so once an id has been handled, later warm calls skip it.
     */
    private final Set<String> done = new HashSet<>();
    private WebView view;
    private String currentId;
    private int seq;
    /** seq of the item whose page last started loading; a late finish of an earlier page is ignored. */
    private int started;

    Warmer(Activity activity) {
        this.activity = activity;
    }

    void warm(List<String[]> order) {
        // The call replaces the pending work rather than adding to it, while the item already
        // loading runs on.
        queue.clear();
        for (String[] e : order) {
            if (!done.contains(e[0]) && !e[0].equals(currentId)) queue.add(e);
        }
        // If a load is in progress, the new queue is picked up when that item finishes.
        if (currentId == null) next();
    }

    void destroy() {
        queue.clear();
        // Cancels pending timeout and settle callbacks so none can advance the queue after
        // teardown.
        main.removeCallbacksAndMessages(null);
        if (view != null) {
            view.stopLoading();
            view.destroy();
            view = null;
        }
    }

    private void next() {
        // Clears timers from the previous item before starting the next.
        main.removeCallbacksAndMessages(null);
        String[] item = queue.poll();
        if (item == null) {
            currentId = null;
            // An empty queue leaves a blank page loaded, which onPageFinished ignores.
            if (view != null) view.loadUrl("about:blank");
            return;
        }
        currentId = item[0];
        // Example: item A loads with seq 3. If A settles and B starts with seq 4, A's 12-second
        // timeout sees 3 != 4 and does nothing.
        final int my = ++seq;
        ensureView().loadUrl(item[1]);
        // Give up on this item if the page never settles.
        main.postDelayed(() -> {
            if (my == seq) finish();
        }, TIMEOUT_MS);
    }

    private void finish() {
        // Items that time out are also marked done, so they are not retried.
        if (currentId != null) done.add(currentId);
        currentId = null;
        next();
    }

    private WebView ensureView() {
        if (view != null) return view;
        WebView wv = new WebView(activity);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setDomStorageEnabled(true);
        // Media then needs a user gesture to start, so preloaded pages do not begin playback.
        wv.getSettings().setMediaPlaybackRequiresUserGesture(true);
        wv.getSettings().setUserAgentString(
                wv.getSettings().getUserAgentString() + " SyvifenFeed/" + BuildInfo.VERSION);
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView v, String url, Bitmap f) {
                started = seq;
                // Tracks audio contexts via AudioNode.connect and installs pause/resume helpers.
                v.evaluateJavascript(GameWebs.HOOK_JS, null);
            }

            @Override
            public void onPageFinished(WebView v, String url) {
                // Skips the blank page, loads that finish while idle and pages of earlier items.
                if (currentId != null && !"about:blank".equals(url) && started == seq) {
                    v.evaluateJavascript(GameWebs.HOOK_JS + ";window.__wfpPause&&__wfpPause()", null);
                    // The settle timer and the timeout share seq. Whichever fires first calls
                    // finish, and next then bumps seq, so the other does nothing.
                    final int my = seq;
                    main.postDelayed(() -> {
                        if (my == seq) finish();
                    }, SETTLE_MS);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                // Returning true cancels main-frame navigations that are not https. Subframes and
                // https pages load normally.
                return r.isForMainFrame() && !"https".equals(r.getUrl().getScheme());
            }
        });
        // The view is never shown, so it starts out in the paused state.
        wv.onPause();
        view = wv;
        return view;
    }
}
