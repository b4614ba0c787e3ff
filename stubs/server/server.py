#!/usr/bin/env python3
"""Stand-in for the buoy server, which can't be had here: a small working replacement for the
part of its API that the app calls. Python 3 standard library only.

    python3 stubs/server/server.py PORT [--key KEY] [--file records.jsonl] [--apk-dir DIR]

Listens on 127.0.0.1. POST /api/v1/data stores a JSON object (one line in --file) and prints it;
GET /api/v1/data answers the stored records as a JSON array. GET /api/v1/apk/latest names the
newest APK in --apk-dir (the version taken from the file name, e.g. calbevan-1.2.apk) and its path,
GET of that path sends the file. With --key, every request must carry it in the header X-API-Key.
"""
import argparse
import json
import os
import re
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


def make_handler(args):
    class Handler(BaseHTTPRequestHandler):
        def reply(self, code, body, ctype="application/json"):
            data = body if isinstance(body, bytes) else json.dumps(body).encode()
            self.send_response(code)
            self.send_header("Content-Type", ctype)
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def authorised(self):
            if args.key and self.headers.get("X-API-Key") != args.key:
                self.reply(401, {"error": "fel eller saknad API-nyckel"})
                return False
            return True

        def do_POST(self):
            if self.path != "/api/v1/data":
                return self.reply(404, {"error": "okänd sökväg"})
            if not self.authorised():
                return
            raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
            try:
                record = json.loads(raw)
            except ValueError:
                record = None
            if not isinstance(record, dict):
                return self.reply(400, {"error": "kroppen är inget JSON-objekt"})
            line = json.dumps(record, ensure_ascii=False)
            with open(args.file, "a", encoding="utf-8") as f:
                f.write(line + "\n")
            print(line, flush=True)
            self.reply(201, {"status": "ok"})

        def latest_apk(self):
            apks = []
            for name in os.listdir(args.apk_dir) if args.apk_dir else []:
                m = re.search(r"(\d+(?:\.\d+)*)\.apk$", name)
                if m:
                    apks.append((tuple(int(p) for p in m.group(1).split(".")), m.group(1), name))
            if not apks:
                return self.reply(404, {"error": "ingen APK"})
            _, version, name = max(apks)
            self.reply(200, {"version": version, "path": "/api/v1/apk/" + name})

        def do_GET(self):
            if not self.authorised():
                return
            if self.path == "/api/v1/apk/latest":
                return self.latest_apk()
            if self.path.startswith("/api/v1/apk/") and args.apk_dir:
                path = os.path.join(args.apk_dir, os.path.basename(self.path))
                if not os.path.isfile(path):
                    return self.reply(404, {"error": "ingen sådan APK"})
                with open(path, "rb") as f:
                    return self.reply(200, f.read(), "application/vnd.android.package-archive")
            if self.path != "/api/v1/data":
                return self.reply(404, {"error": "okänd sökväg"})
            records = []
            if os.path.exists(args.file):
                with open(args.file, encoding="utf-8") as f:
                    records = [json.loads(l) for l in f if l.strip()]
            self.reply(200, records)

    return Handler


def main():
    p = argparse.ArgumentParser(description="Stand-in for the buoy server")
    p.add_argument("port", type=int)
    p.add_argument("--key", default="", help="API key that requests must carry")
    p.add_argument("--file", default="records.jsonl", help="file the records are kept in")
    p.add_argument("--apk-dir", help="folder of APKs offered as updates")
    args = p.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), make_handler(args))
    print(f"Bojserver (ersättare) lyssnar på http://127.0.0.1:{args.port}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
