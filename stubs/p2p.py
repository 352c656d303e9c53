# Local stand-in for the remote computer's end of the peer-to-peer picture path. It is NOT the real
# server: written from the app's own code (data/webrtc/WebRTC.kt, data/utils/PeerToPeerPackets.kt,
# domain/viewport/ViewportMessageHandler.kt, domain/viewport/p2p/helper/P2PParserV2.kt).
"""Peer-to-peer side of the remote-session stand-in.

Python cannot speak WebRTC, so each session that asks for p2p gets a peer: stubs/p2p/StandInPeer.java
(webrtc-java), run with the class path in STANDIN_PEER_CLASSPATH and driven over its stdin/stdout with
JSON lines. Without that variable p2p is unavailable (p2pVersion "0") and the session stays on HTTPS.

The peer offers; the offer (offerSdp) and then its candidates (iceCandidates) go out in the session
messages, and the app's answer and candidates come back as et 10 events (types 1 and 2). Once the
app's channel "data" is open, the pictures go on it instead of in the update replies, in the frames
P2PParserV2 reads: byte 3, the JSON length (2 bytes, big-endian), {"d":[items]}, the binary tail.
A picture is one frame (f, counted from 1). It is cut into tiles (fragments i, counted from 1 in
their block), each its own indexed PNG; up to PER_BLOCK tiles make a block (b, counted from 0). A
PNG goes out in three parts: base64 of its first 33 bytes (signature and IHDR) without the 21
characters every PNG shares (the parser adds them back) as "h"; base64 of its PLTE chunk as the
block's palette "p", sent first in the block in an item of its own; the rest as packets (n of t,
"l" bytes of the tail). A block ends with a control item {"packet":1,"image":N}, which the app
confirms with et 10 type 6 ({"f","b"[,"m":[{"i":…}]]}) over the channel and the update requests.
A confirmation that names missing tiles makes the next picture a whole one. Every PING_SECONDS
the channel gets {"ping":N,"count":N}, answered with et 10 type 5 {"index":N}.

WebRTC leaves the loopback interface out of ICE, and in a test's network namespace it is the only
one. So the peer and the app (-Dwebrtc.ice.servers, see stubs/java/org/webrtc) ask a STUN server of
this stand-in, on 127.0.0.1, for their address: it answers 127.0.0.1 and the port the request came
from, which gives both sides a candidate on loopback."""
import base64
import json
import os
import socket
import struct
import subprocess
import threading
import time
import zlib

import viewport

CLASSPATH_ENV = "STANDIN_PEER_CLASSPATH"
PEER = os.path.join(os.path.dirname(os.path.abspath(__file__)), "p2p", "StandInPeer.java")
VERSION = "2"                  # p2pVersion when the peer is there: P2PParserV2
PNG_PREFIX = "iVBORw0KGgoAAAANSUhEU"    # the base64 characters P2PParserV2 puts before "h"
TILE = 256                     # a fragment is a tile of at most TILE x TILE pixels
PER_BLOCK = 4                  # fragments in a block
PACKET = 4096                  # PNG bytes in a packet
MESSAGE = 16384                # binary bytes in a channel message
PING_SECONDS = 2
STUN_PORT = 3478               # this stand-in's STUN server, on 127.0.0.1
ICE_SERVERS = f"stun:127.0.0.1:{STUN_PORT}"
stun_started = threading.Lock()


def say(session, text):
    print(f"p2p {session.sid[:6]}: {text}", flush=True)


def start(session, asked):
    """On start: the p2pVersion to describe, starting the peer if p2p is asked for and possible."""
    if asked and session.p2p is None and os.environ.get(CLASSPATH_ENV):
        if stun_started.acquire(blocking=False):
            threading.Thread(target=stun, daemon=True).start()
        session.p2p = Peer(session)
    return VERSION if session.p2p else "0"


def stun():
    """Answers each STUN binding request (RFC 5389) with the address it came from (XOR-MAPPED-ADDRESS)."""
    sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    sock.bind(("127.0.0.1", STUN_PORT))
    while True:
        data, (host, port) = sock.recvfrom(2048)
        if len(data) >= 20 and data[:2] == b"\x00\x01":
            cookie = data[4:8]
            address = bytes(a ^ b for a, b in zip(socket.inet_aton(host), cookie))
            attribute = struct.pack(">HHBBH", 0x20, 8, 0, 1, port ^ 0x2112) + address
            sock.sendto(struct.pack(">HH", 0x0101, len(attribute)) + data[4:20] + attribute, (host, port))


def close(session):
    if session.p2p:
        session.p2p.close()


def event(session, ev):
    """An et 10 event from an update request."""
    peer, kind = session.p2p, int(ev.get("type", 0))
    if not peer:
        return
    if kind == 1:
        peer.tell({"answer": ev["answerSdp"]["sdp"]})
    elif kind == 2:
        c = ev["iceCandidate"]
        peer.tell({"candidate": {"sdpMid": str(c["sdpMid"]), "sdpMLineIndex": int(c["sdpMLineIndex"]),
                                 "candidate": c["candidate"]}})
    else:
        peer.heard(ev, "the update requests")


def poll(session):
    """Before a reply: the offer or the peer's new candidates go into the session messages, and a
    whole picture is due when the channel has just opened or closed or a tile went missing."""
    peer = session.p2p
    if peer:
        offer, candidates, whole = peer.take()
        if offer:
            session.post("offerSdp", {"type": "offer", "sdp": offer})
        elif candidates:
            session.post("iceCandidates", candidates)
        if whole:
            session.last = None


def pictures(session, images):
    """The pictures that still go in the reply: none while the app's channel is open."""
    peer = session.p2p
    if not peer or not peer.open:
        return images
    for meta, data in images:
        peer.picture(session.last, meta, data, session.colors)
    peer.ping()
    return []


def tile_png(frame, box, colors):
    """An indexed PNG (IHDR, PLTE, IDAT, IEND) of one tile of the scene: its own palette, or the
    speed's colour count as in the update replies."""
    x0, y0, x1, y1 = box
    if colors is None:
        table, plte = None, b"".join(bytes(c) for c in viewport.PALETTE)
    else:
        table, plte = viewport._quantizer(colors)
    rows = [bytes(r[x0:x1]) for r in frame.rows[y0:y1]]
    if table:
        rows = [r.translate(table) for r in rows]

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    raw = zlib.compress(b"".join(b"\0" + r for r in rows), 6)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", x1 - x0, y1 - y0, 8, 3, 0, 0, 0))
            + chunk(b"PLTE", plte) + chunk(b"IDAT", raw) + chunk(b"IEND", b""))


def message(items, tail=b""):
    head = json.dumps({"d": items} if isinstance(items, list) else items, separators=(",", ":")).encode()
    return b"\x03" + struct.pack(">H", len(head)) + head + tail


class Peer:
    def __init__(self, session):
        self.session = session
        self.lock = threading.Lock()
        self.offer, self.offer_sent, self.candidates = None, False, []
        self.open, self.whole = False, False
        self.frame = self.pings = 0
        self.last_ping = 0.0
        self.confirmed = []              # (frame, block, missing fragments, how)
        self.proc = subprocess.Popen(["java", "-Dwebrtc.ice.servers=" + ICE_SERVERS, "-cp", os.environ[CLASSPATH_ENV], PEER],
                                     stdin=subprocess.PIPE, stdout=subprocess.PIPE, text=True, bufsize=1)
        threading.Thread(target=self.read, daemon=True).start()
        say(session, "peer started")

    def tell(self, msg):
        try:
            self.proc.stdin.write(json.dumps(msg) + "\n")
            self.proc.stdin.flush()
        except (OSError, ValueError):
            pass

    def close(self):
        self.tell({"close": True})
        try:
            self.proc.stdin.close()
        except OSError:
            pass

    def read(self):
        for line in self.proc.stdout:
            try:
                msg = json.loads(line)
            except ValueError:
                continue
            with self.lock:
                if "offer" in msg:
                    self.offer = msg["offer"]
                elif "candidate" in msg:
                    self.candidates.append(msg["candidate"])
                elif "open" in msg or "closed" in msg:
                    self.open, self.whole = "open" in msg, True
            if "message" in msg:
                try:
                    self.heard(json.loads(msg["message"]), "the data channel")
                except (ValueError, KeyError, TypeError):
                    say(self.session, f"unreadable on the channel: {msg['message'][:80]}")
            elif "open" in msg or "closed" in msg or "error" in msg:
                say(self.session, f"channel {msg['open']} open" if "open" in msg else
                    f"channel {msg['closed']} closed" if "closed" in msg else f"peer: {msg['error']}")

    def take(self):
        """(offer not yet sent, candidates not yet sent, whole picture due); the offer goes alone."""
        with self.lock:
            offer = None if self.offer_sent else self.offer
            candidates = [] if offer or not self.offer_sent else self.candidates
            if offer:
                self.offer_sent = True
                say(self.session, "offer sent")
            elif candidates:
                self.candidates = []
            whole, self.whole = self.whole, False
            return offer, candidates, whole

    def heard(self, ev, how):
        """A block confirmation (type 6) or a ping answer (type 5) from the app."""
        if ev.get("et") != 10:
            return
        if ev.get("type") == 6:
            missing = [m["i"] for m in ev.get("m", [])]
            with self.lock:
                self.confirmed.append((ev["f"], ev["b"], missing, how))
                self.whole = self.whole or bool(missing)
            say(self.session, f"block f={ev['f']} b={ev['b']} confirmed over {how}, missing {missing}")
        elif ev.get("type") == 5:
            say(self.session, f"ping {ev.get('index')} answered over {how}")

    def send(self, data):
        self.tell({"send": base64.b64encode(data).decode()})

    def ping(self):
        now = time.monotonic()
        if now - self.last_ping >= PING_SECONDS:
            self.last_ping, self.pings = now, self.pings + 1
            self.send(message({"ping": self.pings, "count": self.pings}))

    def picture(self, frame, meta, data, colors):
        """One picture (the changed box of `frame` at meta x,y) as one frame of tiles in blocks."""
        self.frame += 1
        f = self.frame
        bw, bh = struct.unpack(">II", data[16:24])
        x, y = meta["x"], meta["y"]
        tiles = [(tx, ty, min(tx + TILE, x + bw), min(ty + TILE, y + bh))
                 for ty in range(y, y + bh, TILE) for tx in range(x, x + bw, TILE)]
        items, tail = [], b""
        for b, first in enumerate(range(0, len(tiles), PER_BLOCK)):
            block = tiles[first:first + PER_BLOCK]
            for i, box in enumerate(block, 1):
                png = tile_png(frame, box, colors)
                plte_end = 33 + 12 + struct.unpack(">I", png[33:37])[0]
                if i == 1:
                    items.append({"f": f, "b": b, "i": 1, "p": base64.b64encode(png[33:plte_end]).decode()})
                rest = png[plte_end:]
                parts = [rest[k:k + PACKET] for k in range(0, len(rest), PACKET)]
                for n, part in enumerate(parts):
                    item = {"f": f, "b": b, "i": i, "n": n, "t": len(parts), "l": len(part),
                            "h": base64.b64encode(png[:33]).decode()[len(PNG_PREFIX):],
                            "x": box[0], "y": box[1], "sw": int(meta["sw"]), "sh": int(meta["sh"]),
                            "srw": int(meta["srw"]), "srh": int(meta["srh"])}
                    if first + i == len(tiles):
                        item["fli"] = "1"
                    items.append(item)
                    tail += part
                    if len(tail) >= MESSAGE or len(items) >= 32:
                        self.send(message(items, tail))
                        items, tail = [], b""
            items.append({"f": f, "b": b, "packet": 1, "image": len(block)})
        self.send(message(items, tail))
