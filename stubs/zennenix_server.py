#!/usr/bin/env python3
"""Stand-in for the SDK's server (an ad/marketing backend that cannot be had here).

A plain local replacement that lets every job of the SDK run on this machine. It answers the
endpoints that ZennenixService calls under ZennenixConstant.API_URL, from the data file beside it
(zennenix_data.json): accounts, init settings, the templates for a beacon's majorMinor and for a
geofence guid, and the offline merchants. It also serves impression links (/impression/<guid>) and
rich push images (/image/<name>.png, one placeholder PNG). Every request is printed.

    python3 stubs/zennenix_server.py [port] [data file]     (default 8765, zennenix_data.json)
"""
import json
import os
import sys
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
DATA_FILE = sys.argv[2] if len(sys.argv) > 2 else os.path.join(HERE, "zennenix_data.json")

with open(DATA_FILE, encoding="utf-8") as data_file:
    DATA = json.load(data_file)
with open(os.path.join(HERE, "placeholder.png"), "rb") as image_file:
    PLACEHOLDER_PNG = image_file.read()

show_counts = {}


def init(body):
    account = {"APIUser": body.get("APIUser"), "APIKey": body.get("APIKey")}
    if account not in DATA["accounts"]:
        return {"result": "false"}
    return dict(DATA["init"], result="true", accessToken=uuid.uuid4().hex)


def event(body):
    templates = []
    for device in body.get("devices", []):
        templates += DATA["deviceTemplates"].get(device.get("majorMinor"), [])
    return {"templates": templates}


def event_offline(body):
    return DATA["offline"]


def ok(body):
    return {"result": "ok"}


def notify_template(body):
    result = []
    for shown in body.get("guidDeviceList", []):
        guid = shown.get("guid")
        show_counts[guid] = show_counts.get(guid, 0) + 1
        result.append({"guid": guid, "showCount": show_counts[guid]})
    return {"transactionId": uuid.uuid4().hex, "templateResult": result}


def notify_location(body):
    return {"templates": DATA["geofenceTemplates"].get(body.get("guid"), []),
            "deleteGoefences": DATA["deleteGeofences"]}


ENDPOINTS = {"init": init, "event": event, "eventOffline": event_offline, "exit": ok, "notify": ok,
             "notifyTemplate": notify_template, "notifyLocation": notify_location}


class Handler(BaseHTTPRequestHandler):

    def answer(self, content_type, payload):
        self.send_response(200)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(payload)))
        self.end_headers()
        self.wfile.write(payload)

    def do_GET(self):
        print("GET", self.path, flush=True)
        if self.path.startswith("/image/"):
            self.answer("image/png", PLACEHOLDER_PNG)
        elif self.path.startswith("/impression/"):
            self.answer("text/plain", b"ok")
        else:
            self.send_error(404)

    def do_POST(self):
        text = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("utf-8")
        print("POST", self.path, text, flush=True)
        endpoint = ENDPOINTS.get(self.path.rstrip("/").rsplit("/", 1)[-1])
        if endpoint is None:
            self.send_error(404)
            return
        base = "http://%s:%d" % self.server.server_address[:2]
        reply = json.dumps(endpoint(json.loads(text or "{}"))).replace("{base}", base)
        print("  ->", reply, flush=True)
        self.answer("application/json", reply.encode("utf-8"))

    def log_message(self, format, *args):
        pass


if __name__ == "__main__":
    print("Zennenix server stand-in on http://127.0.0.1:%d/api/" % PORT, flush=True)
    ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
