"""Stand-in for the app's server and for Google's Directions service, on 127.0.0.1.

    python3 stubs/server.py stubs/lokasi.csv [port]      (port 8000 by default)

GET /lokasi/rawan                 {"lokasi": [...]} from the CSV (lat and lng sent as strings)
GET /maps/api/directions/json     one route, the straight line from origin to destination
                                  (lat,lng each), a point about every 20 m, in a few steps;
                                  400 when a point is missing or not numbers
"""
import csv
import json
import math
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse


def encode_polyline(points):
    """The encoded-polyline algorithm: zig-zag deltas in 1e-5 degrees, 5-bit chunks plus 63."""
    out, last = [], (0, 0)
    for lat, lng in points:
        now = (round(lat * 1e5), round(lng * 1e5))
        for value in (now[0] - last[0], now[1] - last[1]):
            value = ~(value << 1) if value < 0 else value << 1
            while value >= 0x20:
                out.append(chr((0x20 | (value & 0x1f)) + 63))
                value >>= 5
            out.append(chr(value + 63))
        last = now
    return "".join(out)


def straight_route(origin, destination, steps=3, spacing=20.0):
    metres = math.hypot(destination[0] - origin[0],
                        (destination[1] - origin[1]) * math.cos(math.radians(origin[0]))) * 111320
    count = max(steps, int(math.ceil(metres / spacing)))
    line = [(origin[0] + (destination[0] - origin[0]) * i / count,
             origin[1] + (destination[1] - origin[1]) * i / count) for i in range(count + 1)]
    cuts = [round(count * k / steps) for k in range(steps + 1)]
    return {"routes": [{"legs": [{"steps": [
        {"polyline": {"points": encode_polyline(line[cuts[k]:cuts[k + 1] + 1])}} for k in range(steps)]}]}]}


def point(query, name):
    try:
        lat, lng = (float(v) for v in query[name][0].split(","))
        return lat, lng
    except (KeyError, ValueError):
        return None


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        if url.path == "/lokasi/rawan":
            with open(CSV_PATH, newline="", encoding="utf-8") as f:
                self.reply(200, {"lokasi": [dict(row, id=int(row["id"])) for row in csv.DictReader(f)]})
        elif url.path == "/maps/api/directions/json":
            query = parse_qs(url.query)
            origin, destination = point(query, "origin"), point(query, "destination")
            if origin is None or destination is None:
                self.reply(400, {"status": "INVALID_REQUEST"})
            else:
                self.reply(200, straight_route(origin, destination))
        else:
            self.reply(404, {"status": "NOT_FOUND"})

    def reply(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    CSV_PATH = sys.argv[1]
    port = int(sys.argv[2]) if len(sys.argv) > 2 else 8000
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
