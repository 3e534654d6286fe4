#!/usr/bin/env python3
"""Stand-in for the app's web services, on one local port (not the real backends).

It serves what the app calls on its four origins, once -Dsyvifen.server points them here:
the site's PocketBase-style REST under /api (games, files, users, votes, favourites, comments,
play addresses, events and play pulses), the OAuth callback page, the cloud-save API under
/api/saves/v1 and the update manifest /app/latest.json with the package it names.
Everything is computed from stubs/seed.json, the files in stubs/app and the requests; state
lives in memory until the server stops.  Usage: python3 stubs/server.py [port]  (default 8765)
"""
import base64
import hashlib
import json
import os
import re
import secrets
import struct
import sys
import time
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from threading import Lock
from urllib.parse import parse_qs, quote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
SEED = json.load(open(os.path.join(HERE, "seed.json"), encoding="utf-8"))
LOCK = Lock()
DB = {"submissions": SEED["submissions"], "comments": SEED["comments"], "users": [],
      "game_votes": [], "game_favorites": []}
PASSWORDS = {}          # user id -> password
TOKENS = {}             # auth token -> user id
SAVE_TOKENS = {}        # save token -> (user id, exp)
SAVES = {}              # (user id, game id) -> {rev, data, updated, host, backups}
OAUTH = {}              # state -> {provider, verifier}
CODES = {}              # code -> {state, login}
EVENTS = []             # every event the app reported
SECONDS = {}            # game id -> pulsed seconds
OWNED = ("game_votes", "game_favorites")
for _game in DB["submissions"]:
    _game.setdefault("collectionId", "pbc_submissions")


def now():
    return time.strftime("%Y-%m-%d %H:%M:%S", time.gmtime()) + ".000Z"


def new_id():
    return "".join(secrets.choice("abcdefghijklmnopqrstuvwxyz0123456789") for _ in range(15))


def version_code(name):
    code = 0
    parts = name.split(".")
    for i in range(3):
        code = code * 100 + (int(parts[i]) if i < len(parts) else 0)
    return code


def matches(rec, flt):
    """The filters the app sends: clauses joined by &&, each `field = "v"` or `field != "v"`."""
    for clause in filter(None, (c.strip() for c in flt.split("&&"))):
        m = re.fullmatch(r'(\w+)\s*(!=|=)\s*"(.*)"', clause)
        if not m:
            raise ValueError("bad filter: " + clause)
        value = rec.get(m.group(1), "")
        same = str(value) == m.group(3)
        if (m.group(2) == "=") != same:
            return False
    return True


def png(width, height, rgb):
    raw = b"".join(b"\x00" + bytes(rgb) * width for _ in range(height))
    def chunk(kind, data):
        body = kind + data
        return struct.pack(">I", len(data)) + body + struct.pack(">I", zlib.crc32(body) & 0xFFFFFFFF)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


class Fail(Exception):
    def __init__(self, code, message, data=None):
        super().__init__(message)
        self.code, self.message, self.data = code, message, data or {}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        sys.stdout.write("%s %s %s\n" % (self.command, self.path, args[1] if len(args) > 1 else ""))
        sys.stdout.flush()

    def do_GET(self): self.handle_any()
    def do_POST(self): self.handle_any()
    def do_PUT(self): self.handle_any()
    def do_PATCH(self): self.handle_any()
    def do_DELETE(self): self.handle_any()

    # ---- plumbing ----
    def origin(self):
        return "http://" + self.headers.get("Host", "127.0.0.1")

    def body(self):
        return json.loads(self.raw or b"{}")

    def send(self, code, payload, ctype="application/json", headers=None):
        data = payload if isinstance(payload, bytes) else (
            payload.encode("utf-8") if isinstance(payload, str) else json.dumps(payload).encode("utf-8"))
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.send_header("Cache-Control", "no-store")
        for k, v in (headers or {}).items():
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(data)

    def user(self, required=True):
        uid = TOKENS.get(self.headers.get("Authorization", ""))
        if uid is None and required:
            raise Fail(401, "The request requires valid record authorization token.")
        return next((u for u in DB["users"] if u["id"] == uid), None)

    def handle_any(self):
        url = urlsplit(self.path)
        n = int(self.headers.get("Content-Length") or 0)
        self.raw = self.rfile.read(n) if n else b""
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        try:
            with LOCK:
                self.route(url.path, query)
        except Fail as f:
            self.send(f.code, {"code": f.code, "message": f.message, "data": f.data})
        except (ValueError, KeyError) as e:
            self.send(400, {"code": 400, "message": "Something went wrong: %s" % e, "data": {}})

    def route(self, path, q):
        m = self.command
        if m == "GET" and path == "/oauth-callback.html":
            return self.oauth_callback(q)
        if m == "GET" and path == "/oauth/authorize":
            return self.oauth_authorize(q)
        if m == "GET" and path == "/app/latest.json":
            return self.latest()
        if m == "GET" and path.startswith("/app/"):
            return self.apk(path[5:])
        if m == "GET" and re.fullmatch(r"/play/\w+/v/0/(__zjsave)?", path):
            return self.send(200, "<!doctype html><title>%s</title><canvas></canvas>" % path.split("/")[2],
                             "text/html; charset=utf-8")
        if m == "GET" and path.startswith("/api/files/"):
            return self.file(path, q)
        if path.startswith("/api/saves/v1/me/games/"):
            return self.save(path.rsplit("/", 1)[1])
        if m == "GET" and path.startswith("/api/community/play/"):
            return self.play(path.rsplit("/", 1)[1])
        if m == "POST" and path == "/api/community/play/pulse":
            b = self.body()
            SECONDS[b["submission"]] = SECONDS.get(b["submission"], 0) + int(b.get("seconds", 0))
            return self.send(200, {"ok": True, "seconds": SECONDS[b["submission"]]})
        if m == "POST" and path == "/api/community/events":
            return self.events(self.body())
        if m == "POST" and path == "/api/community/saves/token":
            u = self.user()
            tok, exp = secrets.token_hex(16), int(time.time()) + 3600
            SAVE_TOKENS[tok] = (u["id"], exp)
            return self.send(200, {"token": tok, "exp": exp, "api": "/api/saves/v1"})
        if m == "GET" and path == "/api/community/auth-methods":
            o = SEED["oauth"]
            return self.send(200, {"oauth": o["builtin"], "custom": o["custom"], "oauthDisplay": o["display"]})
        if m == "GET" and path == "/api/community/oauth/start":
            if q.get("provider") not in SEED["oauth"]["custom"]:
                raise Fail(404, "Unknown provider.")
            return self.send(200, self.provider(q["provider"]))
        if m == "GET" and path == "/api/collections/users/auth-methods":
            return self.send(200, {"password": {"enabled": True}, "oauth2": {"enabled": True, "providers":
                             [self.provider(p) for p in SEED["oauth"]["builtin"]]}})
        if m == "POST" and path == "/api/collections/users/auth-with-password":
            b = self.body()
            u = next((u for u in DB["users"] if u["email"] == b.get("identity")), None)
            if u is None or PASSWORDS[u["id"]] != b.get("password"):
                raise Fail(400, "Failed to authenticate.")
            return self.send(200, self.session(u))
        if m == "POST" and path == "/api/collections/users/auth-refresh":
            return self.send(200, self.session(self.user()))
        r = re.fullmatch(r"/api/collections/(\w+)/records(?:/(\w+))?", path)
        if r and r.group(1) in DB:
            return self.records(r.group(1), r.group(2), q)
        raise Fail(404, "The requested resource wasn't found.")

    # ---- records ----
    def records(self, coll, rid, q):
        rows, m = DB[coll], self.command
        if coll == "users" and m != "POST":
            raise Fail(403, "Only the record owner may do this.")
        if m == "GET" and rid is None:
            me = self.user(required=coll in OWNED)
            seen = [r for r in rows if self.visible(coll, r, me) and matches(r, q.get("filter", ""))]
            sort = q.get("sort", "")
            if sort:
                seen.sort(key=lambda r: r.get(sort.lstrip("-"), ""), reverse=sort.startswith("-"))
            per, page = int(q.get("perPage", 30)), int(q.get("page", 1))
            items = [self.pick(r, q.get("fields")) for r in seen[(page - 1) * per: page * per]]
            out = {"page": page, "perPage": per, "items": items}
            if q.get("skipTotal") != "1":
                out["totalItems"] = len(seen)
            return self.send(200, out)
        if m == "POST" and rid is None:
            return self.send(200, self.create(coll, self.body()))
        rec = next((r for r in rows if r["id"] == rid), None)
        me = self.user(required=coll in OWNED or m != "GET")
        if rec is None or not self.visible(coll, rec, me):
            raise Fail(404, "The requested resource wasn't found.")
        if m == "GET":
            # The plain review rule: a pending comment without a link is approved once its
            # author looks at it again; one with a link stays pending.
            if coll == "comments" and rec["status"] == "pending" and "http" not in rec["body"]:
                rec["status"] = "approved"
            return self.send(200, self.pick(rec, q.get("fields")))
        if rec.get("user") != me["id"]:
            raise Fail(403, "Only the record owner may do this.")
        if m == "PATCH":
            rec.update({k: v for k, v in self.body().items() if k in ("value",)})
            rec["updated"] = now()
            return self.send(200, rec)
        if m == "DELETE":
            if coll == "game_votes":
                self.count(rec["submission"], rec["value"], -1)
            rows.remove(rec)
            return self.send(204, b"")
        raise Fail(405, "Method not allowed.")

    def visible(self, coll, rec, me):
        if coll in OWNED:
            return me is not None and rec["user"] == me["id"]
        if coll == "submissions":
            return rec["status"] == "approved"
        if coll == "comments":
            return rec["status"] == "approved" or (me is not None and rec["user"] == me["id"])
        return True

    def create(self, coll, b):
        if coll == "users":
            return self.register(b)
        me = self.user()
        game = next((g for g in DB["submissions"] if g["id"] == b.get("submission")
                     and g["status"] == "approved"), None)
        if game is None:
            raise Fail(400, "Failed to create record.", {"submission": {"code": "validation_missing_rel_records",
                                                                       "message": "Unknown game."}})
        rec = {"id": new_id(), "submission": game["id"], "user": me["id"], "created": now()}
        if coll == "comments":
            text = str(b.get("body", "")).strip()
            if not text:
                raise Fail(400, "Failed to create record.", {"body": {"code": "validation_required",
                                                                     "message": "Cannot be blank."}})
            rec.update(body=text, status="pending", nickname=me["nickname"] or me["email"].split("@")[0])
        elif coll == "game_votes":
            if b.get("value") not in ("like", "dislike"):
                raise Fail(400, "Failed to create record.", {"value": {"code": "validation_invalid_value",
                                                                      "message": "Must be like or dislike."}})
            if any(v for v in DB[coll] if v["user"] == me["id"] and v["submission"] == game["id"]):
                raise Fail(400, "Failed to create record.", {"submission": {"code": "validation_not_unique",
                                                                           "message": "Value must be unique."}})
            rec["value"] = b["value"]
            self.count(game["id"], b["value"], 1)
        DB[coll].append(rec)
        return rec

    def count(self, gid, value, step):
        game = next(g for g in DB["submissions"] if g["id"] == gid)
        key = "likes" if value == "like" else "dislikes"
        game[key] = max(0, game[key] + step)

    @staticmethod
    def pick(rec, fields):
        if not fields:
            return dict(rec)
        return {k: rec[k] for k in fields.split(",") if k in rec}

    # ---- users ----
    def register(self, b):
        email, pw = str(b.get("email", "")).strip(), str(b.get("password", ""))
        errors = {}
        if not re.fullmatch(r"[^@\s]+@[^@\s]+\.[^@\s]+", email):
            errors["email"] = {"code": "validation_is_email", "message": "Must be a valid email address."}
        elif any(u["email"] == email for u in DB["users"]):
            errors["email"] = {"code": "validation_not_unique", "message": "Value must be unique."}
        if len(pw) < 8:
            errors["password"] = {"code": "validation_length_out_of_range",
                                  "message": "The length must be between 8 and 72."}
        elif b.get("passwordConfirm") != pw:
            errors["passwordConfirm"] = {"code": "validation_values_mismatch", "message": "Values don't match."}
        if errors:
            raise Fail(400, "Failed to create record.", errors)
        return self.add_user(email, str(b.get("nickname", "")), pw)

    @staticmethod
    def add_user(email, nickname, pw):
        u = {"id": new_id(), "email": email, "nickname": nickname, "created": now()}
        DB["users"].append(u)
        PASSWORDS[u["id"]] = pw
        return u

    @staticmethod
    def session(u):
        tok = secrets.token_hex(24)
        TOKENS[tok] = u["id"]
        return {"token": tok, "record": u}

    # ---- OAuth ----
    def provider(self, name):
        state, verifier = secrets.token_urlsafe(12), secrets.token_urlsafe(32)
        OAUTH[state] = {"provider": name, "verifier": verifier}
        return {"name": name, "displayName": name, "state": state, "codeVerifier": verifier,
                "authURL": "%s/oauth/authorize?provider=%s&state=%s&redirect_uri=" % (self.origin(), name, state)}

    def oauth_authorize(self, q):
        """The provider's sign-in page: a form for a login name, then a redirect with a code."""
        if "login" not in q:
            page = ("<!doctype html><form><input name=login value=player>"
                    + "".join('<input type=hidden name="%s" value="%s">' % (k, v.replace('"', "&quot;"))
                              for k, v in q.items())
                    + "<button>Authorize %s</button></form>" % q.get("provider", ""))
            return self.send(200, page, "text/html; charset=utf-8")
        code = secrets.token_urlsafe(16)
        CODES[code] = {"state": q["state"], "login": q["login"]}
        return self.send(302, b"", headers={"Location": "%s%sstate=%s&code=%s" % (
            q["redirect_uri"], "&" if "?" in q["redirect_uri"] else "?", quote(q["state"]), code)})

    def oauth_callback(self, q):
        """Without a code: the page that leads back to the app. With one: the code is traded
        for a session and the browser is sent to the app's return link with the token."""
        if "code" not in q:
            return self.send(200, "<!doctype html><p>Returning to syvifen://auth …</p>", "text/html; charset=utf-8")
        bundle = json.loads(base64.urlsafe_b64decode(q["state"] + "=" * (-len(q["state"]) % 4)))
        grant, start = CODES.pop(q["code"], None), OAUTH.pop(bundle.get("s"), None)
        back = bundle.get("o", "syvifen://auth")
        if grant is None or start is None or grant["state"] != q["state"] or start["verifier"] != bundle.get("v"):
            return self.send(302, b"", headers={"Location": back + "#msg=" + quote("Sign-in expired, try again")})
        email = "%s@%s.oauth.example" % (grant["login"], start["provider"])
        u = next((u for u in DB["users"] if u["email"] == email), None) \
            or self.add_user(email, grant["login"], secrets.token_hex(16))
        return self.send(302, b"", headers={"Location": back + "#oauth_relay=1&token=" + self.session(u)["token"]})

    # ---- play, files, events ----
    def play(self, gid):
        game = next((g for g in DB["submissions"] if g["id"] == gid and g["status"] == "approved"), None)
        if game is None:
            raise Fail(404, "The requested resource wasn't found.")
        if game.get("playable", True) is False:
            return self.send(200, {"playable": False, "reason": game.get("reason", "")})
        return self.send(200, {"playable": True, "url": "%s/play/%s/v/0/" % (self.origin(), gid)})

    def file(self, path, q):
        parts = path.split("/")
        if len(parts) != 6 or not any(g["id"] == parts[4] and parts[5] in (g["cover"], g["icon"])
                                      for g in DB["submissions"]):
            raise Fail(404, "The requested resource wasn't found.")
        w, h = (int(n) for n in q.get("thumb", "64x64").split("x"))
        rgb = hashlib.md5(parts[5].encode()).digest()[:3]
        return self.send(200, png(w, h, rgb), "image/png")

    def events(self, b):
        for e in b.get("events", []):
            EVENTS.append(dict(e, clientId=b.get("clientId")))
            if e.get("kind") == "play_start":
                game = next((g for g in DB["submissions"] if g["id"] == e.get("game")), None)
                if game:
                    game["plays"] += 1
        return self.send(200, {"ok": True, "stored": len(EVENTS)})

    # ---- cloud saves ----
    def save(self, gid):
        uid, exp = SAVE_TOKENS.get(self.headers.get("X-Save-Token", ""), (None, 0))
        if uid is None or exp < time.time():
            raise Fail(401, "Missing or expired save token.")
        cur = SAVES.get((uid, gid), {"rev": 0, "data": {}, "backups": []})
        if self.command == "GET":
            return self.send(200, {"save": {k: v for k, v in cur.items() if k != "backups"}})
        if self.command != "PUT":
            raise Fail(405, "Method not allowed.")
        b = self.body()
        entry = {"data": b.get("data", {}), "host": b.get("host", ""), "device": b.get("device", ""),
                 "updated": now()}
        if b.get("baseRev", 0) != cur["rev"] and b.get("onConflict") != "overwrite":
            cur["backups"].append(entry)
            SAVES[(uid, gid)] = cur
            return self.send(409, {"ok": False, "conflict": True, "rev": cur["rev"]})
        if cur["rev"]:
            cur["backups"].append({k: cur[k] for k in ("data", "host", "updated")})
        SAVES[(uid, gid)] = dict(entry, rev=cur["rev"] + 1, backups=cur["backups"])
        return self.send(200, {"ok": True, "rev": cur["rev"] + 1})

    # ---- updates ----
    def latest(self):
        apks = [n for n in os.listdir(os.path.join(HERE, "app")) if n in SEED["releases"]]
        if not apks:
            raise Fail(404, "No release.")
        name = max(apks, key=lambda n: version_code(SEED["releases"][n]["versionName"]))
        rel = SEED["releases"][name]
        data = open(os.path.join(HERE, "app", name), "rb").read()
        return self.send(200, {"versionCode": version_code(rel["versionName"]), "versionName": rel["versionName"],
                               "minVersionCode": rel["minVersionCode"], "notesZh": rel["notesZh"],
                               "notesEn": rel["notesEn"], "url": "/app/" + name, "size": len(data),
                               "sha256": hashlib.sha256(data).hexdigest()})

    def apk(self, name):
        p = os.path.join(HERE, "app", os.path.basename(name))
        if not os.path.isfile(p):
            raise Fail(404, "The requested resource wasn't found.")
        return self.send(200, open(p, "rb").read(), "application/vnd.android.package-archive")


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    print("stub server on http://127.0.0.1:%d" % port, flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
