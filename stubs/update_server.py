#!/usr/bin/env python3
"""Stand-in for the web server that offers new releases of IOTService itself (iotservice.main.AutoUpgrade).

Serves, on loopback only, GET /IOTService/version.json -> {"Version","URL"} for the newest release
package in a folder (newest by the version in the file name: IOTService-3.0.06.zip is 3.0.6, compared
number by number), computed anew on every request (404 while the folder has none), and
GET /IOTService/<file> -> that package file, which AutoUpgrade downloads into ./upgrade/.
Point the setting AUTO_UPGRADE_URL (res/iotservice.properties) at http://127.0.0.1:PORT/IOTService/version.json.

Usage: python3 stubs/update_server.py [--port 8090] [--dir data/releases]
Prints "LISTENING <port>" once it accepts connections (with --port 0 a free port is chosen).
"""
import argparse
import http.server
import json
import os
import re

PKG = re.compile(r"^IOTService-(\d+(?:\.\d+)*)\.(zip|exe|jar|rar|7z)$")


class Handler(http.server.BaseHTTPRequestHandler):
    def do_GET(self):
        folder = self.server.folder
        names = sorted((tuple(int(n) for n in m.group(1).split(".")), f) for f in os.listdir(folder)
                       for m in [PKG.match(f)] if m and os.path.isfile(os.path.join(folder, f)))
        path = self.path.split("?")[0]
        if path == "/IOTService/version.json" and names:
            newest = names[-1][1]
            body = json.dumps({"Version": PKG.match(newest).group(1),
                               "URL": "http://127.0.0.1:%d/IOTService/%s" % (self.server.server_port, newest)}).encode()
        elif path.startswith("/IOTService/") and path[12:] in [f for _, f in names]:
            with open(os.path.join(folder, path[12:]), "rb") as fh:
                body = fh.read()
        else:
            return self.send_error(404)
        self.send_response(200)
        self.send_header("Content-Type", "application/json" if path.endswith(".json") else "application/octet-stream")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--port", type=int, default=8090)
    ap.add_argument("--dir", default="data/releases", help="folder of release packages IOTService-x.y.z.zip")
    args = ap.parse_args()
    os.makedirs(args.dir, exist_ok=True)
    srv = http.server.ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    srv.folder = args.dir
    print("LISTENING %d" % srv.server_port, flush=True)
    srv.serve_forever()
