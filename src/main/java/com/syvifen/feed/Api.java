/*
 * Wraps the site's HTTP API for the feed: it builds file, game and page addresses, fetches
 * approved submissions and comments as JSON, and turns them into Game and Comment objects.
 * loadFeed, playUrl and comments do their network work through run, which uses a three-thread pool
 * and posts the result or error text back to the main thread, so callbacks may touch views. All
 * requests end in request, which adds the login token to calls under API and turns HTTP errors
 * into HttpError. The shared volatile fields lang, gameDomain and token steer title language,
 * guessed game hosts and authorization for every later call.
 */
package com.syvifen.feed;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 站点公开接口封装。
 * 游戏地址可由主域名推出：g-<submission_ID>.<主域>。
 */
final class Api {

  static final String SITE = at("https://site.example");
  static final String API = SITE + "/api";

  /** 内置执行器：所有回调（含异常）都在主线程执行，调用方无需自行 runOnUiThread */
  private static final ExecutorService IO = Executors.newFixedThreadPool(3);
  /**
   * Bound to the main looper, so anything posted here runs on the UI thread whichever pool thread
   * finished the job.
   */
  private static final Handler MAIN = new Handler(Looper.getMainLooper());

  /** 当前界面语言："zh"中文 / "en"英文 / ""跟随系统。影响标题挑选与地址上的 lang 参数 */
  static volatile String lang = "";
  /** 游戏子域所在的主域名；解析到真实游戏网址时由 learnDomain 校正 */
  static volatile String gameDomain = "games.example";
  /** 登录 token；null=游客。同站 API 请求会自动带上 */
  static volatile String token = null;

  /**
   * The one place the backends' origins are chosen: with the system property syvifen.server set
   * (e.g. http://127.0.0.1:8765, the local server in stubs/), the site, app, play and updates
   * origins all point at it; unset, every address stays as written.
   */
  static String at(String url) {
    String server = System.getProperty("syvifen.server");
    if (server == null || server.isEmpty()) return url;
    return url.replaceFirst("^https://(site|app|play|updates)\\.example", server);
  }

  /** 是否用英文显示 */
  static boolean english() {
    // An explicit choice wins; otherwise the device locale decides, and any language code starting
    // with "zh" counts as Chinese.
    if ("en".equals(lang)) return true;
    if ("zh".equals(lang)) return false;
    return !Locale.getDefault().getLanguage().startsWith("zh");
  }

  /** 拼到游戏/主页地址上的语言参数：先去掉已有的 lang，英文时拼 lang=en */
  static String withLang(String url) {
    if (url == null) return null;
    String base = stripQuery(url);
    String query = url.length() > base.length() ? url.substring(base.length() + 1) : "";
    // When lang came first, as in "lang=zh&b=2", removal leaves "&b=2", so the second replace
    // drops the leading ampersand.
    query = query.replaceAll("(^|&)lang=[^&]*", "").replaceAll("^&", "");
    if (english()) query = query.isEmpty() ? "lang=en" : query + "&lang=en";
    return query.isEmpty() ? base : base + "?" + query;
  }

  /** 去掉查询串 */
  static String stripQuery(String url) {
    int q = url.indexOf('?');
    return q >= 0 ? url.substring(0, q) : url;
  }

  /** 游戏封面缩略图（480x320） */
  static String coverUrl(Game g) {
    // File addresses are built from collectionId, id and the URL-encoded stored file name.
    return API + "/files/" + g.collectionId + "/" + g.id + "/" + enc(g.cover) + "?thumb=480x320";
  }

  /** 游戏图标 */
  static String iconUrl(Game g) {
    // Null here lets callers fall back to the cover.
    if (g.icon == null || g.icon.isEmpty()) return null;
    return API + "/files/" + g.collectionId + "/" + g.id + "/" + enc(g.icon);
  }

  static String guessUrl(Game g) {
    // Uses whatever gameDomain holds now, which stays the default until learnDomain has seen a
    // real play address.
    return withLang("https://g-" + g.id + "." + gameDomain + "/v/0/");
  }

  /** 从解析到的游戏页网址“学习”主域名 */
  static void learnDomain(String gameUrl) {
    try {
      String host = Uri.parse(gameUrl).getHost();
      // Only hosts of the form "g-" plus 15 lowercase letters or digits and a dot qualify; e.g.
      // "g-abc123def456ghi.play.test" sets gameDomain to "play.test", while any other host, a null
      // host or a parse failure leaves it unchanged.
      java.util.regex.Matcher m = java.util.regex.Pattern
          .compile("^g-[a-z0-9]{15}\\.(.+)$").matcher(host == null ? "" : host);
      if (m.find()) gameDomain = m.group(1);
    } catch (Exception ignored) {}
  }

  /** 两个网址是否指向同一个游戏。粗判够用：同域+/v/开头 */
  static boolean sameGameUrl(String a, String b) {
    if (a == null || b == null) return false;
    Uri ua = Uri.parse(a), ub = Uri.parse(b);
    // Queries and fragments are not compared, so addresses differing only in lang still count as
    // the same game.
    return ua.getHost() != null && ua.getHost().equals(ub.getHost())
        && ua.getPath() != null && ua.getPath().startsWith("/v/")
        && ub.getPath() != null && ub.getPath().startsWith("/v/");
  }

  /** 游戏主页 */
  static String gamePage(Game g) {
    return SITE + "/g/" + g.id;
  }

  /**
   * Filled by loadFeed; title, note and description hold the language chosen at load time, while
   * the find fields hold both languages.
   */
  static final class Game {
    String id, collectionId, title, note, description, cover, icon;
    String[] categories;
    int likes, plays, dislikes;
    boolean featured;
    /** 提交创建时间 epoch 毫秒（0=未知，不加新游奖励） */
    long createdMs;
    /** 小写搜索语料（中英标题 / 中英备注含分类名） */
    String findTitle, findNote;
    /** 中英描述全文小写，仅供搜索 */
    String findDesc;
    /** 试玩直链缓存，成功才写入 */
    String playUrl;
  }

  static final class Comment {
    String nickname, body, created;
  }

  // -------------------- 异步封装 --------------------

  interface Cb<T> { void done(T result, String error); }

  /** 可抛异常的取值逻辑（run 会在主线程把异常转成 error 回调） */
  interface Job<T> { T call() throws Exception; }

  static <T> void async(final Cb<T> cb, final Job<T> job) {
    run(cb, job);
  }

  /** feed：拉 approved+有附件 的游戏池，本地加权随机排序 */
  static void loadFeed(Set<String> recent, Cb<List<Game>> cb) {
    run(cb, () -> {
      String filter = "status = \"approved\" && attachment != \"\"";
      String url = API + "/collections/submissions/records?perPage=500&sort=-created&skipTotal=1"
          + "&filter=" + enc(filter)
          + "&fields=" + enc("id,collectionId,title,titleEn,firstNote,firstNoteEn,description,descriptionEn,cover,icon,category,likes,dislikes,plays,featured,created");
      JSONObject doc = getJson(url);
      JSONArray items = doc.getJSONArray("items");
      // The language is fixed once per load, so changing lang later does not retitle games already
      // loaded.
      boolean enResolved = english();
      List<Game> out = new ArrayList<>();
      for (int i = 0; i < items.length(); i++) {
        JSONObject it = items.getJSONObject(i);
        Game g = new Game();
        g.id = it.getString("id");
        g.collectionId = it.optString("collectionId");
        g.title = pick(it, "title", enResolved);
        g.note = pick(it, "firstNote", enResolved);
        g.description = pick(it, "description", enResolved);
        g.cover = it.optString("cover");
        g.icon = it.optString("icon");
        g.likes = it.optInt("likes");
        g.plays = it.optInt("plays");
        g.dislikes = it.optInt("dislikes");
        // Any non-empty featured value counts as featured.
        g.featured = !it.optString("featured").isEmpty();
        // A missing or unparsable created gives 0, which turns off the new-game bonus in arrange.
        g.createdMs = parseTime(it.optString("created"));
        JSONArray cats = it.optJSONArray("category");
        // A missing category array yields an empty array rather than null.
        int ncat = cats == null ? 0 : cats.length();
        g.categories = new String[ncat];
        StringBuilder catText = new StringBuilder();
        for (int k = 0; k < ncat; k++) {
          String cat = cats.optString(k);
          g.categories[k] = cat;
          // Each category goes through Ui.catName with false and with true, and both results join
          // the note corpus.
          catText.append(' ').append(Ui.catName(cat, false)).append(' ')
              .append(Ui.catName(cat, true));
        }
        // 预拼小写语料，搜索时不必每次重拼
        g.findTitle = (it.optString("title") + " " + it.optString("titleEn")).toLowerCase(Locale.ROOT);
        g.findNote = (it.optString("firstNote") + " " + it.optString("firstNoteEn") + catText).toLowerCase(Locale.ROOT);
        g.findDesc = (it.optString("description") + " " + it.optString("descriptionEn")).toLowerCase(Locale.ROOT);
        out.add(g);
      }
      // recent must not be null, since arrange calls contains on it.
      return arrange(out, recent);
    });
  }

  /** 加权洗牌：排序键 u^(1/w)，w 由播放量、赞踩比、精选与一周内新发布（+2）构成。
   *  最近看过的键值减 1，压到后面 */
  static List<Game> arrange(List<Game> pool, Set<String> recent) {
    java.util.Random rnd = new java.util.Random();
    long now = System.currentTimeMillis();
    final Map<Game, Double> keyMap = new HashMap<>();
    for (Game g : pool) {
      // Example: 90 plays give log10(100)=2 and 8 likes with 0 dislikes give 2*9/10=1.8, so w=4.8;
      // featured adds 1 and a post under seven days old adds 2, giving 7.8. No votes give a ratio
      // term of 1, and zero plays give log10(10)=1.
      double w = 1.0 + Math.log10(g.plays + 10) + 2.0 * (g.likes + 1) / (g.likes + g.dislikes + 2)
          + (g.featured ? 1.0 : 0.0);
      if (g.createdMs > 0 && now - g.createdMs < 7L * 24 * 3600 * 1000) w += 2.0;
      // u is in [0,1), so the key is too; a larger w pulls keys toward 1, so heavier games tend to
      // sort earlier without fixing their place.
      double k = Math.pow(rnd.nextDouble(), 1.0 / w);
      // Recent keys move into [-1,0), below every unseen key, so recent games always come after
      // all others while staying shuffled among themselves.
      if (recent.contains(g.id)) k -= 1.0;
      keyMap.put(g, k);
    }
    List<Game> out = new ArrayList<>(pool);
    // Keys are computed once and stored, so the comparator stays consistent; order is descending
    // and the input list is left as it was.
    Collections.sort(out, (a, b) -> Double.compare(keyMap.get(b), keyMap.get(a)));
    return out;
  }

  private static long parseTime(String s) {
    try {
      // A fresh formatter per call keeps this usable from several pool threads, as
      // SimpleDateFormat instances are not thread-safe.
      SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
      f.setTimeZone(TimeZone.getTimeZone("UTC"));
      // Only the first 19 characters are read, as UTC; a shorter or differently shaped string
      // throws and yields 0.
      return f.parse(s.substring(0, 19)).getTime();
    } catch (Exception e) {
      return 0L;
    }
  }

  /** 取试玩链接。成功结果缓存，失败不缓存（便于重试） */
  static void playUrl(final Game g, final Cb<String> cb) {
    // A cached address is delivered synchronously on the calling thread, not through the
    // main-thread post.
    if (g.playUrl != null) { cb.done(g.playUrl, null); return; }
    // Runs on the main thread via run; on error playUrl stays null so the next call fetches again.
    Cb<String> real = (url, err) -> {
      if (url != null) { g.playUrl = url; learnDomain(url); }
      cb.done(url, err);
    };
    run(real, () -> {
      JSONObject doc = getJson(API + "/community/play/" + enc(g.id));
      // A non-playable answer becomes an error callback with the server's reason, or the fallback
      // text given to Ui.L.
      if (!doc.optBoolean("playable"))
        throw new Exception(doc.optString("reason", Ui.L("暂时无法试玩", "This game isn\u2019t available right now")));
      // lang is applied at fetch time, so the cached address keeps the language active then.
      return withLang(doc.getString("url"));
    });
  }

  /** 已审评论（最新50条） */
  static void comments(Game g, Cb<List<Comment>> cb) {
    run(cb, () -> {
      String filter = "submission = \"" + g.id + "\" && status = \"approved\"";
      String url = API + "/collections/comments/records?perPage=50&sort=-created&skipTotal=1"
          + "&fields=nickname,body,created&filter=" + enc(filter);
      JSONArray items = getJson(url).getJSONArray("items");
      List<Comment> out = new ArrayList<>();
      for (int i = 0; i < items.length(); i++) {
        JSONObject it = items.getJSONObject(i);
        Comment c = new Comment();
        c.nickname = it.optString("nickname");
        c.body = it.optString("body");
        c.created = it.optString("created");
        out.add(c);
      }
      return out;
    });
  }

  private static <T> void run(final Cb<T> cb, final Job<T> job) {
    // On success cb gets the result with a null error; on failure it gets null and the message.
    IO.execute(() -> {
      try {
        final T res = job.call();
        MAIN.post(() -> cb.done(res, null));
      } catch (Exception e) {
        // Exceptions without a message still give a non-null error text.
        final String msg = e.getMessage() != null ? e.getMessage() : e.toString();
        MAIN.post(() -> cb.done(null, msg));
      }
    });
  }

  // -------------------- 低层 --------------------

  private static String pick(JSONObject it, String base, boolean enResolved) {
    // 想看英文：有英文版用英文，没有则回退中文
    String en = enResolved ? it.optString(base + "En") : "";
    // In Chinese mode the English field is never read; an empty English value falls back to the
    // base field.
    return en.isEmpty() ? it.optString(base) : en;
  }

  /** 携带 HTTP 状态码的请求错误 */
  static final class HttpError extends Exception {
    final int code;
    HttpError(int code, String msg) { super(msg); this.code = code; }
  }

  /** GET 拉字节 */
  static byte[] get(String url) throws Exception {
    return request("GET", url, null);
  }

  /** 通用请求：统一 UA；同站 API 请求自动带 token */
  static byte[] request(String method, String url, JSONObject body) throws Exception {
    return request(method, url, body, null, null);
  }

  /** 同上，可带一个额外请求头；给了额外头时不再附带 token */
  static byte[] request(String method, String url, JSONObject body,
                        String header, String value) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    c.setConnectTimeout(15000);
    c.setReadTimeout(30000);
    c.setRequestMethod(method);
    c.setRequestProperty("User-Agent", "FeedClient/" + BuildInfo.VERSION + " (Android)");
    // Read once so the check and the header use the same token even if another thread changes it.
    String authToken = token;
    if (header != null) c.setRequestProperty(header, value);
    else if (authToken != null && url.startsWith(API)) c.setRequestProperty("Authorization", authToken);
    try {
      if (body != null) {
        byte[] payload = body.toString().getBytes("UTF-8");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.setFixedLengthStreamingMode(payload.length);
        try (OutputStream os = c.getOutputStream()) { os.write(payload); }
      }
      int code = c.getResponseCode();
      // For status 400 and up the body comes from the error stream, which may be null and then
      // leaves an empty body.
      InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      if (is != null) {
        byte[] buf = new byte[16384];
        int n;
        while ((n = is.read(buf)) > 0) out.write(buf, 0, n);
        is.close();
      }
      // Both paths disconnect in the finally block.
      if (code >= 400) throw new HttpError(code, errorText(code, out.toString("UTF-8")));
      return out.toByteArray();
    } finally {
      c.disconnect();
    }
  }

  /** 从错误体取出可读信息（字段校验错在 data 子对象里），取不到则 "HTTP 码" */
  private static String errorText(int code, String body) {
    // Example: {"data":{"email":{"message":"X"}},"message":"Y"} gives "X"; without data it gives
    // "Y"; a non-JSON body gives "HTTP 400". Only the first key of data is checked.
    try {
      JSONObject doc = new JSONObject(body);
      JSONObject data = doc.optJSONObject("data");
      if (data != null && data.length() > 0) {
        java.util.Iterator<String> it = data.keys();
        JSONObject first = data.optJSONObject(it.next());
        if (first != null && !first.optString("message").isEmpty())
          return first.optString("message");
      }
      if (!doc.optString("message").isEmpty()) return doc.optString("message");
    } catch (Exception ignored) {}
    return "HTTP " + code;
  }

  /** JSON 请求：method + API 下的路径 + body → 响应 JSONObject（空响应得空对象） */
  static JSONObject json(String method, String pathAfterApi, JSONObject body) throws Exception {
    byte[] data = request(method, API + pathAfterApi, body);
    // An empty body gives an empty object instead of a parse error.
    return data.length == 0 ? new JSONObject() : new JSONObject(new String(data, "UTF-8"));
  }

  private static JSONObject getJson(String url) throws Exception {
    byte[] data = get(url);
    return new JSONObject(new String(data, "UTF-8"));
  }

  /** URLEncoder 把空格编成 +，这里换成 %20 */
  static String enc(String s) {
    // Example: "a b+c" encodes to "a+b%2Bc", then becomes "a%20b%2Bc"; real plus signs are already
    // %2B, so only spaces change.
    try { return URLEncoder.encode(s, "UTF-8").replace("+", "%20"); }
    catch (Exception e) { return s; }
  }

  private Api() {}
}
