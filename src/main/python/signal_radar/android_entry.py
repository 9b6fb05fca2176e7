"""The Python half: serves the report page and its API on 127.0.0.1 and raises alerts.

RadarService loads this module through Chaquopy and calls start(files_dir), alerts_json(last_id)
and stop(). Every reading comes from the Java bridges, reached through jclass.
"""
import json
import math
import os
import pkgutil
import threading
import time
import urllib.parse
import urllib.request
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

from java import jclass

ScanBridge = jclass("app.mitaza.ScanBridge")
LocationBridge = jclass("app.mitaza.LocationBridge")
SensorBridge = jclass("app.mitaza.SensorBridge")
TuneBridge = jclass("app.mitaza.TuneBridge")
UpdateBridge = jclass("app.mitaza.UpdateBridge")
OverlayService = jclass("app.mitaza.OverlayService")

ALERT_RANGE_M = 10
MAX_ALERTS = 100
WATCH_S = 1.0

_lock = threading.Lock()
_server = None
_files_dir = ""
_alerts = []
_last_id = 0
_in_range = set()


def start(files_dir):
    """Serves on a free loopback port on its own thread and returns the port."""
    global _server, _files_dir, _alerts, _last_id, _in_range
    _files_dir = files_dir
    with _lock:
        # A new service asks from id 0, so each start begins a fresh list.
        _alerts, _last_id, _in_range = [], 0, set()
    server = ThreadingHTTPServer(("127.0.0.1", 0), _Handler)
    server.daemon_threads = True
    _server = server
    threading.Thread(target=server.serve_forever, name="radar-http", daemon=True).start()
    threading.Thread(target=_watch, args=(server,), name="radar-watch", daemon=True).start()
    TuneBridge.applyStored(ScanBridge.context())
    return server.server_address[1]


def stop():
    """Stops the server and releases what the page started."""
    global _server
    server, _server = _server, None
    if server is not None:
        server.shutdown()
        server.server_close()
    context = ScanBridge.context()
    if context is not None:
        LocationBridge.stop(context)
    SensorBridge.stop()


def alerts_json(last_id):
    """The alerts with an id above last_id, oldest first, as a JSON array."""
    with _lock:
        return json.dumps([a for a in _alerts if a["id"] > last_id])


# ----- alerts and the overlay's frames ------------------------------------------------------------

def _devices():
    """Each device heard, as (address, name, kind, signal in dBm, estimated metres)."""
    out = []
    for d in json.loads(ScanBridge.bleJson()).get("results", []):
        out.append((d["address"], d.get("name", ""), "Bluetooth LE", d["rssi"],
                    10 ** ((-59 - d["rssi"]) / 20)))
    for ap in json.loads(ScanBridge.wifiJson()).get("results", []):
        mhz = ap.get("frequency", 0)
        if mhz > 0:
            # Free-space path loss at the access point's frequency.
            out.append((ap["bssid"], ap.get("ssid", ""), "Wi-Fi", ap["level"],
                        10 ** ((27.55 - 20 * math.log10(mhz) - ap["level"]) / 20)))
    return out


def _watch(server):
    while _server is server:
        try:
            _tick(_devices())
        except Exception:
            # A failed reading skips one round; the next second tries again.
            pass
        time.sleep(WATCH_S)


def _tick(devices):
    global _last_id, _in_range
    near = [d for d in devices if d[4] <= ALERT_RANGE_M]
    with _lock:
        for address, name, kind, signal, metres in near:
            # One alert when a device comes within range, again only after it has left it.
            if address not in _in_range:
                _last_id += 1
                _alerts.append({"id": _last_id, "name": name, "address": address,
                                "detail": "%s, %d dBm, about %d m" % (kind, signal, math.ceil(metres))})
        _in_range = {d[0] for d in near}
        del _alerts[:-MAX_ALERTS]
    if not OverlayService.isShowing():
        return
    nearest = min(near, key=lambda d: d[4], default=None)
    frame = {"blips": [{"d": round(d[4], 1)} for d in devices], "threat": len(near)}
    sensors = json.loads(SensorBridge.json())
    if sensors.get("valid"):
        frame["heading"] = sensors["heading"]
    frame["banner"] = ("%s %d m" % (nearest[1] or nearest[0], math.ceil(nearest[4])) if nearest
                       else "%d signals" % len(devices))
    OverlayService.push(json.dumps(frame))
    OverlayService.alert(math.ceil(nearest[4]) if nearest else 0)


# ----- the page and its API -----------------------------------------------------------------------

def _arg(query, name):
    return query.get(name, [""])[0]


def _on(query):
    return _arg(query, "on") in ("1", "true")


def _status(query):
    return json.dumps({
        "on_wifi": ScanBridge.onWifi(),
        "has_location": ScanBridge.hasLocation(),
        "overlay_allowed": ScanBridge.overlayAllowed(),
        "overlay_showing": OverlayService.isShowing(),
        "can_install": UpdateBridge.canInstall(ScanBridge.context()),
    })


def _install(query):
    """Downloads the update into the files directory and hands it to the installer."""
    path = os.path.join(_files_dir, "update.apk")
    try:
        with urllib.request.urlopen(_arg(query, "url"), timeout=60) as src, open(path, "wb") as out:
            out.write(src.read())
    except Exception:
        # A failed download leaves no file, which install reports as missing.
        if os.path.exists(path):
            os.remove(path)
    return UpdateBridge.install(ScanBridge.context(), path)


def _call(fn):
    """Runs a bridge call that returns nothing and reports that it ran."""
    fn(ScanBridge.context())
    return json.dumps({"ok": True})


ROUTES = {
    "/api/wifi": lambda q: ScanBridge.wifiJson(),
    "/api/wifi/scan": lambda q: ScanBridge.requestWifiScan(),
    "/api/ble": lambda q: ScanBridge.bleJson(),
    "/api/rtt": lambda q: ScanBridge.rttCapabilities(),
    "/api/rtt/start": lambda q: ScanBridge.rttStart(_arg(q, "bssid")),
    "/api/rtt/poll": lambda q: ScanBridge.rttPoll(),
    "/api/location": lambda q: LocationBridge.json(),
    "/api/location/request": lambda q: LocationBridge.request(ScanBridge.context()),
    "/api/sensors": lambda q: SensorBridge.json(),
    "/api/status": _status,
    "/api/tune": lambda q: TuneBridge.state(ScanBridge.context()),
    "/api/tune/hold": lambda q: TuneBridge.hold(ScanBridge.context(), _on(q)),
    "/api/tune/multicast": lambda q: TuneBridge.multicast(ScanBridge.context(), _on(q)),
    "/api/tune/scan_always": lambda q: TuneBridge.scanAlways(ScanBridge.context(), _on(q)),
    "/api/tune/always_on": lambda q: TuneBridge.alwaysOnSet(ScanBridge.context(), _on(q)),
    "/api/tune/open": lambda q: TuneBridge.open(ScanBridge.activity(), _arg(q, "target")),
    "/api/update/install": _install,
    "/api/update/settings": lambda q: json.dumps(
        {"action": UpdateBridge.openInstallSettings(ScanBridge.context())}),
    "/api/update/root": lambda q: json.dumps({"root": UpdateBridge.canRoot()}),
    "/api/overlay/show": lambda q: _call(OverlayService.show),
    "/api/overlay/hide": lambda q: _call(OverlayService.hide),
}


class _Handler(BaseHTTPRequestHandler):

    def do_GET(self):
        url = urllib.parse.urlsplit(self.path)
        if url.path == "/":
            self._send(200, "text/html; charset=utf-8", pkgutil.get_data(__package__, "page.html"))
        elif url.path in ROUTES:
            self._json(lambda: ROUTES[url.path](urllib.parse.parse_qs(url.query)))
        else:
            self._send(404, "application/json", b'{"error":"not_found"}')

    def do_POST(self):
        if urllib.parse.urlsplit(self.path).path != "/api/overlay/pins":
            self._send(404, "application/json", b'{"error":"not_found"}')
            return
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8")
        self._json(lambda: (OverlayService.pins(body), json.dumps({"ok": True}))[1])

    def _json(self, answer):
        try:
            self._send(200, "application/json", str(answer()).encode("utf-8"))
        except Exception:
            self._send(500, "application/json", b'{"error":"failed"}')

    def _send(self, code, kind, body):
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.send_header("Cache-Control", "no-store")
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, *args):
        pass
