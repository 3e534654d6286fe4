package com.syvifen.feed;

import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

// The PocketBase account session: sign-in, sign-out, the OAuth sign-in flow, and the
// like/favorite/comment writes + the in-memory vote/favorite maps.
final class Account {

  // Deep link the OAuth flow returns to.
  static final String APP_RETURN = "syvifen://auth";

  // Notified on every signed-in ⇄ signed-out transition (and when the vote maps load).
  interface Listener { void onAccountChanged(); }

  private final SharedPreferences prefs;
  private final Listener listener;

  private String userId, nickname, email;
  // Vote state: "submissionId" -> {voteRecordId, "like"|"dislike"}; favorite state:
  // "submissionId" -> favoriteRecordId, most recent first.
  private final Map<String, String[]> votes = new HashMap<>();
  private final Map<String, String> favs = new LinkedHashMap<>();
  private boolean votesLoaded;

  Account(SharedPreferences prefs, Listener listener) {
    this.prefs = prefs;
    this.listener = listener;
    Api.token = prefs.getString("pb_token", null);
    userId = prefs.getString("pb_uid", null);
    nickname = prefs.getString("pb_nick", null);
    email = prefs.getString("pb_email", null);
  }

  boolean signedIn() { return Api.token != null && userId != null; }
  String userId() { return userId; }
  String email() { return email != null ? email : ""; }
  String displayName() {
    if (nickname != null && !nickname.isEmpty()) return nickname;
    if (email != null && email.contains("@")) return email.substring(0, email.indexOf('@'));
    return Ui.L("玩家", "Player");
  }
  String shortLabel() {
    if (!signedIn()) return Ui.L("登录", "Sign in");
    String n = displayName();
    return n.length() > 4 ? n.substring(0, 4) + "…" : n;
  }

  // Validate the stored session. A 401/403 means the session truly expired → sign out; any
  // other failure keeps the user signed in.
  void refresh() {
    if (!signedIn()) return;
    Api.async((r, err) -> {
      if (r != null) { save(r); loadVotes(); }
      else if (err != null && err.startsWith("401")) signOut();
      else loadVotes();
    }, () -> {
      try { return Api.json("POST", "/collections/users/auth-refresh", new JSONObject()); }
      catch (Api.HttpError e) { if (e.code == 401 || e.code == 403) throw new Exception("401"); throw e; }
    });
  }

  void signIn(String identity, String password, Api.Cb<Boolean> cb) {
    Api.async((r, err) -> {
      if (r == null) { cb.done(null, friendly(err)); return; }
      save(r); loadVotes(); cb.done(true, null);
    }, () -> {
      JSONObject b = new JSONObject();
      b.put("identity", identity.trim());
      b.put("password", password);
      return Api.json("POST", "/collections/users/auth-with-password", b);
    });
  }

  void register(String e, String p, String nick, Api.Cb<Boolean> cb) {
    Api.async((r, err) -> {
      if (r == null) { cb.done(null, friendly(err)); return; }
      save(r); loadVotes(); cb.done(true, null);
    }, () -> {
      JSONObject b = new JSONObject();
      b.put("email", e.trim());
      b.put("password", p);
      b.put("passwordConfirm", p);
      if (!nick.trim().isEmpty()) b.put("nickname", nick.trim());
      Api.json("POST", "/collections/users/records", b);
      JSONObject login = new JSONObject();
      login.put("identity", e.trim());
      login.put("password", p);
      return Api.json("POST", "/collections/users/auth-with-password", login);
    });
  }

  void signOut() {
    Api.token = null; userId = null; nickname = null; email = null;
    votes.clear(); favs.clear(); votesLoaded = false;
    prefs.edit().remove("pb_token").remove("pb_uid").remove("pb_nick").remove("pb_email").apply();
    listener.onAccountChanged();
  }

  // ---- OAuth: the configured providers and the one-tap auth URL. ----

  // Resolves to a JSONArray of {name, label, custom} for each enabled provider (oidc
  // excluded), or an empty array when the OAuth callback page doesn't lead back to the app.
  void oauthProviders(Api.Cb<JSONArray> cb) {
    Api.async(cb, () -> {
      // Only offer OAuth once the callback page links back to the app.
      String cbHtml = new String(Api.get(Api.at("https://app.example/oauth-callback.html")), "UTF-8");
      JSONArray out = new JSONArray();
      if (!cbHtml.contains(APP_RETURN)) return out;
      JSONObject methods = Api.json("GET", "/community/auth-methods", null);
      JSONObject oauthDisplay = methods.optJSONObject("oauthDisplay");
      JSONArray customArr = methods.optJSONArray("custom");
      JSONArray oauthArr = methods.optJSONArray("oauth");
      java.util.Set<String> customSet = new HashSet<>();
      if (customArr != null) for (int i = 0; i < customArr.length(); i++) customSet.add(customArr.optString(i));
      LinkedHashSet<String> order = new LinkedHashSet<>();
      if (oauthArr != null) for (int i = 0; i < oauthArr.length(); i++) order.add(oauthArr.optString(i));
      order.addAll(customSet);
      for (String name : order) {
        if (name.isEmpty() || "oidc".equals(name)) continue;
        String label = (oauthDisplay != null && !oauthDisplay.optString(name).isEmpty())
            ? oauthDisplay.optString(name) : providerLabel(name);
        out.put(new JSONObject().put("name", name).put("label", label).put("custom", customSet.contains(name)));
      }
      return out;
    });
  }

  private static String providerLabel(String n) {
    switch (n) {
      case "google": return "Google"; case "github": return "GitHub";
      case "facebook": return "Facebook"; case "microsoft": return "Microsoft";
      case "discord": return "Discord"; case "reddit": return "Reddit";
      case "tiktok": return "TikTok"; case "twitter": return "X";
      default: return n;
    }
  }

  // The one-tap auth URL for a provider. Custom providers come from /community/oauth/start,
  // built-ins from the users collection's auth-methods. The state is replaced by an encoded
  // bundle (state, code verifier, provider, return link, custom flag) and the encoded
  // callback URL is appended.
  void oauthUrl(String providerName, boolean custom, Api.Cb<String> cb) {
    Api.async(cb, () -> {
      JSONObject entry = null;
      if (custom) {
        entry = Api.json("GET", "/community/oauth/start?provider=" + Api.enc(providerName), null);
      } else {
        JSONObject data = Api.json("GET", "/collections/users/auth-methods", null);
        JSONObject oauth2 = data.optJSONObject("oauth2");
        JSONArray providers = oauth2 == null ? null : oauth2.optJSONArray("providers");
        for (int i = 0; providers != null && i < providers.length(); i++)
          if (providerName.equals(providers.getJSONObject(i).optString("name"))) {
            entry = providers.getJSONObject(i);
          }
      }
      if (entry == null || !entry.optString("authURL").contains("state=")) {
        throw new Exception(Ui.L("暂时不能用这种方式登录", "This sign-in method isn't available"));
      }
      final String callback = Api.at("https://app.example/oauth-callback.html");
      String stateToken = Base64.encodeToString(new JSONObject()
          .put("s", entry.getString("state"))
          .put("v", entry.optString("codeVerifier", "none"))
          .put("pr", entry.optString("name", providerName))
          .put("o", APP_RETURN)
          .put("c", custom ? 1 : 0).toString().getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
      String q = entry.getString("authURL").replaceFirst("([?&])state=[^&]*", "$1state=" + stateToken);
      return q + Api.enc(callback);
    });
  }

  // Fold an APP_RETURN Uri into a session: the callback puts the relayed token (or an
  // error message) in the fragment.
  void finishOAuth(Uri data, Api.Cb<Boolean> cb) {
    String frag = data.getEncodedFragment();
    if (frag == null) {
      cb.done(null, Ui.L("登录没有完成", "Sign-in was not completed"));
      return;
    }
    Uri frags = Uri.parse("x:/?" + frag);
    String token = frags.getQueryParameter("token");
    String relay = frags.getQueryParameter("oauth_relay");
    if (!"1".equals(relay) || token == null || token.isEmpty()) {
      String msg = frags.getQueryParameter("msg");
      cb.done(null, msg == null || msg.isEmpty()
          ? Ui.L("登录没有完成", "Sign-in was not completed") : msg);
      return;
    }
    // Validate the relayed token in the background; restore the previous token on failure.
    String prevToken = Api.token;
    Api.async((r, err) -> {
      if (r == null) { Api.token = prevToken; cb.done(null, friendly(err)); return; }
      save(r); loadVotes(); cb.done(true, null);
    }, () -> {
      Api.token = token;
      return Api.json("POST", "/collections/users/auth-refresh", new JSONObject());
    });
  }

  private void save(JSONObject r) {
    String tok = r.optString("token");
    JSONObject rec = r.optJSONObject("record");
    if (tok.isEmpty() || rec == null) return;
    Api.token = tok;
    userId = rec.optString("id");
    nickname = rec.optString("nickname");
    email = rec.optString("email");
    prefs.edit().putString("pb_token", tok).putString("pb_uid", userId)
        .putString("pb_nick", nickname).putString("pb_email", email).apply();
    listener.onAccountChanged();
  }

  private static String friendly(String err) {
    if (err == null) return Ui.L("操作失败，请重试", "Something went wrong");
    if (err.contains("Failed to authenticate")) return Ui.L("邮箱或密码不对", "Wrong email or password");
    if (err.contains("unique") || err.contains("already")) return Ui.L("这个邮箱已经注册过，请直接登录", "This email is already registered");
    if (err.contains("Unable to resolve host") || err.contains("timeout") || err.contains("timed out")) return Ui.L("网络不通，请稍后再试", "Network error, try again");
    return err;
  }

  // ---- Vote/favorite state ----

  boolean liked(String id) { String[] v = votes.get(id); return v != null && "like".equals(v[1]); }

  // Called after sign-in and on refresh: load the user's existing like/favorite records
  // (favorites newest first, votes up to 10 pages of 500).
  private void loadVotes() {
    if (!signedIn()) return;
    final String uid = userId;
    Api.async((r, err) -> {
      if (r == null || !uid.equals(userId)) return;
      votes.clear(); favs.clear();
      for (Map.Entry<String, String[]> e : r.entrySet()) {
        if ("fav".equals(e.getValue()[1])) favs.put(e.getKey().substring(4), e.getValue()[0]);
        else votes.put(e.getKey(), e.getValue());
      }
      votesLoaded = true;
      listener.onAccountChanged();
    }, () -> {
      Map<String, String[]> m = new LinkedHashMap<>();
      JSONArray favArr = Api.json("GET", "/collections/game_favorites/records?perPage=500&skipTotal=1&sort=-created&fields=id,submission&filter="
          + Api.enc("user = \"" + uid + "\""), null).getJSONArray("items");
      for (int i = 0; i < favArr.length(); i++) {
        JSONObject it = favArr.getJSONObject(i);
        m.put("fav:" + it.getString("submission"), new String[]{it.getString("id"), "fav"});
      }
      for (int page = 1; page <= 10; page++) {
        JSONArray items = Api.json("GET", "/collections/game_votes/records?perPage=500&skipTotal=1&page=" + page
            + "&fields=id,submission,value&filter=" + Api.enc("user = \"" + uid + "\""), null).getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
          JSONObject it = items.getJSONObject(i);
          m.put(it.getString("submission"), new String[]{it.getString("id"), it.getString("value")});
        }
        if (items.length() < 500) break;
      }
      return m;
    });
  }

  // Like toggle — optimistic update of the totals and the vote map, rolled back if the
  // request fails.
  void toggleLike(Api.Game g, Api.Cb<Boolean> cb) {
    final String[] cur = votes.get(g.id);
    final boolean liked = cur != null && "like".equals(cur[1]);
    final boolean disliked = cur != null && "dislike".equals(cur[1]);
    g.likes += liked ? -1 : 1;
    if (disliked) g.dislikes = Math.max(0, g.dislikes - 1);
    if (liked) votes.remove(g.id);
    else votes.put(g.id, new String[]{ cur == null ? "" : cur[0], "like" });
    final String uid = userId;
    Api.async((recId, err) -> {
      if (err != null) {
        g.likes += liked ? 1 : -1;
        if (disliked) g.dislikes++;
        if (cur != null) votes.put(g.id, cur); else votes.remove(g.id);
        cb.done(null, err); return;
      }
      if (recId != null) votes.put(g.id, new String[]{ recId, "like" });
      cb.done(!liked, null);
    }, () -> {
      if (liked) { Api.json("DELETE", "/collections/game_votes/records/" + cur[0], null); return null; }
      if (disliked) {
        JSONObject b = new JSONObject(); b.put("value", "like");
        Api.json("PATCH", "/collections/game_votes/records/" + cur[0], b);
        return cur[0];
      }
      JSONObject b = new JSONObject();
      b.put("submission", g.id); b.put("user", uid); b.put("value", "like");
      return Api.json("POST", "/collections/game_votes/records", b).getString("id");
    });
  }

  boolean votesLoaded() { return votesLoaded; }

  // Favorites are stored in the "game_favorites" collection.
  boolean favorited(String id) { return favs.containsKey(id); }

  // Ids the signed-in user has favourited, most recent first (the order loadVotes read).
  java.util.List<String> favoriteIds() { return new java.util.ArrayList<>(favs.keySet()); }

  // Put an id at the front of the favourites order (for an optimistic add).
  private void putFavFirst(String id, String recId) {
    Map<String, String> copy = new LinkedHashMap<>(favs);
    favs.clear();
    favs.put(id, recId);
    copy.remove(id);
    favs.putAll(copy);
  }

  void toggleFavorite(Api.Game g, Api.Cb<Boolean> cb) {
    final String cur = favs.get(g.id);
    final String uid = userId;
    if (cur != null) favs.remove(g.id); else putFavFirst(g.id, "");
    Api.async((recId, err) -> {
      if (err != null) {
        if (cur != null) favs.put(g.id, cur); else favs.remove(g.id);
        cb.done(null, err); return;
      }
      if (cur == null && favs.containsKey(g.id)) favs.put(g.id, recId);
      cb.done(cur == null, null);
    }, () -> {
      if (cur != null) { Api.json("DELETE", "/collections/game_favorites/records/" + cur, null); return null; }
      JSONObject b = new JSONObject();
      b.put("submission", g.id); b.put("user", uid);
      return Api.json("POST", "/collections/game_favorites/records", b).getString("id");
    });
  }

  // Posts a comment then briefly polls while its status is "pending"; returns the last status seen.
  void comment(Api.Game g, String text, Api.Cb<String> cb) {
    Api.async(cb, () -> {
      JSONObject b = new JSONObject();
      b.put("submission", g.id);
      b.put("body", text.trim());
      JSONObject rec = Api.json("POST", "/collections/comments/records", b);
      String id = rec.optString("id"), st = rec.optString("status", "pending");
      for (int i = 0; i < 3 && "pending".equals(st) && !id.isEmpty(); i++) {
        Thread.sleep(1200);
        try { st = Api.json("GET", "/collections/comments/records/" + id + "?fields=status", null).optString("status", st); }
        catch (Exception e) { break; }
      }
      return st;
    });
  }
}
