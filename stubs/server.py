#!/usr/bin/env python3
# Local stand-in for the app's server. It is NOT the real server: a plain program written from the
# app's own code (the requests it builds, the replies and notifications it parses, the error codes
# it maps), working on its own small store loaded from data.json. See README.md in this folder.
"""Stand-in server: JSON-RPC over WebSocket and HTTPS POST, remote sessions over HTTPS, on one TLS port."""
import argparse
import base64
import hashlib
import html
import json
import os
import queue
import re
import secrets
import select
import signal
import socket
import ssl
import struct
import sys
import threading
import time
import traceback
from datetime import datetime, timedelta
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

sys.dont_write_bytecode = True          # keep stubs/ free of __pycache__
sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
import viewport  # noqa: E402

HERE = os.path.dirname(os.path.abspath(__file__))
DATE = "%Y-%m-%d %H:%M:%S"
COOKIE_NAME, COOKIE_DAYS = "sid", 30
VIEWPORT_HOST = {"prod": "viewport.acme.example", "stage": "viewport-stage.acme.example"}
MAX_SESSIONS = 3                         # running remote sessions per account
UA_LIMIT = {"FREE": 1, "TRIAL": 5, "STARTER": 5, "LITE": 10, "PRO": 100}

# error codes as data/jsonrpc/errors/JsonRPCErrorCodes.kt names them
LOGIN_ERROR, UNSUPPORTED_OPERATION, CONNECT_ERROR, REGISTRY_ERROR = -32001, -32002, -32003, -32004
USER_IS_BANNED, CAPTCHA_ERROR, CLIENT_CHANGED_ERROR, ADD_UA_ERROR = -32005, -32006, -32007, -32008
DELETE_CLIENT_ERROR, USER_IS_NOT_PRO, WRONG_CONNECTION_PASSWORD = -32009, -32010, -32011
DEMO_MACHINE_IS_BUSY, TOO_MANY_CONNECTION, USER_IS_NOT_ACTIVATED = -32012, -32013, -32015
USER_NOT_SET, NOT_SUPPORT_PROTOCOL, INVALID_STATE, METHOD_NOT_FOUND = -32017, -32020, -32600, -32601
BAD_PARAMS, EXTERNAL_UNKNOWN = -32095, -32099

VERBOSE = False
STOPPING = threading.Event()


def log(*args):
    if VERBOSE:
        print(time.strftime("%H:%M:%S"), *args, file=sys.stderr, flush=True)


class RpcError(Exception):
    def __init__(self, code, message):
        super().__init__(message)
        self.code, self.message = code, message


class Ctx:
    """Who is calling: the session token from the cookie, the socket (None over HTTP), the headers."""

    def __init__(self, token, conn, host, device, agent):
        self.token, self.conn, self.host, self.device, self.agent = token, conn, host, device, agent
        self.new_cookie = None


# ---- the store ----------------------------------------------------------------------------------
class Store:
    def __init__(self, path, port):
        with open(path, encoding="utf-8") as fh:
            data = json.load(fh)
        self.port = port
        self.accounts = {a["email"].lower(): a for a in data["accounts"]}
        self.link_codes = {c["code"]: c for c in data.get("link_codes", [])}
        self.connect_codes = {c["code"]: c for c in data.get("connect_codes", [])}
        self.demo = data.get("demo", {"name": "Demo computer"})
        self.demo.setdefault("guid", -1)
        guids = [c["guid"] for a in self.accounts.values() for k in ("rd_clients", "ua_computers")
                 for c in a.setdefault(k, [])]
        self.next_guid = max(guids + [data.get("next_guid", 1000) - 1]) + 1
        self.next_account = max([a["id"] for a in self.accounts.values()] + [0]) + 1
        self.tokens = {}        # cookie value -> {"email", "state": "ok" | "2fa", "expires", "tries"}
        self.web_tokens = {}    # one-shot autologin token -> (email, expires)
        self.sessions = {}      # remote session id -> viewport.Session
        self.conns = set()      # open JSON-RPC WebSockets
        self.lock = threading.RLock()

    # -- helpers
    def notify(self, email, method, params, exclude=None):
        """Push a notification to every open socket signed in to this account."""
        for conn in list(self.conns):
            t = self.tokens.get(conn.token)
            if conn is not exclude and t and t["state"] == "ok" and t["email"] == email:
                conn.send_json({"method": method, "params": params})

    def account(self, ctx, state="ok"):
        t = self.tokens.get(ctx.token)
        if not t or t["expires"] < time.time():
            raise RpcError(USER_NOT_SET, "no session: sign in first")
        if t["state"] != state:
            raise RpcError(INVALID_STATE, f"session is in state {t['state']}")
        return self.accounts[t["email"]]

    @staticmethod
    def activated(acc):
        if acc.get("status", "ACTIVE").upper() == "NEW":
            raise RpcError(USER_IS_NOT_ACTIVATED, "account is not activated")

    @staticmethod
    def pro_seconds(acc):
        until = acc.get("pro_until")
        return max(0, int((datetime.strptime(until, DATE) - datetime.now()).total_seconds())) if until else 0

    def is_pro(self, acc):
        return bool(acc.get("master")) or (acc.get("license", "FREE").upper() != "FREE" and self.pro_seconds(acc) > 0)

    @staticmethod
    def wire_client(c, kind, acc):
        rec = {"guid": str(c["guid"]), "type": kind, "name": c.get("name", ""), "comment": c.get("comment", ""),
               "company": c.get("company", ""), "status": c.get("status", "offline"),
               "connection_status": c.get("connection_status", "disconnect"), "ip": c.get("ip", ""),
               "pc_name": c.get("pc_name", ""), "owner_id": str(acc["id"])}
        if c.get("dt_connect"):
            rec["dt_connect"] = c["dt_connect"]
        if c.get("no_guid"):    # a record the server sends with its type but without its guid
            del rec["guid"]
        return rec

    @staticmethod
    def list_of(acc, kind):
        if kind not in ("rd", "ua"):
            raise RpcError(BAD_PARAMS, "type must be rd or ua")
        return acc["rd_clients" if kind == "rd" else "ua_computers"]

    def find(self, acc, kind, guid, code):
        for c in self.list_of(acc, kind):
            if c["guid"] == guid:
                return c
        raise RpcError(code, f"no {kind} client {guid}")

    def new_token(self, acc, state, ctx):
        if ctx.token in self.tokens:
            del self.tokens[ctx.token]
        token = secrets.token_hex(16)
        self.tokens[token] = {"email": acc["email"].lower(), "state": state, "tries": 0,   # a pending 2FA lasts 10 min
                              "expires": time.time() + (COOKIE_DAYS * 86400 if state == "ok" else 600)}
        ctx.token = token
        ctx.new_cookie = f"{COOKIE_NAME}={token}; Path=/; Max-Age={COOKIE_DAYS * 86400}; Secure; HttpOnly"
        if ctx.conn:
            ctx.conn.token = token

    def signed_in(self, acc):
        return {"display_name": acc["display_name"], "email": acc["email"], "date_pro": acc.get("pro_until", "")}

    @staticmethod
    def params_int(p, key):
        try:
            return int(p[key])
        except (KeyError, TypeError, ValueError):
            raise RpcError(BAD_PARAMS, f"{key} must be a number") from None

    # -- JSON-RPC methods (data/utils/Methods.kt)
    def m_login(self, p, ctx):
        if p.get("type") == "password":
            email, password = p.get("email"), p.get("password")
            if not isinstance(email, str) or not isinstance(password, str):
                raise RpcError(BAD_PARAMS, "email and password are required")
            acc = self.accounts.get(email.strip().lower())
            if not acc or acc["password"] != password:
                raise RpcError(LOGIN_ERROR, "wrong email or password")
        elif p.get("fb_token"):                  # the app's social login: matched against social_token
            acc = next((a for a in self.accounts.values()
                        if a.get("social_token") and a["social_token"] == p["fb_token"]), None)
            if not acc:
                raise RpcError(LOGIN_ERROR, "no account for this social login token")
        else:
            raise RpcError(BAD_PARAMS, "type password needs email and password; social login needs a token")
        status = acc.get("status", "ACTIVE").upper()
        if status == "BANNED":
            raise RpcError(USER_IS_BANNED, "account is banned")
        if status == "DELETED":
            raise RpcError(LOGIN_ERROR, "account is deleted")
        if acc.get("two_factor_code") and p.get("type") == "password":
            self.new_token(acc, "2fa", ctx)
            return {"2fa": "required"}
        self.new_token(acc, "ok", ctx)
        return self.signed_in(acc)

    def m_twoFaVerify(self, p, ctx):
        t = self.tokens.get(ctx.token)
        acc = self.account(ctx, state="2fa")
        if str(p.get("twoFAPassword", "")).strip() != acc["two_factor_code"]:
            t["tries"] += 1
            if t["tries"] >= 5:
                del self.tokens[ctx.token]
            raise RpcError(LOGIN_ERROR, "wrong code")
        t["state"], t["expires"] = "ok", time.time() + COOKIE_DAYS * 86400
        return self.signed_in(acc)

    def m_registry(self, p, ctx):
        email, password = p.get("email"), p.get("password")
        if not isinstance(email, str) or not re.fullmatch(r"[^@\s]+@[^@\s]+\.[^@\s]+", email.strip()):
            raise RpcError(BAD_PARAMS, "wrong email format")
        if not isinstance(password, str) or len(password) < 6:
            raise RpcError(BAD_PARAMS, "password must have at least 6 characters")
        if "captcha_token" in p and not p["captcha_token"]:
            raise RpcError(CAPTCHA_ERROR, "empty captcha token")
        email = email.strip()
        if email.lower() in self.accounts:
            raise RpcError(REGISTRY_ERROR, "this email is already registered")
        acc = {"id": self.next_account, "email": email, "password": password,
               "display_name": email.split("@")[0], "status": "ACTIVE", "license": "TRIAL", "master": "",
               "pro_until": (datetime.now() + timedelta(days=14)).strftime(DATE), "language": "en",
               "rd_clients": [], "ua_computers": []}
        self.next_account += 1
        self.accounts[email.lower()] = acc
        self.new_token(acc, "ok", ctx)
        return self.signed_in(acc)

    def m_getUserInfo(self, p, ctx):
        t = self.tokens.get(ctx.token)
        if not t or t["state"] != "ok" or t["expires"] < time.time():
            raise RpcError(INVALID_STATE, "no signed-in session for this cookie")
        acc = self.accounts[t["email"]]
        info = {"display_name": acc["display_name"], "email": acc["email"],
                "status": acc.get("status", "ACTIVE").upper(), "license": acc.get("license", "FREE").upper(),
                "pro_seconds": str(self.pro_seconds(acc)), "date_pro": acc.get("pro_until", "")}
        if acc.get("master"):
            info["master"] = acc["master"]
        return info

    def m_getClientList(self, p, ctx):
        acc = self.account(ctx)
        kind = p.get("type")
        return {f"{kind}_list": [self.wire_client(c, kind, acc) for c in self.list_of(acc, kind)]}

    def m_linkUA(self, p, ctx):
        acc = self.account(ctx)
        self.activated(acc)
        code = self.link_codes.get(str(p.get("password", "")).strip())
        if not code:
            raise RpcError(WRONG_CONNECTION_PASSWORD, "no computer waits for this code")
        if len(acc["ua_computers"]) >= UA_LIMIT.get(acc.get("license", "FREE").upper(), 1):
            raise RpcError(ADD_UA_ERROR, "the licence allows no more computers")
        del self.link_codes[code["code"]]
        comp = dict(code["computer"], guid=self.next_guid, connection_status="disconnect")
        self.next_guid += 1
        acc["ua_computers"].append(comp)
        rec = self.wire_client(comp, "ua", acc)
        self.notify(acc["email"].lower(), "update", {"action": "add", "type": "ua", "guid": str(comp["guid"]),
                                                     "client": rec}, exclude=ctx.conn)
        return {"client": rec}

    def m_clientDelete(self, p, ctx):
        acc = self.account(ctx)
        self.activated(acc)
        kind, guid = p.get("type"), self.params_int(p, "guid")
        if kind == "demo":
            raise RpcError(UNSUPPORTED_OPERATION, "the demo computer cannot be removed")
        if acc.get("master"):
            raise RpcError(UNSUPPORTED_OPERATION, "only the account owner removes computers")
        comp = self.find(acc, kind, guid, DELETE_CLIENT_ERROR)
        self.list_of(acc, kind).remove(comp)
        for s in list(self.sessions.values()):
            if s.computer is comp:
                s.stop("COMPANY_UNLINKED")
        self.notify(acc["email"].lower(), "update", {"action": "remove", "type": kind, "guid": str(guid)})
        return {"guid": str(guid), "type": kind, "result": "removed"}

    def m_clientChange(self, p, ctx):
        acc = self.account(ctx)
        self.activated(acc)
        kind, guid, fields = p.get("type"), self.params_int(p, "guid"), p.get("changed_fields")
        if kind not in ("rd", "ua"):
            raise RpcError(CLIENT_CHANGED_ERROR, "only rd and ua clients can be changed")
        if not isinstance(fields, dict) or not fields or set(fields) - {"name", "comment", "company"} \
                or not all(isinstance(v, str) for v in fields.values()):
            raise RpcError(BAD_PARAMS, "changed_fields takes name, comment and company as strings")
        if "name" in fields and not fields["name"].strip():
            raise RpcError(CLIENT_CHANGED_ERROR, "the name cannot be empty")
        comp = self.find(acc, kind, guid, CLIENT_CHANGED_ERROR)
        comp.update(fields)
        self.notify(acc["email"].lower(), "update", {"action": "change", "type": kind, "guid": str(guid),
                                                     "changed_fields": fields})
        return {"guid": str(guid), "type": kind, "changed_fields": fields}

    def m_connect(self, p, ctx):
        acc = self.account(ctx)
        self.activated(acc)
        kind, guid = p.get("type"), self.params_int(p, "guid")
        if kind == "demo":
            return self.m_demoConnect(p, ctx)
        if "client_password" in p:
            code = self.connect_codes.get(str(p["client_password"]).strip())
            if not code or code.get("type", "rd") != kind:
                raise RpcError(WRONG_CONNECTION_PASSWORD, "no client waits for this code")
            del self.connect_codes[code["code"]]
            comp = dict(code["client"], guid=self.next_guid, connection_status="disconnect",
                        dt_connect=datetime.now().strftime(DATE))
            self.next_guid += 1
            self.list_of(acc, kind).append(comp)
            rec = self.wire_client(comp, kind, acc)
            self.notify(acc["email"].lower(), "update", {"action": "add", "type": kind, "guid": rec["guid"],
                                                         "client": rec})
        else:
            comp = self.find(acc, kind, guid, CONNECT_ERROR)
        if comp.get("status") != "online":
            raise RpcError(CONNECT_ERROR, f"{comp.get('name')} is offline")
        if kind == "ua" and not self.is_pro(acc):
            raise RpcError(USER_IS_NOT_PRO, "connecting to computers needs a paid licence")
        running = [s for s in self.sessions.values()
                   if s.owner == acc["email"].lower() and s.kind != "demo" and s.state != "stopped"
                   and s.computer is not comp]
        if len(running) >= MAX_SESSIONS:
            raise RpcError(TOO_MANY_CONNECTION, f"at most {MAX_SESSIONS} sessions at a time")
        for s in list(self.sessions.values()):
            if s.computer is comp:
                s.stop("SESSION_REJECTED_BY_NEW_TRANSACTION")
        comp["dt_connect"] = datetime.now().strftime(DATE)
        return self.open_session(kind, comp, acc, ctx, comp.get("session_seconds"))

    def m_demoConnect(self, p, ctx):
        t = self.tokens.get(ctx.token)
        acc = self.accounts.get(t["email"]) if t and t["state"] == "ok" else None
        busy = [s for s in self.sessions.values() if s.kind == "demo" and s.state != "stopped"]
        if len(busy) >= self.demo.get("max_sessions", 1):
            raise RpcError(DEMO_MACHINE_IS_BUSY, "the demo computer is busy")
        demo = json.loads(json.dumps(self.demo))       # each demo session starts from the same machine
        return self.open_session("demo", demo, acc, ctx, self.demo.get("session_seconds", 300))

    def open_session(self, kind, comp, acc, ctx, limit):
        sid = secrets.token_hex(8)
        lang = (acc or {}).get("language", "en")
        s = viewport.Session(sid, secrets.token_hex(12), lang, kind, comp, acc and acc["email"].lower(),
                             ctx.token, limit, self.session_changed)
        s.technician = ctx.device or ctx.agent or ""
        self.sessions[sid] = s
        host = VIEWPORT_HOST["stage" if "stage" in (ctx.host or "") else "prod"]
        if self.port != 443:
            host += f":{self.port}"
        return {"server_url": host, "language": lang, "session_id": sid, "cookie": s.cookie}

    def m_getAutologinToken(self, p, ctx):
        acc = self.account(ctx)
        token = secrets.token_urlsafe(24)
        self.web_tokens[token] = (acc["email"].lower(), time.time() + 120)
        return {"token": token}

    def m_logout(self, p, ctx):
        t = self.tokens.pop(ctx.token, None)
        if ctx.conn:
            ctx.conn.token = None
        if not t:
            return {"logout": "no session"}
        for s in list(self.sessions.values()):
            if s.token == ctx.token:
                s.stop("TECHNICIAN_DISCONNECT")
        for conn in list(self.conns):
            if conn.token == ctx.token and conn is not ctx.conn:
                conn.send_json({"method": "logout", "params": {"reason": "signed out"}})
                conn.token = None
        return {"logout": "ok"}

    METHODS = ("login", "twoFaVerify", "registry", "getUserInfo", "getClientList", "linkUA", "clientDelete",
               "clientChange", "connect", "demoConnect", "getAutologinToken", "logout")

    def call(self, req, ctx):
        """One JSON-RPC request -> one reply object."""
        if not isinstance(req, dict):
            return {"id": None, "error": {"code": BAD_PARAMS, "message": "request must be a JSON object"}}
        rid, method, params = req.get("id"), req.get("method"), req.get("params")
        try:
            if method not in self.METHODS:
                raise RpcError(METHOD_NOT_FOUND, f"unknown method {method}")
            if params is None:
                params = {}
            if not isinstance(params, dict):
                raise RpcError(BAD_PARAMS, "params must be an object")
            with self.lock:
                result = getattr(self, "m_" + method)(params, ctx)
            log("rpc", method, "ok")
            return {"id": rid, "result": result}
        except RpcError as e:
            log("rpc", method, e.code, e.message)
            return {"id": rid, "error": {"code": e.code, "message": e.message}}
        except Exception as e:  # a bug here: say so instead of leaving the app waiting
            traceback.print_exc()
            return {"id": rid, "error": {"code": EXTERNAL_UNKNOWN, "message": f"stand-in error: {e}"}}

    # -- remote sessions -> JSON-RPC notifications
    def session_changed(self, s, what):
        if not s.owner or s.kind == "demo":
            return
        comp, kind = s.computer, s.kind
        if what in ("running", "resumed"):
            comp["connection_status"] = "your session"
            if what == "resumed":
                comp["status"] = "online"
        elif what == "suspended":
            comp["status"], comp["connection_status"] = "offline", "reconnect"
        elif what == "stopped":
            comp["connection_status"] = "disconnect"
        if what in ("suspended", "resumed"):
            self.notify(s.owner, "update", {"action": "change", "type": kind, "guid": str(comp["guid"]),
                                            "changed_fields": {"status": comp["status"],
                                                               "connection_status": comp["connection_status"]}})
        self.notify(s.owner, "sessionChange", {"guid": str(comp["guid"]), "type": kind,
                                               "connection_status": comp["connection_status"]})

    def tick(self):
        now = time.monotonic()
        with self.lock:
            for sid, s in list(self.sessions.items()):
                s.tick(now)
                if s.state == "stopped" and now - s.stopped_at > 120:
                    del self.sessions[sid]
            for k in [k for k, t in self.tokens.items() if t["expires"] < time.time()]:
                del self.tokens[k]
            for k in [k for k, (_, exp) in self.web_tokens.items() if exp < time.time()]:
                del self.web_tokens[k]


# ---- WebSocket (RFC 6455), one I/O thread per socket ---------------------------------------------
class WebSocket:
    def __init__(self, sock):
        self.sock, self.token, self.out = sock, None, queue.SimpleQueue()
        self.wake_r, self.wake_w = socket.socketpair()
        self.wake_r.setblocking(False)
        self.wake_w.setblocking(False)
        self.closed = False

    def send(self, opcode, payload):
        self.out.put((opcode, payload))
        try:
            self.wake_w.send(b"x")
        except OSError:
            pass

    def send_json(self, obj):
        self.send(1, json.dumps(obj).encode())

    def _write(self, opcode, payload):
        n = len(payload)
        head = bytes([0x80 | opcode]) + (bytes([n]) if n < 126 else b"\x7e" + struct.pack(">H", n)
                                         if n < 65536 else b"\x7f" + struct.pack(">Q", n))
        self.sock.sendall(head + payload)

    def _flush(self):
        while True:
            try:
                opcode, payload = self.out.get_nowait()
            except queue.Empty:
                return
            self._write(opcode, payload)
            if opcode == 8:
                self.closed = True
                return

    def _exact(self, n):
        buf = bytearray()
        while len(buf) < n:
            chunk = self.sock.recv(n - len(buf))
            if not chunk:
                raise ConnectionError("peer closed")
            buf += chunk
        return bytes(buf)

    def _frame(self):
        b0, b1 = self._exact(2)
        n = b1 & 0x7F
        if n == 126:
            n = struct.unpack(">H", self._exact(2))[0]
        elif n == 127:
            n = struct.unpack(">Q", self._exact(8))[0]
        if n > 32 << 20:
            raise ConnectionError("frame too large")
        mask = self._exact(4) if b1 & 0x80 else None
        data = self._exact(n)
        if mask:
            data = (int.from_bytes(data, "big") ^ int.from_bytes((mask * (n // 4 + 1))[:n], "big")).to_bytes(n, "big")
        return b0 & 0x80, b0 & 0x0F, data

    def run(self, on_message, on_tick=None, idle=120):
        """Reads frames and writes queued ones until either side closes. on_message(opcode, data)."""
        self.sock.settimeout(30)
        parts, kind, last_rx, next_tick = [], 0, time.monotonic(), 0.0
        try:
            while not self.closed and not STOPPING.is_set():
                ready = [self.sock] if self.sock.pending() else \
                    select.select([self.sock, self.wake_r], [], [], 0.25)[0]
                if self.wake_r in ready:
                    try:
                        self.wake_r.recv(4096)
                    except BlockingIOError:
                        pass
                self._flush()
                now = time.monotonic()
                if self.sock in ready:
                    fin, opcode, data = self._frame()
                    last_rx = now
                    if opcode == 9:
                        self._write(10, data)
                    elif opcode == 8:
                        self._write(8, data[:2])
                        break
                    elif opcode in (0, 1, 2):
                        kind = opcode or kind
                        parts.append(data)
                        if fin:
                            try:
                                on_message(kind, b"".join(parts))
                            except Exception:  # a bug in one message must not end the socket
                                traceback.print_exc()
                            parts = []
                    self._flush()
                if on_tick and now >= next_tick:
                    on_tick()
                    next_tick = now + 0.25
                    self._flush()
                if now - last_rx > idle:
                    break
        except (OSError, ConnectionError, ValueError) as e:
            log("websocket ended:", e)
        finally:
            self.closed = True
            self.wake_r.close()
            self.wake_w.close()


# ---- HTTP ---------------------------------------------------------------------------------------
def viewport_path(path):
    """'/{lang}.{sid}/{cookie}/{cmd}' or '/{sid}/{cookie}/{cmd}' -> (lang, sid, cookie, cmd)."""
    parts = [unquote(p) for p in path.split("/")]
    if len(parts) != 4 or parts[0] or parts[3] not in ("start", "update", "pwd", "sysinfo", "ws"):
        return None
    lang, _, sid = parts[1].rpartition(".")
    return lang, sid, parts[2], parts[3]


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "stand-in"
    rbufsize = 0            # unbuffered, so a WebSocket can take over the socket after the upgrade
    timeout = 75

    def log_message(self, fmt, *args):
        log(self.headers.get("Host", "") if hasattr(self, "headers") and self.headers else "", fmt % args)

    @property
    def store(self):
        return self.server.store

    def answer(self, code, body, ctype="application/json", headers=()):
        if isinstance(body, (dict, list)):
            body = json.dumps(body).encode()
        elif isinstance(body, str):
            body = body.encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(body)

    def body(self):
        return self.read(int(self.headers.get("Content-Length") or 0))

    def read(self, n):
        buf = bytearray()
        while len(buf) < n:
            chunk = self.rfile.read(n - len(buf))
            if not chunk:
                break
            buf += chunk
        return bytes(buf)

    def ctx(self, conn=None):
        token = None
        for part in ";".join(self.headers.get_all("Cookie") or []).split(";"):
            name, _, value = part.strip().partition("=")
            if name == COOKIE_NAME and value in self.store.tokens:
                token = value
        return Ctx(token, conn, self.headers.get("Host", ""), self.headers.get("Device", ""),
                   self.headers.get("User-Agent", ""))

    # -- dispatch
    def do_GET(self):
        url = urlsplit(self.path)
        vp = viewport_path(url.path)
        if self.headers.get("Upgrade", "").lower() == "websocket":
            if url.path == "/":
                return self.rpc_socket()
            if vp and vp[3] == "ws":
                return self.viewport_socket(vp)
            return self.answer(404, {"error": "no WebSocket here"})
        if vp and vp[3] == "sysinfo":
            return self.viewport(vp, b"")
        return self.web_page(url)

    def do_POST(self):
        data = self.body()
        url = urlsplit(self.path)
        if url.path == "/":
            return self.rpc_post(data)
        vp = viewport_path(url.path)
        if vp and vp[3] != "ws":
            return self.viewport(vp, data)
        return self.answer(404, {"error": "not found"})

    # -- JSON-RPC over HTTPS POST
    def rpc_post(self, data):
        ctx = self.ctx()
        try:
            req = json.loads(data or b"null")
        except ValueError:
            req = None
        if self.headers.get("Sec-WebSocket-Protocol", "mobile").strip() != "mobile":
            rid = req.get("id") if isinstance(req, dict) else None
            reply = {"id": rid, "error": {"code": NOT_SUPPORT_PROTOCOL, "message": "only the mobile protocol is served"}}
        else:
            reply = self.store.call(req, ctx)
        headers = [("Set-Cookie", ctx.new_cookie)] if ctx.new_cookie else []
        self.answer(200, reply, "application/json; charset=utf-8", headers)

    # -- JSON-RPC over WebSocket
    def upgrade(self, protocol=None):
        key = self.headers.get("Sec-WebSocket-Key", "")
        if self.headers.get("Sec-WebSocket-Version") != "13" or not key:
            self.answer(400, {"error": "bad WebSocket handshake"})
            return None
        accept = base64.b64encode(hashlib.sha1((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").encode()).digest())
        self.send_response(101)
        self.send_header("Upgrade", "websocket")
        self.send_header("Connection", "Upgrade")
        self.send_header("Sec-WebSocket-Accept", accept.decode())
        if protocol:
            self.send_header("Sec-WebSocket-Protocol", protocol)
        self.end_headers()
        self.close_connection = True
        return WebSocket(self.connection)

    def rpc_socket(self):
        offered = [p.strip() for p in self.headers.get("Sec-WebSocket-Protocol", "mobile").split(",")]
        if "mobile" not in offered:
            return self.answer(400, {"error": "only the mobile sub-protocol is served"})
        ws = self.upgrade("mobile" if self.headers.get("Sec-WebSocket-Protocol") else None)
        if not ws:
            return
        ctx = self.ctx(ws)
        ws.token = ctx.token
        store = self.store

        def on_message(opcode, data):
            try:
                req = json.loads(data)
            except ValueError:
                req = None
            c = Ctx(ws.token, ws, ctx.host, ctx.device, ctx.agent)
            ws.send_json(store.call(req, c))
            if c.new_cookie:
                ws.send_json({"method": "setCookie", "params": {"cookie": c.new_cookie}})

        with store.lock:
            store.conns.add(ws)
            acc = store.tokens.get(ws.token)
            if acc and acc["state"] == "ok":      # a signed-in socket gets the lists straight away
                a = store.accounts[acc["email"]]
                for kind in ("rd", "ua"):
                    ws.send_json({"method": "updateDataset", "params": {f"{kind}_list": [
                        store.wire_client(c, kind, a) for c in store.list_of(a, kind)]}})
        log("rpc socket open, signed in:", bool(acc))
        try:
            ws.run(on_message)
        finally:
            with store.lock:
                store.conns.discard(ws)

    # -- remote sessions (Lime / LimeAPI)
    def session_for(self, vp):
        lang, sid, cookie, _ = vp
        s = self.store.sessions.get(sid)
        if not s or not secrets.compare_digest(s.cookie, cookie) or (lang and lang != s.lang):
            return None
        return s

    def viewport(self, vp, data):
        with self.store.lock:
            code, body, ctype = self.viewport_call(vp, data)
        self.answer(code, body, ctype)

    def viewport_call(self, vp, data):
        s = self.session_for(vp)
        if not s:
            return 404, {"error": "no such session"}, "application/json"
        cmd = vp[3]
        try:
            msg = json.loads(data or b"{}") if cmd in ("start", "update") else {}
            if not isinstance(msg, dict):
                raise ValueError
        except ValueError:
            return 400, {"error": f"{cmd} takes a JSON object"}, "application/json"
        if cmd == "start":
            return 200, s.describe(bool(msg.get("p2p", 0))), "application/json"
        if cmd == "pwd":
            return 200, s.password(data.decode("utf-8", "replace")), "application/json"
        if cmd == "sysinfo":
            s.last_seen = time.monotonic()
            return 200, s.sysinfo_html(), "text/html; charset=utf-8"
        events = msg.get("events", [])
        s.events(events if isinstance(events, list) else [])
        body, binary = s.reply()
        return 200, body, "application/octet-stream" if binary else "application/json"

    def viewport_socket(self, vp):
        store = self.store
        with store.lock:
            s = self.session_for(vp)
        if not s:
            return self.answer(404, {"error": "no such session"})
        ws = self.upgrade()
        if not ws:
            return

        def on_message(opcode, data):
            try:
                msg = json.loads(data)
            except ValueError:
                return
            events = msg.get("events", [msg]) if isinstance(msg, dict) else []
            with store.lock:
                s.events(events if isinstance(events, list) else [])
            on_tick()

        def on_tick():
            with store.lock:
                s.last_seen = time.monotonic()
                stopped = s.state == "stopped"
                body, binary = s.reply()
            if body != b"{}":
                ws.send(2 if binary else 1, body)
            if stopped:
                ws.send(8, struct.pack(">H", 1000))

        ws.run(on_message, on_tick)

    # -- web site pages (browser links: autologin, sign-up, recovery)
    def web_page(self, url):
        token = parse_qs(url.query).get("token", [""])[0]
        with self.store.lock:
            email, _ = self.store.web_tokens.pop(token, (None, 0))
            acc = self.store.accounts.get(email) if email else None
        if token and not acc:
            text = "<p>This sign-in link is not valid any more.</p>"
        elif acc:
            nxt = parse_qs(url.query).get("url", [""])[0]
            text = f"<p>Signed in as {html.escape(acc['display_name'])}.</p><p>Next page: {html.escape(nxt)}</p>"
        else:
            text = f"<p>Page {html.escape(url.path)} of the local stand-in web site.</p>"
        self.answer(200, f"<!doctype html><html><body><h1>Local stand-in</h1>{text}</body></html>",
                    "text/html; charset=utf-8")


class Server(ThreadingHTTPServer):
    daemon_threads = True
    block_on_close = False      # idle keep-alive connections must not hold up a stop
    request_queue_size = 64
    allow_reuse_address = True

    def finish_request(self, request, client_address):
        request.settimeout(15)
        try:
            tls = self.tls.wrap_socket(request, server_side=True)
        except (ssl.SSLError, OSError) as e:
            log("TLS handshake failed:", e)
            return
        try:
            self.RequestHandlerClass(tls, client_address, self)
        finally:
            try:
                tls.close()
            except OSError:
                pass


def main():
    global VERBOSE
    ap = argparse.ArgumentParser(description="Local stand-in for the app's server (not the real one).")
    ap.add_argument("--port", type=int, default=443)
    ap.add_argument("--bind", default="127.0.0.1")
    ap.add_argument("--data", default=os.path.join(HERE, "data.json"))
    ap.add_argument("--cert", default=os.path.join(HERE, "server.pem"))
    ap.add_argument("--key", default=os.path.join(HERE, "server.key"))
    ap.add_argument("-v", "--verbose", action="store_true", help="log requests to stderr")
    args = ap.parse_args()
    VERBOSE = args.verbose

    tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    tls.minimum_version = ssl.TLSVersion.TLSv1_2
    tls.load_cert_chain(args.cert, args.key)
    tls.set_alpn_protocols(["http/1.1"])
    server = Server((args.bind, args.port), Handler)
    server.tls, server.store = tls, Store(args.data, args.port)

    def ticker():
        while not STOPPING.wait(0.5):
            server.store.tick()

    threading.Thread(target=server.serve_forever, args=(0.1,), daemon=True).start()
    threading.Thread(target=ticker, daemon=True).start()
    for sig in (signal.SIGTERM, signal.SIGINT):
        signal.signal(sig, lambda *_: STOPPING.set())
    print("stand-in ready", flush=True)
    while not STOPPING.wait(0.2):
        pass
    server.shutdown()
    server.server_close()


if __name__ == "__main__":
    main()
