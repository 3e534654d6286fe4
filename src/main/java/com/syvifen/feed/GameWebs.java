/*
 * Keeps one WebView per game in a pool that is ordered by access and capped at max. When create
 * pushes the pool over the cap, the least recently used views are destroyed. Each view loads its
 * game URL directly, or, when a CloudSave is given, an HTML shell page whose iframe runs the game;
 * messages travel from the shell through the WF bridge to the CloudSave, and replies come back
 * through __wfReply. Page callbacks find their GameWeb through the view tag, drive its ready,
 * failedLoad, retries and error fields, and report changes to the attached GamePage. The destroyed
 * flag stops every delayed callback from touching a dead view.
 */
package com.syvifen.feed;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 游戏 WebView 池：按游戏留存 WebView、注入音频暂停钩子，并为有云存档的游戏包一层 iframe 壳层页、桥接其消息。
 */
final class GameWebs {

    /**
     * Request code that onActivityResult matches to recognise the file chooser started by
     * showFileChooser.
     */
    static final int FILE_CHOOSER_REQUEST = 4711;

    // 记录页面里经 AudioNode.connect 用到的 AudioContext，并提供 __wfpPause/__wfpResume，
    // 用来挂起/恢复这些 AudioContext 以及正在播放的 audio/video 元素。脚本自身防重复注入。
    static final String HOOK_JS =
            "(function(){if(window.__wfp)return;window.__wfp=1;var L=[];"
                    + "try{var N=window.AudioNode;if(N&&N.prototype.connect){var oc=N.prototype.connect;"
                    + "N.prototype.connect=function(){try{var c=this.context;if(c&&L.indexOf(c)<0)L.push(c)}catch(e){}"
                    + "return oc.apply(this,arguments)}}}catch(e){}"
                    + "window.__wfpPause=function(){L.forEach(function(c){try{if(c.state==='running')"
                    + "{c.__wfpWas=1;c.suspend()}}catch(e){}});"
                    + "document.querySelectorAll('audio,video').forEach(function(m){if(!m.paused){m.__wfpWas=1;m.pause()}})};"
                    + "window.__wfpResume=function(){L.forEach(function(c){if(c.__wfpWas){c.__wfpWas=0;try{c.resume()}catch(e){}}});"
                    + "document.querySelectorAll('audio,video').forEach(function(m){if(m.__wfpWas){m.__wfpWas=0;var p=m.play();if(p&&p.catch)p.catch(function(){})}})}"
                    + ";})();";

    // 探测页面是否已渲染出内容：有 canvas/图片/SVG/视频，或解析完成后有文字，即视为就绪。
    private static final String PROBE_JS =
            "(function(){var d=document;"
                    + "if(d.readyState==='loading'||!d.body)return 0;"
                    + "if(d.querySelector('canvas,img,svg,video'))return 1;"
                    + "return (d.body.innerText||'').trim().length>0?1:0})()";

    // 每个游戏一只 WebView 及其状态。
    static final class GameWeb {
        /**
         * Key of this entry in the pool, also compared by peek.
         */
        final String gameId;
        final WebView view;
        // 由 pause()/resume() 维护，创建时为真。
        boolean resumed = true;
        /**
         * Set only by destroy; posted retries, probes, bridge calls and CloudSave callbacks check
         * it and do nothing once it is true.
         */
        boolean destroyed;
        // 当前承载此 WebView 的页面。
        GamePage host;
        boolean provisional;
        boolean ready;         // 页面已渲染出内容
        boolean failedLoad;    // 主框架加载失败，等待自动重试
        int progress;          // 当前加载进度(0-100)
        /**
         * Set by fail; once non-null, probing, retries and frameLoaded all stop treating the page
         * as loadable.
         */
        String error;
        int retries;           // 已自动重试次数（最多两次）
        String url;            // 游戏地址，失败重试时重新加载它
        // 云存档；无则为 null，此时直接加载游戏地址。
        CloudSave save;

        GameWeb(String gameId, WebView view) { this.gameId = gameId; this.view = view; }
    }

    private final Activity activity;
    /**
     * Pool size limit that evict enforces after each create.
     */
    private final int max;
    // 按访问顺序排列；超过上限时从最久未用的开始销毁。
    private final LinkedHashMap<String, GameWeb> pool = new LinkedHashMap<>(8, 0.75f, true);
    /**
     * Callback of the page's open file request; only one is kept, and it is cleared before or when
     * it is answered.
     */
    private ValueCallback<Uri[]> pendingFiles;

    GameWebs(Activity activity, int max) { this.activity = activity; this.max = max; }

    /** 文件选择结果回调。 */
    boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false for other request codes so the caller can route them elsewhere; the field
        // is cleared before the callback runs so a new chooser can be opened from inside it.
        if (requestCode != FILE_CHOOSER_REQUEST) return false;
        ValueCallback<Uri[]> cb = pendingFiles;
        pendingFiles = null;
        if (cb != null) cb.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
        return true;
    }

    private boolean showFileChooser(ValueCallback<Uri[]> cb, WebChromeClient.FileChooserParams params) {
        // An earlier request that was never answered is finished with null, which the WebView
        // treats as cancelled, before the new callback replaces it.
        if (pendingFiles != null) pendingFiles.onReceiveValue(null);
        pendingFiles = cb;
        // 优先用页面参数生成的 intent，失败时退回普通 GET_CONTENT
        Intent intent;
        try { intent = params.createIntent(); } catch (Exception e) { intent = new Intent(Intent.ACTION_GET_CONTENT); }
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        String type = intent.getType();
        // 类型缺失或含多个时：首个接受类型或原类型是图片则选图片，否则任意文件
        if (type == null || type.isEmpty() || type.contains(",")) {
            String[] accept = params.getAcceptTypes();
            boolean image = (accept != null && accept.length > 0 && accept[0] != null && accept[0].startsWith("image/"))
                    || (type != null && type.startsWith("image/"));
            intent.setType(image ? "image/*" : "*/*");
        }
        // If no activity can be started the callback is dropped and false is returned, which tells
        // the WebView that no chooser was shown.
        try { activity.startActivityForResult(Intent.createChooser(intent, null), FILE_CHOOSER_REQUEST); }
        catch (Exception e) { pendingFiles = null; return false; }
        return true;
    }

    /**
     * The pool is access-ordered, so this lookup marks the game as most recently used and moves it
     * last in eviction order; peek avoids that.
     */
    GameWeb get(String gameId) { return pool.get(gameId); }

    /** 按 gameId 查找，不改变访问顺序。 */
    GameWeb peek(String gameId) {
        for (GameWeb web : pool.values()) {
            if (web.gameId.equals(gameId)) return web;
        }
        return null;
    }

    /**
     * The tag is set before any load so every client callback can find this GameWeb. The entry is
     * put before evict runs, and evict is told to skip the new id.
     */
    GameWeb create(String gameId, String url, CloudSave save) {
        WebView view = newWebView(url);
        GameWeb web = new GameWeb(gameId, view);
        web.url = url;
        web.save = save;
        view.setTag(web);
        pool.put(gameId, web);
        evict(gameId);
        if (save == null) { view.loadUrl(url); return web; }
        // 有云存档：游戏跑在壳层页的 iframe 里，消息经 WF 桥与 CloudSave 往来
        view.addJavascriptInterface(new Bridge(web), "WF");
        // JSONObject.quote turns the reply into a JavaScript string literal; __wfReply in the
        // shell parses it back and posts the object into the iframe.
        save.setReplier(j -> {
            if (!web.destroyed) view.evaluateJavascript(
                    "window.__wfReply&&__wfReply(" + JSONObject.quote(j.toString()) + ")", null);
        });
        // 存档准备好后再加载壳层页
        save.prepare((cached, ignored) -> {
            if (web.destroyed) return;
            // The shell is loaded as a data document with an https base URL, which gives it a
            // fixed origin per game.
            view.loadDataWithBaseURL("https://feed-host.example/app-frame/" + gameId,
                    wrapper(gameId, frameSrc(url, Boolean.TRUE.equals(cached))), "text/html", "utf-8", null);
        });
        return web;
    }

    /** 已缓存存档时，把以 / 结尾的游戏地址改为其下的 __zjsave 路径（保留查询串）；其他情况原样返回。 */
    private static String frameSrc(String url, boolean cached) {
        // Example: with a cached save, a/b/?v=2 becomes a/b/__zjsave?v=2, while a/b/index.html?v=2
        // stays unchanged because its path does not end in a slash.
        if (!cached) return url;
        int q = url.indexOf('?');
        String path = q >= 0 ? url.substring(0, q) : url;
        if (!path.endsWith("/")) return url;
        String query = q >= 0 ? url.substring(q) : "";
        return path + "__zjsave" + query;
    }

    /** 壳层页：iframe 加载游戏；iframe 载入后通知 WF.frameLoaded。上行消息按 gid 过滤后交给 WF.onMessage，
     *  下行经 __wfReply 发回 iframe。 */
    private static String wrapper(String gid, String src) {
        // The iframe's source is set last, after onload and the message listener exist. Upward
        // messages are accepted only when they come from the iframe's window, carry __zj equal to
        // 1 and match this gid.
        return "<!doctype html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
                + "<style>html,body{margin:0;height:100%;background:#000;overflow:hidden}"
                + "iframe{border:0;width:100%;height:100%;display:block}</style></head><body>"
                + "<iframe id=\"g\" allow=\"fullscreen; gamepad; autoplay\" allowfullscreen "
                + "sandbox=\"allow-scripts allow-same-origin allow-pointer-lock allow-forms\"></iframe>"
                + "<script>(function(){var GID=" + JSONObject.quote(gid) + ",f=document.getElementById('g');"
                + "f.onload=function(){try{WF.frameLoaded()}catch(e){}};"
                + "window.addEventListener('message',function(ev){if(ev.source!==f.contentWindow)return;"
                + "var d=ev.data;if(!d||d.__zj!==1||d.gid!==GID)return;try{WF.onMessage(JSON.stringify(d))}catch(e){}});"
                + "window.__wfReply=function(j){try{f.contentWindow.postMessage(JSON.parse(j),'*')}catch(e){}};"
                + "f.src=" + JSONObject.quote(src) + ";})();</script></body></html>";
    }

    /* ---- 生命周期 ---- */

    /** 挂起游戏的 AudioContext 和媒体元素，并暂停 WebView。 */
    void pause(GameWeb web) {
        // The resumed flag makes repeated pause or resume calls no-ops. Pausing runs the hook
        // first and then pauses the WebView, and resume reverses that order.
        if (web == null || !web.resumed) return;
        web.resumed = false;
        web.view.evaluateJavascript("window.__wfpPause&&__wfpPause()", null);
        web.view.onPause();
    }

    void resume(GameWeb web) {
        if (web == null || web.resumed) return;
        web.resumed = true;
        web.view.onResume();
        web.view.evaluateJavascript("window.__wfpResume&&__wfpResume()", null);
    }

    void drop(String gameId) {
        // Removal from the pool comes before destroy, so the entry is gone by the time the host's
        // releaseWeb runs.
        GameWeb web = pool.remove(gameId);
        if (web != null) destroy(web);
    }

    void destroyAll() {
        // A copy is taken and the pool is emptied before any destroy runs, so host callbacks never
        // see a pool that is still being torn down.
        List<GameWeb> all = new ArrayList<>(pool.values());
        pool.clear();
        for (GameWeb web : all) destroy(web);
    }

    /**
     * Walks from the least recently used entry. Example: with max 3 and four entries after a put,
     * only the oldest entry whose key is not keepId is destroyed. If only keepId is left, the loop
     * ends when the iterator runs out, even if the pool is still over max.
     */
    private void evict(String keepId) {
        // 超过上限时按最久未访问的顺序销毁，跳过刚创建的那个
        Iterator<Map.Entry<String, GameWeb>> it = pool.entrySet().iterator();
        while (pool.size() > max && it.hasNext()) {
            Map.Entry<String, GameWeb> oldest = it.next();
            if (oldest.getKey().equals(keepId)) continue;
            it.remove();
            destroy(oldest.getValue());
        }
    }

    /**
     * The host is told first so it can let go of the view, then the view is detached from its
     * parent, its load is stopped and it is destroyed.
     */
    private void destroy(GameWeb web) {
        web.destroyed = true;   // 让各处延迟回调不再操作已销毁的 WebView
        if (web.host != null) web.host.releaseWeb(web);
        ViewGroup parent = (ViewGroup) web.view.getParent();
        if (parent != null) parent.removeView(web.view);
        web.view.stopLoading();
        web.view.destroy();
    }

    /* ---- 池 WebView 创建 ---- */

    // 每 250ms 轮询一次，直到页面渲染出内容后标记为就绪。
    private void probe(WebView view, GameWeb web) {
        // The same guard is checked again inside the callback, because readiness, errors or
        // destruction can change while the script runs asynchronously.
        if (web.destroyed || web.ready || web.error != null || web.failedLoad) return;
        view.evaluateJavascript(PROBE_JS, result -> {
            if (web.destroyed || web.ready || web.error != null || web.failedLoad) return;
            // evaluateJavascript returns the script's value as JSON text, so ready is the string
            // "1"; anything else schedules another probe 250 ms later.
            if ("1".equals(result))
            { web.ready = true;
                if (web.host != null) web.host.onWebState(web); }
            else view.postDelayed(() -> probe(view, web), 250);
        });
    }

    private WebView newWebView(String loadUrl) {
        WebView v = new WebView(activity);
        v.setBackgroundColor(0xFF000000);   // 黑色背景，加载时不闪白
        v.setOverScrollMode(View.OVER_SCROLL_NEVER);
        WebSettings s = v.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);   // 允许游戏自动播放音频
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setTextZoom(100);
        s.setSupportZoom(false);
        // 在 UA 后附加 App 标识
        s.setUserAgentString(s.getUserAgentString() + " SyvifenFeed/" + BuildInfo.VERSION);
        // Lets cookies from other hosts, such as a game inside the shell's iframe, be stored for
        // this view.
        CookieManager.getInstance().setAcceptThirdPartyCookies(v, true);
        // The host of the first URL this view loads; main-frame navigations to any other host are
        // handed to the system.
        final String ourHost = Uri.parse(loadUrl).getHost();
        v.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView view, int newProgress) {
                GameWeb web = (GameWeb) view.getTag();
                if (web == null) return;
                web.progress = newProgress;
                if (web.host != null) web.host.onWebProgress(web);
            }

            @Override public boolean onShowFileChooser(WebView webView,
                                                       ValueCallback<Uri[]> filePathCallback,
                                                       FileChooserParams fileChooserParams) {
                return showFileChooser(filePathCallback, fileChooserParams);
            }
        });
        v.setWebViewClient(new WebViewClient() {
            // 页面开始和结束加载时都注入音频钩子
            @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // HOOK_JS sets window.__wfp, so the second injection in onPageFinished does
                // nothing if this one already ran in the same document.
                view.evaluateJavascript(HOOK_JS, null);
            }

            @Override public void onPageCommitVisible(WebView view, String url) {
                GameWeb web = (GameWeb) view.getTag();
                // Probing applies only to directly loaded games; shell pages become ready through
                // Bridge.frameLoaded.
                if (web != null && web.error == null && web.save == null && !web.ready && !web.failedLoad) probe(view, web);
            }

            @Override public void onPageFinished(WebView view, String url) {
                view.evaluateJavascript(HOOK_JS, null);
                GameWeb web = (GameWeb) view.getTag();
                if (web == null || web.error != null) return;
                // onReceivedError sets failedLoad, and the failed load then finishes here, which
                // clears the flag without marking the page ready so that the delayed retry can
                // start clean.
                if (web.failedLoad) { web.failedLoad = false; return; }   // 失败的那次加载结束，等待重试
                if (web.save != null) return;                  // 壳层页由 Bridge.frameLoaded 标记就绪
                web.ready = true;
                // A view paused while it was still loading is muted as soon as its audio hook is
                // in place.
                if (!web.resumed) view.evaluateJavascript("window.__wfpPause&&__wfpPause()", null);  // 处于暂停状态则立即静音
                if (web.host != null) web.host.onWebState(web);
            }

            @Override public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError err) {
                if (!req.isForMainFrame()) return;   // 只处理主框架错误
                GameWeb web = (GameWeb) view.getTag();
                if (web != null) web.failedLoad = true;
                // At most two retries, each 1500 ms after the error: retries go 0 to 1, then 1 to
                // 2, and the third main-frame error calls fail with the error description.
                if (web != null && web.retries < 2 && !web.destroyed) {
                    web.retries++;
                    // The retry is skipped if the view was destroyed or failed for another reason
                    // during the delay.
                    view.postDelayed(() -> { if (!web.destroyed && web.error == null) view.loadUrl(web.url); }, 1500);
                    return;
                }
                fail(view, String.valueOf(err.getDescription()));
            }

            @Override public void onReceivedHttpError(WebView view, WebResourceRequest req, WebResourceResponse resp) {
                // Main-frame HTTP errors fail at once, with no retry.
                if (req.isForMainFrame()) fail(view, "HTTP " + resp.getStatusCode());
            }

            // 同一主机内的 http(s) 导航留在 WebView，其余交给系统打开
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                // Subframe navigations, including the shell's iframe, are never intercepted.
                if (!req.isForMainFrame()) return false;
                Uri uri = req.getUrl();
                String scheme = uri.getScheme();
                if ("http".equals(scheme) || "https".equals(scheme)) {
                    // Only http(s) links on the same host stay in the WebView; if ourHost is null,
                    // every main-frame navigation goes out to the system.
                    if (ourHost != null && ourHost.equals(uri.getHost())) return false;
                }
                // true is returned even when no app can open the link, so the WebView never
                // navigates to it.
                try { activity.startActivity(new Intent(Intent.ACTION_VIEW, uri)); } catch (Exception ignored) {}
                return true;
            }

            private void fail(WebView view, String desc) {
                GameWeb web = (GameWeb) view.getTag();
                if (web == null) return;
                // A non-null error ends probing and retries, and the host learns of it through
                // onWebState.
                web.error = desc;
                if (web.host != null) web.host.onWebState(web);
            }

        });
        return v;
    }

    /* ---- Bridge(壳层页 → 宿主) ---- */

    // 壳层页调用的 JS 接口；回调都切回主线程执行。
    private final class Bridge {
        private final GameWeb web;

        Bridge(GameWeb web) { this.web = web; }

        /**
         * JavascriptInterface methods are called on a WebView background thread, so both methods
         * switch to the UI thread before touching the GameWeb. JSON that fails to parse or handle
         * is dropped.
         */
        @JavascriptInterface public void onMessage(String json) {
            activity.runOnUiThread(() -> { if (!web.destroyed && web.save != null) {
                try { web.save.onMessage(new JSONObject(json)); } catch (Exception ignored) {}
            } });
        }

        @JavascriptInterface public void frameLoaded() {
            // The iframe's onload can fire again if the game navigates inside it; each time, ready
            // is set again and the host is told again.
            activity.runOnUiThread(() -> { if (!web.destroyed && web.error == null) {
                web.ready = true;
                if (!web.resumed) web.view.evaluateJavascript("window.__wfpPause&&__wfpPause()", null);
                if (web.host != null) web.host.onWebState(web);
            } });
        }
    }
}
