#!/usr/bin/env python3
"""A stand-in for Discord, not Discord: a plain replacement of the parts of its REST API and gateway
that JDA 5 uses, so that a bot built on this library can run on a machine that can't reach Discord.

One port (DISCORD_STUB_PORT, default 8765) on 127.0.0.1 serves:
  /api/v10/...       REST: log-in, command lists, interaction callbacks, messages
  /gateway           the gateway WebSocket (zlib-stream when asked for)
  POST /control/interaction  sends an application command interaction and answers with the bot's callback
  POST /control/join         makes the bot join a new guild
  POST /control/dispatch     sends a raw gateway dispatch {"t": ..., "d": ...}
Every REST request is printed as one line: method, path and body.
"""
import base64, hashlib, itertools, json, os, struct, threading, time, zlib
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PORT = int(os.environ.get("DISCORD_STUB_PORT", "8765"))
GATEWAY_URL = f"ws://127.0.0.1:{PORT}/gateway"
EVERYONE_PERMISSIONS = (1 << 10) | (1 << 11) | (1 << 16) | (1 << 31)  # view, send, history, use commands
_counter = itertools.count()


def snowflake():
    return str(((int(time.time() * 1000) - 1420070400000) << 22) | (next(_counter) & 0x3FFFFF))


def now():
    return datetime.now(timezone.utc).isoformat()


def user(name, bot=False):
    return {"id": snowflake(), "username": name, "discriminator": "0", "global_name": None, "avatar": None,
            "bot": bot, "flags": 0, "public_flags": 0}


def member(of, roles=()):
    return {"user": of, "roles": list(roles), "joined_at": now(), "deaf": False, "mute": False, "flags": 0,
            "pending": False, "nick": None, "avatar": None, "premium_since": None, "communication_disabled_until": None}


def role(guild_id, role_id, name, permissions, position=0):
    return {"id": role_id, "name": name, "permissions": str(permissions), "position": position, "color": 0,
            "hoist": False, "managed": False, "mentionable": False, "flags": 0, "guild_id": guild_id}


def message(channel, author, content):
    return {"id": snowflake(), "channel_id": channel["id"], "guild_id": channel.get("guild_id"), "author": author,
            "content": content, "timestamp": now(), "edited_timestamp": None, "tts": False, "mention_everyone": False,
            "mentions": [], "mention_roles": [], "attachments": [], "embeds": [], "components": [], "pinned": False,
            "type": 0, "flags": 0}


BOT = user("ExampleBot", bot=True)
TESTER = user("tester")
OWNER_ID = snowflake()
guilds = {}         # guild id -> GUILD_CREATE payload
commands = {}       # "global" or guild id -> the registered command list
sessions = []       # open gateway connections
callbacks = {}      # interaction id -> [threading.Event, callback body]


def new_guild(name):
    gid = snowflake()
    channel = {"id": snowflake(), "type": 0, "name": "general", "position": 0, "guild_id": gid, "nsfw": False,
               "permission_overwrites": [], "topic": None, "rate_limit_per_user": 0, "parent_id": None,
               "last_message_id": None, "flags": 0}
    guilds[gid] = {"id": gid, "name": name, "icon": None, "owner_id": OWNER_ID, "unavailable": False,
                   "joined_at": now(), "large": False, "member_count": 1, "members": [member(BOT)],
                   "channels": [channel], "threads": [], "roles": [role(gid, gid, "@everyone", EVERYONE_PERMISSIONS)],
                   "emojis": [], "stickers": [], "features": [], "voice_states": [], "presences": [],
                   "stage_instances": [], "guild_scheduled_events": [], "soundboard_sounds": [],
                   "system_channel_id": channel["id"], "preferred_locale": "en-US", "verification_level": 0,
                   "default_message_notifications": 0, "explicit_content_filter": 0, "mfa_level": 0,
                   "nsfw_level": 0, "premium_tier": 0, "afk_timeout": 300}
    return guilds[gid]


class Session:
    """One gateway connection."""

    def __init__(self, handler, compress):
        self.handler, self.seq, self.send_lock = handler, 0, threading.RLock()
        self.zlib = zlib.compressobj() if compress else None

    def send(self, payload):
        with self.send_lock:
            data = json.dumps(payload).encode()
            opcode = 1
            if self.zlib:
                data, opcode = self.zlib.compress(data) + self.zlib.flush(zlib.Z_SYNC_FLUSH), 2
            n = len(data)
            head = bytes([0x80 | opcode]) + (bytes([n]) if n < 126 else bytes([126]) + struct.pack(">H", n)
                                             if n < 65536 else bytes([127]) + struct.pack(">Q", n))
            self.handler.wfile.write(head + data)

    def dispatch(self, t, d):
        with self.send_lock:
            self.seq += 1
            self.send({"op": 0, "t": t, "s": self.seq, "d": d})

    def read(self):
        head = self.handler.rfile.read(2)
        if len(head) < 2:
            return 8, b""
        n = head[1] & 0x7F
        if n == 126:
            n = struct.unpack(">H", self.handler.rfile.read(2))[0]
        elif n == 127:
            n = struct.unpack(">Q", self.handler.rfile.read(8))[0]
        mask = self.handler.rfile.read(4) if head[1] & 0x80 else b"\0\0\0\0"
        return head[0] & 0x0F, bytes(b ^ mask[i % 4] for i, b in enumerate(self.handler.rfile.read(n)))

    def run(self):
        self.send({"op": 10, "d": {"heartbeat_interval": 41250}})
        while True:
            opcode, data = self.read()
            if opcode == 8:
                return
            if opcode not in (1, 2):
                continue
            op = json.loads(data)
            print(f"GATEWAY op {op['op']}", flush=True)
            if op["op"] == 1:
                self.send({"op": 11})
            elif op["op"] == 2:
                self.dispatch("READY", {
                    "v": 10, "user": BOT, "session_id": snowflake(), "resume_gateway_url": GATEWAY_URL,
                    "application": {"id": BOT["id"], "flags": 0}, "private_channels": [],
                    "guilds": [{"id": gid, "unavailable": True} for gid in guilds]})
                for guild in list(guilds.values()):
                    self.dispatch("GUILD_CREATE", guild)


def dispatch_all(t, d):
    for session in list(sessions):
        try:
            session.dispatch(t, d)
        except OSError:
            sessions.remove(session)


def registered(name, kind, guild_id):
    """The registered command of that name and type, from the guild's list or else the global one."""
    for key in (guild_id, "global"):
        for command in commands.get(key, []):
            if command["name"] == name and command.get("type", 1) == kind:
                return command
    return None


def interaction(spec):
    """Builds an application command interaction from a short description and sends it to the bot."""
    guild = guilds[spec.get("guild", next(iter(guilds)))]
    channel = guild["channels"][0]
    roles = []
    if "permissions" in spec:
        granted = role(guild["id"], snowflake(), "granted", int(spec["permissions"]), 1)
        dispatch_all("GUILD_ROLE_CREATE", {"guild_id": guild["id"], "role": granted})
        roles.append(granted["id"])
    kind, name = (2, spec["user_command"]) if "user_command" in spec else \
        (3, spec["message_command"]) if "message_command" in spec else (1, spec["command"])
    command = registered(name, kind, guild["id"])
    if command is None:
        return 404, {"error": f"no command '{name}' of type {kind} is registered"}
    data = {"id": command["id"], "name": name, "type": kind, "resolved": {}}
    if command.get("guild_id"):
        data["guild_id"] = command["guild_id"]
    if kind == 1:
        path = [p for p in (spec.get("group"), spec.get("subcommand")) if p]
        definitions = command.get("options", [])
        for step in path:
            definitions = next((o.get("options", []) for o in definitions if o["name"] == step), [])
        types = {o["name"]: o["type"] for o in definitions}
        options = [{"name": k, "type": types.get(k, 3), "value": v} for k, v in spec.get("options", {}).items()]
        for step, step_type in reversed(list(zip(path, (2, 1) if len(path) == 2 else (1,)))):
            options = [{"name": step, "type": step_type, "options": options}]
        data["options"] = options
    elif kind == 2:
        target = user(spec.get("target", "someone"))
        data["target_id"], data["resolved"]["users"] = target["id"], {target["id"]: target}
    else:
        target = message(channel, TESTER, spec.get("target", ""))
        data["target_id"], data["resolved"]["messages"] = target["id"], {target["id"]: target}
    iid = snowflake()
    waiter = callbacks[iid] = [threading.Event(), None]
    dispatch_all("INTERACTION_CREATE", {
        "id": iid, "application_id": BOT["id"], "type": 2, "token": "token-" + iid, "version": 1,
        "guild_id": guild["id"], "guild": {"id": guild["id"], "locale": "en-US", "features": []},
        "channel_id": channel["id"], "channel": channel, "member": member(TESTER, roles),
        "locale": "en-US", "guild_locale": "en-US", "entitlements": [], "context": 0,
        "authorizing_integration_owners": {"0": guild["id"]}, "data": data})
    if not waiter[0].wait(float(spec.get("wait", 5))):
        return 504, {"error": "no callback came within the wait"}
    return 200, waiter[1]


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, *args):
        pass

    def answer(self, code, body=None):
        data = b"" if body is None else json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def handle_any(self):
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length else b""
        path = self.path.split("?")[0].removeprefix("/api/v10").rstrip("/")
        parts = path.strip("/").split("/")
        print(f"{self.command} {self.path} {raw.decode(errors='replace')}", flush=True)
        body = json.loads(raw) if raw else {}
        route = (self.command, *parts)
        if route == ("POST", "control", "interaction"):
            return self.answer(*interaction(body))
        if route == ("POST", "control", "join"):
            guild = new_guild(body.get("name", "Another guild"))
            dispatch_all("GUILD_CREATE", guild)
            return self.answer(200, {"guild_id": guild["id"]})
        if route == ("POST", "control", "dispatch"):
            dispatch_all(body["t"], body["d"])
            return self.answer(200, {"sent": body["t"]})
        if route == ("GET", "users", "@me"):
            return self.answer(200, {**BOT, "verified": True, "mfa_enabled": False})
        if route[:2] == ("GET", "gateway"):
            return self.answer(200, {"url": GATEWAY_URL, "shards": 1, "session_start_limit": {
                "total": 1000, "remaining": 1000, "reset_after": 0, "max_concurrency": 1}})
        if self.command == "PUT" and parts[0] == "applications" and parts[-1] == "commands":
            key = parts[3] if len(parts) == 5 else "global"
            commands[key] = [{**c, "id": snowflake(), "application_id": BOT["id"], "version": snowflake(),
                              **({"guild_id": key} if key != "global" else {})} for c in body]
            return self.answer(200, commands[key])
        if route[0] == "POST" and parts[0] == "interactions" and parts[-1] == "callback":
            waiter = callbacks.pop(parts[1], None)
            if waiter is None:
                return self.answer(404, {"message": "Unknown interaction", "code": 10062})
            waiter[1] = body
            waiter[0].set()
            return self.answer(204)
        if route[0] == "POST" and parts[0] == "channels" and parts[-1] == "messages":
            channel = next((c for g in guilds.values() for c in g["channels"] if c["id"] == parts[1]), None)
            if channel is None:
                return self.answer(404, {"message": "Unknown Channel", "code": 10003})
            return self.answer(200, message(channel, BOT, body.get("content", "")))
        self.answer(404, {"message": "404: Not Found", "code": 0})

    def do_GET(self):
        if self.headers.get("Upgrade", "").lower() != "websocket":
            return self.handle_any()
        accept = base64.b64encode(hashlib.sha1(
            (self.headers["Sec-WebSocket-Key"] + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").encode()).digest())
        self.send_response(101)
        self.send_header("Upgrade", "websocket")
        self.send_header("Connection", "Upgrade")
        self.send_header("Sec-WebSocket-Accept", accept.decode())
        self.end_headers()
        print(f"GATEWAY connect {self.path}", flush=True)
        session = Session(self, "compress=zlib-stream" in self.path)
        sessions.append(session)
        try:
            session.run()
        finally:
            if session in sessions:
                sessions.remove(session)
            self.close_connection = True

    do_POST = do_PUT = do_PATCH = do_DELETE = handle_any


if __name__ == "__main__":
    new_guild("Test guild")
    print(f"Discord stand-in on http://127.0.0.1:{PORT}/api/v10/ and {GATEWAY_URL}", flush=True)
    ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
