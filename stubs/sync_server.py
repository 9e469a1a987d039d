#!/usr/bin/env python3
"""Stand-in for the Rec sync server, for development and tests.

It is not the real server: it speaks only the routes the app's RecApi calls
(core/sync/RecApi.kt) and keeps everything in memory, so it forgets all when it
stops. Python 3 standard library only.

    python3 stubs/sync_server.py --port 8787    (--port 0 picks a free port)

It listens on 127.0.0.1 only and prints "LISTENING <port>" as its first line on
stdout. Point the app's api_base setting at http://127.0.0.1:<port>.

Routes:
  POST /api/v1/auth/register   {email, password, deviceId, deviceName} -> {token, account}
  POST /api/v1/auth/login      same body -> {token, account}
  POST /api/v1/auth/logout     revokes the bearer token
  GET  /api/v1/account         {email, usedBytes, devices: [{id, name, lastSeenAt}]}
  POST /api/v1/segments                 announce -> {status: accepted} or {status: exists, sha256}
  PUT  /api/v1/segments/{id}/content    body checked against X-Content-SHA256
  POST /api/v1/segments/{id}/complete   {sha256, sizeBytes} -> {status: stored, sha256}
Errors answer {"message": "..."}; a missing or unknown token answers 401.
"""

import argparse
import hashlib
import hmac
import json
import re
import secrets
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

SEGMENT = re.compile(r"^/api/v1/segments/([^/]+)/(content|complete)$")


class Store:
    """Accounts, tokens and segments, behind one lock."""

    def __init__(self):
        self.lock = threading.Lock()
        self.accounts = {}  # email -> {salt, hash, devices: {id: {...}}, segments: {id: {...}}}
        self.tokens = {}  # token -> (email, deviceId)

    @staticmethod
    def hash_password(password, salt):
        return hashlib.pbkdf2_hmac("sha256", password.encode("utf-8"), salt, 100_000)

    def link(self, account, device_id, device_name):
        account["devices"][device_id] = {
            "id": device_id,
            "name": device_name,
            "lastSeenAt": int(time.time() * 1000),
        }
        token = secrets.token_urlsafe(32)
        self.tokens[token] = (account["email"], device_id)
        return token

    def snapshot(self, account):
        used = sum(len(s["content"]) for s in account["segments"].values() if s["content"] is not None)
        return {
            "email": account["email"],
            "usedBytes": used,
            "devices": list(account["devices"].values()),
        }


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "RecSyncStub/1"
    store = None  # set in main
    quiet = False

    # -- plumbing ---------------------------------------------------------

    def log_message(self, fmt, *args):
        if not self.quiet:
            super().log_message(fmt, *args)

    def send(self, code, payload):
        body = json.dumps(payload).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def fail(self, code, message):
        self.send(code, {"message": message})

    def read_body(self):
        length = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(length) if length > 0 else b""

    def read_json(self):
        try:
            value = json.loads(self.read_body() or b"{}")
        except ValueError:
            return None
        return value if isinstance(value, dict) else None

    def authorised(self):
        """The account and device of the bearer token, or None after answering 401."""
        header = self.headers.get("Authorization") or ""
        token = header[len("Bearer "):].strip() if header.startswith("Bearer ") else ""
        found = self.store.tokens.get(token) if token else None
        if found is None:
            self.fail(401, "Sesión no válida o vencida")
            return None
        email, device_id = found
        account = self.store.accounts[email]
        device = account["devices"].get(device_id)
        if device is not None:
            device["lastSeenAt"] = int(time.time() * 1000)
        return token, account

    # -- routes -----------------------------------------------------------

    def do_GET(self):
        with self.store.lock:
            if self.path == "/api/v1/account":
                auth = self.authorised()
                if auth:
                    self.send(200, self.store.snapshot(auth[1]))
            else:
                self.fail(404, "Ruta desconocida")

    def do_POST(self):
        with self.store.lock:
            if self.path in ("/api/v1/auth/register", "/api/v1/auth/login"):
                self.authenticate(register=self.path.endswith("register"))
            elif self.path == "/api/v1/auth/logout":
                self.read_body()
                auth = self.authorised()
                if auth:
                    del self.store.tokens[auth[0]]
                    self.send(200, {"status": "signed_out"})
            elif self.path == "/api/v1/segments":
                self.announce()
            else:
                match = SEGMENT.match(self.path)
                if match and match.group(2) == "complete":
                    self.complete(match.group(1))
                else:
                    self.read_body()
                    self.fail(404, "Ruta desconocida")

    def do_PUT(self):
        with self.store.lock:
            match = SEGMENT.match(self.path)
            if match and match.group(2) == "content":
                self.content(match.group(1))
            else:
                self.read_body()
                self.fail(404, "Ruta desconocida")

    def authenticate(self, register):
        form = self.read_json()
        if form is None:
            return self.fail(400, "El cuerpo no es JSON")
        email = str(form.get("email") or "").strip().lower()
        password = str(form.get("password") or "")
        device_id = str(form.get("deviceId") or "").strip()
        device_name = str(form.get("deviceName") or "").strip()
        if "@" not in email or len(password) < 8 or not device_id:
            return self.fail(422, "Usa un correo válido y una contraseña de al menos 8 caracteres.")
        accounts = self.store.accounts
        if register:
            if email in accounts:
                return self.fail(409, "Ya existe una cuenta con ese correo.")
            salt = secrets.token_bytes(16)
            accounts[email] = {
                "email": email,
                "salt": salt,
                "hash": Store.hash_password(password, salt),
                "devices": {},
                "segments": {},
            }
        account = accounts.get(email)
        if account is None or not hmac.compare_digest(
            account["hash"], Store.hash_password(password, account["salt"])
        ):
            return self.fail(401, "Correo o contraseña incorrectos.")
        token = self.store.link(account, device_id, device_name)
        self.send(201 if register else 200, {"token": token, "account": self.store.snapshot(account)})

    def announce(self):
        meta = self.read_json()
        auth = self.authorised()
        if not auth:
            return
        if meta is None or not meta.get("id") or not meta.get("sha256"):
            return self.fail(422, "El anuncio necesita id y sha256.")
        segments = auth[1]["segments"]
        known = segments.get(meta["id"])
        if known is not None and known["content"] is not None:
            return self.send(200, {"status": "exists", "sha256": known["sha256"]})
        segments[meta["id"]] = {"meta": meta, "content": None, "sha256": None}
        self.send(202, {"status": "accepted"})

    def content(self, segment_id):
        body = self.read_body()
        auth = self.authorised()
        if not auth:
            return
        segment = auth[1]["segments"].get(segment_id)
        if segment is None:
            return self.fail(404, "Segmento no anunciado.")
        declared = (self.headers.get("X-Content-SHA256") or "").strip().lower()
        computed = hashlib.sha256(body).hexdigest()
        if declared != computed:
            return self.fail(422, "El contenido no coincide con X-Content-SHA256.")
        segment["content"] = body
        segment["sha256"] = computed
        self.send(200, {"status": "received", "sha256": computed})

    def complete(self, segment_id):
        form = self.read_json()
        auth = self.authorised()
        if not auth:
            return
        segment = auth[1]["segments"].get(segment_id)
        if segment is None or segment["content"] is None:
            return self.fail(409, "No hay contenido guardado para este segmento.")
        if form is None or form.get("sizeBytes") != len(segment["content"]):
            return self.fail(422, "sizeBytes no coincide con el contenido guardado.")
        self.send(200, {"status": "stored", "sha256": segment["sha256"]})


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the Rec sync server (development and tests).")
    parser.add_argument("--port", type=int, default=8787, help="port on 127.0.0.1; 0 picks a free one")
    parser.add_argument("--quiet", action="store_true", help="no request log on stderr")
    args = parser.parse_args()

    Handler.store = Store()
    Handler.quiet = args.quiet
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    print(f"LISTENING {server.server_address[1]}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()
    return 0


if __name__ == "__main__":
    sys.exit(main())
