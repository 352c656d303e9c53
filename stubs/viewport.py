# Local stand-in for the app's server (remote-session side). It is NOT the real server: it draws
# a plain desktop picture of its own and answers the session calls the app makes (data/viewport/
# Lime.kt, LimeAPI.kt) as the app's own code reads them (domain/viewport/ViewportMessageHandler.kt).
"""Remote-session side of the stand-in: session state, input events, a drawn desktop, PNG frames."""
import base64
import html
import json
import struct
import time
import zlib
from datetime import datetime
from urllib.parse import quote

import p2p

# session.stopReason values: the order of ViewportManager.ReasonForStopping, counted from 1.
STOP_REASONS = ["SESSION_TIME_IS_UP", "ACCESS_DENIED", "ACCESS_TIMEOUT", "CLIENT_BUSY",
                "TECHNICIAN_ABORT_SESSION", "TECHNICIAN_LOST_CONNECTION", "TECHNICIAN_DISCONNECT",
                "CLIENT_LOST_CONNECTION", "CLIENT_DISCONNECT", "SESSION_TERMINATED",
                "SESSION_REJECTED_BY_NEW_TRANSACTION", "UA_UPDATE", "COMPANY_UNLINKED",
                "SESSION_FAIL_WITH_PASSWORD", "SESSION_DEMO_TIMEOUT", "TECHNICIAN_INVALID_ADMINRIGHTS",
                "SERVER_UNAVAILABLE", "SOCKETERROR", "CONNECTION_FAILURE", "OPENGL_TEXTURE_EXCEPTION"]
STOP = {name: i + 1 for i, name in enumerate(STOP_REASONS)}
REBOOT_OK, REBOOT_FAILED = 1, 0          # remoteReboot.result
SUSPEND_REBOOT = 1                       # session.suspended.reason
PASSWORD_TRIES = 3
IDLE_SECONDS = 60                        # no request for this long: the technician is gone

FEATURES = {
    "ua": ["speed-1", "sysinfo-1", "remote-reboot-1", "keyboard-1", "special-keys-1", "displays-1",
           "pause-1", "start-as-admin-1"],
    "rd": ["speed-1", "sysinfo-1", "keyboard-1", "special-keys-1", "displays-1", "pause-1",
           "start-as-admin-1"],
    "demo": ["speed-1", "sysinfo-1", "keyboard-1", "special-keys-1", "displays-1", "pause-1"],
}
SPECIAL_KEYS = [{"title": "Ctrl+Alt+Del", "id": "1"}, {"title": "Alt+Tab", "id": "2"},
                {"title": "Super", "id": "0x5B"}, {"title": "Esc", "id": "27"},
                {"title": "PrtScr", "id": "#2C"}]


def key_id(text):
    """The same numbers Long.decode gives for a special key id."""
    t = text.strip()
    if t.startswith("#"):
        return int(t[1:], 16)
    return int(t, 0) if t.lower().startswith("0x") else int(t)


def default_displays():
    return [{"name": "DISPLAY1", "description": "Built-in monitor", "id": "\\\\.\\DISPLAY1",
             "resolutions": [[800, 600], [1024, 768], [1280, 720], [640, 480]], "cur": 1, "captured": True},
            {"name": "DISPLAY2", "description": "Second monitor", "id": "\\\\.\\DISPLAY2",
             "resolutions": [[800, 600], [1024, 768]], "cur": 1, "captured": False}]


def wire_displays(displays):
    return [{"name": d["name"], "description": d.get("description", ""), "curRes": str(d["cur"]),
             "resolutions": [{"width": str(w), "height": str(h)} for w, h in d["resolutions"]],
             "isCaptured": "1" if d["captured"] else "2", "id": d["id"]} for d in displays]


# ---- picture: palette-indexed frame buffer, 5x7 font, PNG writer --------------------------------
BLACK, WHITE, DARK, LIGHT, TITLE, RED, GREEN, YELLOW, BLUE, GRAY, ORANGE = range(128, 139)


def _palette():
    pal = []
    for lo, hi in (((16, 48, 96), (40, 130, 170)), ((48, 24, 72), (130, 70, 150))):
        for i in range(64):
            pal.append(tuple(lo[c] + (hi[c] - lo[c]) * i // 63 for c in range(3)))
    pal += [(0, 0, 0), (255, 255, 255), (40, 40, 44), (210, 210, 210), (30, 80, 170), (220, 30, 30),
            (30, 170, 60), (250, 220, 40), (40, 90, 230), (120, 120, 120), (240, 140, 20)]
    return pal + [(0, 0, 0)] * (256 - len(pal))


PALETTE = _palette()
_RGB = [bytes(p[c] for p in PALETTE) for c in range(3)]     # translate tables index -> channel
_FONT_HEX = (
    "0000000000 00005F0000 0007000700 147F147F14 242A7F2A12 2313086462 3649552250 0005030000 "
    "001C224100 0041221C00 082A1C2A08 08083E0808 0050300000 0808080808 0060600000 2010080402 "
    "3E5149453E 00427F4000 4261514946 2141454B31 1814127F10 2745454539 3C4A494930 0171090503 "
    "3649494936 064949291E 0036360000 0056360000 0008142241 1414141414 4122140800 0201510906 "
    "324979413E 7E1111117E 7F49494936 3E41414122 7F4141221C 7F49494941 7F09090101 3E41415132 "
    "7F0808087F 00417F4100 2040413F01 7F08142241 7F40404040 7F0204027F 7F0408107F 3E4141413E "
    "7F09090906 3E4151215E 7F09192946 4649494931 01017F0101 3F4040403F 1F2040201F 7F2018207F "
    "6314081463 0304780403 6151494543 00007F4141 0204081020 41417F0000 0402010204 4040404040 "
    "0001020400 2054545478 7F48444438 3844444420 384444487F 3854545418 087E090102 081454543C "
    "7F08040478 00447D4000 2040443D00 007F102844 00417F4000 7C04180478 7C08040478 3844444438 "
    "7C14141408 081414187C 7C08040408 4854545420 043F444020 3C4040207C 1C2040201C 3C4030403C "
    "4428102844 0C5050503C 4464544C44 0008364100 00007F0000 0041360800 0804081008").split()
FONT = {chr(32 + i): bytes.fromhex(h) for i, h in enumerate(_FONT_HEX)}
assert len(FONT) == 95


class Frame:
    def __init__(self, w, h, color=BLACK):
        self.w, self.h = w, h
        self.rows = [bytearray([color]) * w for _ in range(h)]

    def rect(self, x, y, w, h, c):
        x0, y0, x1, y1 = max(0, x), max(0, y), min(self.w, x + w), min(self.h, y + h)
        if x1 > x0 and y1 > y0:
            seg = bytes([c]) * (x1 - x0)
            for row in self.rows[y0:y1]:
                row[x0:x1] = seg

    def text(self, x, y, s, c, scale=1):
        for ch in s:
            glyph = FONT.get(ch, FONT["?"])
            for cx, bits in enumerate(glyph):
                for cy in range(7):
                    if bits >> cy & 1:
                        self.rect(x + cx * scale, y + cy * scale, scale, scale, c)
            x += 6 * scale
        return x

    def line(self, x0, y0, x1, y1, c):
        n = max(abs(x1 - x0), abs(y1 - y0), 1)
        for i in range(0, n + 1, 2):
            self.rect(x0 + (x1 - x0) * i // n - 1, y0 + (y1 - y0) * i // n - 1, 3, 3, c)


def changed_box(old, new):
    """Bounding box (x0, y0, x1, y1) of the pixels that differ, or None."""
    top = bottom = None
    left, right = new.w, 0
    for y, (a, b) in enumerate(zip(old.rows, new.rows)):
        if a != b:
            top = y if top is None else top
            bottom = y
            d = int.from_bytes(a, "big") ^ int.from_bytes(b, "big")
            left = min(left, new.w - (d.bit_length() + 7) // 8)
            right = max(right, new.w - ((d & -d).bit_length() - 1) // 8)
    return None if top is None else (left, top, right, bottom + 1)


_QUANT = {}


def _quantizer(colors):
    """Translate table scene index -> index into a palette of at most `colors` colors: the desktop's
    plain colours are kept and the background shades are thinned out to fit."""
    if colors not in _QUANT:
        keep = list(range(BLACK, ORANGE + 1))[:colors]
        k = colors - len(keep)
        if k > 0:
            keep += sorted({round(i * 127 / max(1, k - 1)) for i in range(min(k, 128))})
        plte = [PALETTE[i] for i in keep]
        table = bytes(min(range(len(plte)), key=lambda j: sum((a - b) ** 2 for a, b in zip(c, plte[j])))
                      for c in PALETTE)
        _QUANT[colors] = (table, b"".join(bytes(c) for c in plte))
    return _QUANT[colors]


def png(frame, box, colors):
    """PNG of one region: truecolor when colors is None, else an indexed PNG of that many colors."""
    x0, y0, x1, y1 = box
    rows = [bytes(r[x0:x1]) for r in frame.rows[y0:y1]]
    plte = None
    if colors is None:
        ctype, out = 2, []
        for r in rows:
            rgb = bytearray(3 * len(r))
            for c in range(3):
                rgb[c::3] = r.translate(_RGB[c])
            out.append(bytes(rgb))
        rows = out
    else:
        ctype, (table, plte) = 3, _quantizer(colors)
        rows = [r.translate(table) for r in rows]

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    raw = zlib.compress(b"".join(b"\0" + r for r in rows), 6)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", x1 - x0, y1 - y0, 8, ctype, 0, 0, 0))
            + (chunk(b"PLTE", plte) if plte else b"") + chunk(b"IDAT", raw) + chunk(b"IEND", b""))


def ascii_text(s):
    return "".join(ch if " " <= ch <= "~" else "?" for ch in s)


# ---- one remote session -------------------------------------------------------------------------
class Session:
    """A session opened by connect/demoConnect. `on_change(session, what)` tells the JSON-RPC side
    about 'running', 'suspended', 'resumed' and 'stopped'."""

    def __init__(self, sid, cookie, lang, kind, computer, owner, token, limit_seconds, on_change):
        self.sid, self.cookie, self.lang, self.kind = sid, cookie, lang, kind
        self.computer, self.owner, self.token, self.on_change = computer, owner, token, on_change
        self.features = computer.get("features") or FEATURES[kind]
        self.displays = computer.setdefault("displays", default_displays())
        self.created = self.last_seen = time.monotonic()
        self.limit_at = self.created + limit_seconds if limit_seconds else None
        self.state = "new"                   # new, password, running, suspended, stopped
        self.paused = self.admin = self.safe_mode = self.pw_ok = False
        self.pw_repeated = 0
        self.colors = None                   # None: truecolor; else colorQuality from the speed menu
        self.outbox = {}
        self.text, self.status, self.marks, self.cursor, self.press = "", "connected", [], None, None
        self.reboot = None                   # (time the machine goes down, type) then (time it is back, type)
        self.stop_reason = self.stopped_at = None
        self.version, self.sent_version, self.last = 0, -1, None
        self.technician = ""
        self.p2p = None                      # p2p.Peer while the session has one

    # -- messages
    def post(self, key, value, sub=None):
        if sub:
            self.outbox.setdefault(key, {})[sub] = value
        else:
            self.outbox[key] = value

    def changed(self, status=None):
        if status:
            self.status = status
        self.version += 1

    def go_running(self, how):
        self.state = "running"
        self.post("session", 1, how)
        self.post("desktop", {"displays": wire_displays(self.displays)})
        self.last = None
        self.changed()
        self.on_change(self, "resumed" if how == "resumed" else "running")

    def stop(self, reason):
        if self.state != "stopped":
            self.state, self.stop_reason, self.stopped_at = "stopped", STOP[reason], time.monotonic()
            self.on_change(self, "stopped")
            p2p.close(self)

    # -- calls
    def describe(self, p2p_asked):
        self.last_seen = time.monotonic()
        p2p_version = p2p.start(self, p2p_asked)
        error = "session has ended" if self.state == "stopped" else ""
        if self.state in ("new", "password"):
            if self.computer.get("session_password") and not self.pw_ok:
                self.state = "password"
                self.post("session", {"repeated": self.pw_repeated}, "passwordRequest")
            else:
                self.go_running("started")
        elif self.state == "running":          # a second start: send the whole state again
            self.go_running("started")
        return {"error": error, "ctype": self.kind, "client": quote(self.computer.get("name", ""), safe=""),
                "guid": str(self.computer.get("guid", -1)), "maxColors": str(self.colors or 16777216),
                "sessionMode": "1", "clientAdminRights": {"id": "1" if self.admin else "0"},
                "rawInfo": {"supportedFeatures": list(self.features),
                            "specialKeys": SPECIAL_KEYS if "special-keys-1" in self.features else [],
                            "p2pVersion": p2p_version},
                "wireless": "0", "p2pVersion": p2p_version}

    def password(self, text):
        self.last_seen = time.monotonic()
        if self.state != "password":
            return {"result": "not requested", "state": self.state}
        if text == self.computer.get("session_password"):
            self.pw_ok = True
            self.go_running("started")
            return {"result": "ok"}
        self.pw_repeated += 1
        if self.pw_repeated >= PASSWORD_TRIES:
            self.stop("SESSION_FAIL_WITH_PASSWORD")
        else:
            self.post("session", {"repeated": self.pw_repeated}, "passwordRequest")
        return {"result": "wrong", "repeated": self.pw_repeated}

    def events(self, events):
        self.last_seen = now = time.monotonic()
        for ev in events:
            if isinstance(ev, dict) and self.state == "running":
                try:
                    self.event(ev, now)
                except (KeyError, TypeError, ValueError):
                    self.changed("ignored a malformed event")

    def event(self, ev, now):
        et = ev.get("et")
        if et == 1:
            x, y, b, bs = int(ev["x"]), int(ev["y"]), int(ev.get("b", 0)), int(ev.get("bs", 0))
            sx, sy = int(ev.get("sx", 0)), int(ev.get("sy", 0))
            self.cursor = (x, y)
            if sx or sy:
                self.changed(f"wheel {sx},{sy} at {x},{y}")
            elif bs == 1:
                self.press = (x, y, b)
            elif bs == 2:
                px, py, pb = self.press or (x, y, b)
                self.press = None
                name = {1: "left", 3: "right"}.get(b, f"button {b}")
                if abs(px - x) + abs(py - y) > 6:
                    self.marks.append(("drag", px, py, x, y, b))
                    self.changed(f"{name} drag {px},{py} -> {x},{y}")
                else:
                    self.marks.append(("click", x, y, x, y, b))
                    self.changed(f"{name} click at {x},{y}")
                del self.marks[:-20]
            else:
                self.changed()
        elif et == 2 and int(ev.get("s", 0)) == 1:
            uc, c = int(ev.get("uc", 0)), int(ev.get("c", 0))
            if uc >= 32:
                self.text += chr(uc)
            elif c == 8:
                self.text = self.text[:-1]
            elif c == 13:
                self.text += "\n"
            elif c == 9:
                self.text += "    "
            self.text = self.text[-2000:]
            self.changed(f"key {c}")
        elif et == 3:
            title = next((k["title"] for k in SPECIAL_KEYS if key_id(k["id"]) == int(ev["id"])), f"#{ev['id']}")
            self.changed(f"special key {title}")
        elif et == 4:
            self.display_event(ev)
        elif et == 5:
            self.reboot_event(int(ev.get("type", 1)), now)
        elif et == 6:
            action = int(ev.get("action", 0))
            if action == 1:
                self.paused = True
                self.changed("paused")
            elif action == 2:
                self.paused = False
                self.last = None
                self.changed("playing")
            elif action == 9:
                self.colors = max(2, int(ev["colorQuality"]))
                self.last = None
                self.changed(f"speed: {self.colors} colors")
        elif et == 9 and int(ev.get("action", 0)) == 1:
            self.admin = True
            self.post("clientAdminRights", {"id": "1"})
            self.changed("agent restarted as administrator")
        elif et == 10:
            p2p.event(self, ev)

    def find_display(self, did):
        did = str(did)
        for d in self.displays:
            if did in (d["id"], d["name"], d["id"].replace("\\\\", "\\")):
                return d
        raise ValueError(did)

    def display_event(self, ev):
        d = self.find_display(ev["id"])
        if int(ev.get("action", 0)) == 1:
            on = int(ev.get("turn", 1)) == 1
            if not on and d["captured"] and sum(x["captured"] for x in self.displays) == 1:
                self.changed(f"refused: {d['name']} is the only display")
            else:
                d["captured"] = on
                self.changed(f"{d['name']} {'on' if on else 'off'}")
        else:
            size = [int(ev["width"]), int(ev["height"])]
            d["cur"] = d["resolutions"].index(size) + 1
            self.changed(f"{d['name']} set to {size[0]}x{size[1]}")
        self.post("desktop", {"displays": wire_displays(self.displays)})
        self.last = None

    def reboot_event(self, kind, now):
        if "remote-reboot-1" in self.features:
            self.post("remoteReboot", {"result": REBOOT_OK})
            self.reboot = ("down", now + 1.0, kind)
            self.changed("safe mode reboot requested" if kind == 2 else "reboot requested")
        else:
            self.post("remoteReboot", {"result": REBOOT_FAILED})
            self.changed("reboot refused")

    # -- time
    def tick(self, now):
        if self.state == "stopped":
            return
        if self.limit_at and now >= self.limit_at:
            self.stop("SESSION_DEMO_TIMEOUT" if self.kind == "demo" else "SESSION_TIME_IS_UP")
        elif now - self.last_seen > IDLE_SECONDS:
            self.stop("TECHNICIAN_LOST_CONNECTION")
        elif self.reboot and now >= self.reboot[1]:
            phase, _, kind = self.reboot
            if phase == "down" and self.state == "running":
                self.state = "suspended"
                self.post("session", {"reason": SUSPEND_REBOOT}, "suspended")
                self.reboot = ("up", now + (12 if kind == 2 else 8), kind)
                self.on_change(self, "suspended")
            elif phase == "up":
                self.reboot, self.safe_mode = None, kind == 2
                self.computer["booted_at"] = datetime.now().strftime("%Y-%m-%d %H:%M:%S")
                if self.admin:
                    self.admin = False
                    self.post("clientAdminRights", {"id": "0"})
                self.status = "back after a safe mode reboot" if self.safe_mode else "back after a reboot"
                self.go_running("resumed")

    # -- replies
    def poll(self):
        """(messages, images) to send now; images are (meta, png bytes)."""
        if self.state == "stopped":
            return {"session": {"stopReason": self.stop_reason}}, []
        p2p.poll(self)
        msgs, self.outbox = self.outbox, {}
        images = []
        if self.state == "running" and not self.paused and (self.version != self.sent_version or self.last is None):
            frame = render(self)
            full = self.last is None or (self.last.w, self.last.h) != (frame.w, frame.h)
            box = (0, 0, frame.w, frame.h) if full else changed_box(self.last, frame)
            self.last, self.sent_version = frame, self.version
            if box:
                meta = {"x": box[0], "y": box[1], "dl": 0 if full else 1, "sw": str(frame.w),
                        "sh": str(frame.h), "srw": str(frame.w), "srh": str(frame.h)}
                images.append((meta, png(frame, box, self.colors)))
        return msgs, p2p.pictures(self, images)

    def reply(self):
        """One reply in the app's framing: a type-3 binary frame when it carries only pictures,
        else a JSON object with the pictures base64-encoded. Returns (bytes, is_binary)."""
        self.last_seen = time.monotonic()
        msgs, images = self.poll()
        if images and not msgs:
            head = json.dumps({"images": [dict(meta, l=len(data)) for meta, data in images]}).encode()
            if len(head) < 32768:
                return b"\x03" + struct.pack(">H", len(head)) + head + b"".join(d for _, d in images), True
        if images:
            msgs["images"] = [dict(meta, d=base64.b64encode(data).decode()) for meta, data in images]
        return json.dumps(msgs).encode(), False

    def sysinfo_html(self):
        c = self.computer
        rows = [("Computer", c.get("name", "")), ("Machine name", c.get("pc_name", "")),
                ("Address", c.get("ip", "")), ("System", c.get("os", "Desktop OS")),
                ("Processor", c.get("cpu", "4 cores")), ("Memory", c.get("memory", "8 GB")),
                ("Last start", c.get("booted_at", "unknown")), ("Safe mode", "yes" if self.safe_mode else "no"),
                ("Agent rights", "administrator" if self.admin else "user"),
                ("Displays", ", ".join(f"{d['name']} {d['resolutions'][d['cur'] - 1][0]}x"
                                       f"{d['resolutions'][d['cur'] - 1][1]}{'' if d['captured'] else ' (off)'}"
                                       for d in self.displays)),
                ("Session", f"{self.kind} {self.sid}, {self.state}"), ("Technician", self.technician)]
        body = "".join(f"<tr><th>{html.escape(k)}</th><td>{html.escape(str(v))}</td></tr>" for k, v in rows)
        return (f"<!doctype html><html><head><meta charset='utf-8'><title>System information</title></head>"
                f"<body><h1>System information</h1><p>Local stand-in, not a real computer.</p>"
                f"<table>{body}</table></body></html>").encode()


def render(s):
    """The remote desktop: enabled displays side by side; the first one shows the session state."""
    shown = [d for d in s.displays if d["captured"]] or s.displays[:1]
    sizes = [d["resolutions"][d["cur"] - 1] for d in shown]
    if s.safe_mode:
        sizes = [(min(w, 800), min(h, 600)) for w, h in sizes]
    f = Frame(sum(w for w, _ in sizes), max(h for _, h in sizes))
    x0 = 0
    for i, (d, (w, h)) in enumerate(zip(shown, sizes)):
        base = 0 if i == 0 else 64
        for y in range(h):
            f.rows[y][x0:x0 + w] = bytes([base + y * 63 // max(1, h - 1)]) * w
        if i:
            f.text(x0 + 20, 20, d["name"], WHITE, 3)
            f.text(x0 + 20, 50, f"{w}x{h}", WHITE, 2)
        x0 += w
    w, h = sizes[0]
    c = s.computer
    f.text(16, 14, ascii_text(c.get("name", "Computer"))[:40], WHITE, 3)
    f.text(16, 44, ascii_text(f"{c.get('pc_name', '')}  {w}x{h}  colors: {s.colors or 'full'}  "
                              f"admin: {'yes' if s.admin else 'no'}"), WHITE)
    if s.safe_mode:
        f.text(w - 130, 14, "SAFE MODE", YELLOW, 2)
    # the typed-text window
    ww, wh = max(120, min(w - 32, 560)), max(60, min(h - 150, 220))
    f.rect(16, 64, ww, 18, TITLE)
    f.text(22, 70, "Typed text", WHITE)
    f.rect(16, 82, ww, wh, WHITE)
    per_line = max(1, (ww - 16) // 12)
    lines = []
    for part in ascii_text(s.text + "_").split("\n"):
        lines += [part[i:i + per_line] for i in range(0, len(part), per_line)] or [""]
    for n, line in enumerate(lines[-max(1, (wh - 8) // 18):]):
        f.text(24, 88 + n * 18, line, BLACK, 2)
    # status line and task bar
    f.text(16, h - 44, ascii_text(s.status)[:100], WHITE)
    f.rect(0, h - 28, w, 28, DARK)
    f.rect(4, h - 24, 60, 20, GREEN)
    f.text(13, h - 17, "START", WHITE)
    f.text(72, h - 17, ascii_text(f"{s.kind} session {s.sid[:6]}"), LIGHT)
    for kind, ax, ay, bx, by, b in s.marks:
        col = RED if b == 1 else GREEN if b == 3 else BLUE
        if kind == "drag":
            f.line(ax, ay, bx, by, ORANGE)
        f.rect(bx - 6, by - 1, 13, 3, col)
        f.rect(bx - 1, by - 6, 3, 13, col)
        f.text(bx + 8, by + 4, f"{bx},{by}", col)
    if s.cursor:
        cx, cy = s.cursor
        for i in range(12):
            f.rect(cx, cy + i, max(1, i * 2 // 3), 1, YELLOW)
    return f
