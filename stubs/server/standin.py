#!/usr/bin/env python3
"""Stand-in for the city guide's outside servers, for runs and tests on this machine.

One program, same routes over HTTP and HTTPS, any Host header:
  city data server  GET /city/<lang>/db.sqlite, /city/<lang>/version.txt (lang en, me, ru);
                    the database is built at start from schema.sql + sample.sql beside this file
  tour server       GET /vtour/index/getnearesttour?x=&y=  (Web Mercator metres) -> {"id": ...}
                    GET /vtour/index/tour?id=ID            -> the tour's page
  image servers     GET /img/<file>, /thumbs/<file>        (generated at start, plus uploads)
  the app's API     POST /v2/hide.php  post=ID             -> {"success": true|false}
  Facebook Graph    GET [/vX.Y]/fql?q=..., POST|DELETE [/vX.Y]/<post>/likes,
                    POST [/vX.Y]/<page>/photos (multipart "source", optional "message")
Run data (databases, images, the contest store) lives in --data-dir.
"""
import argparse, gzip, io, json, math, os, re, shutil, signal, sqlite3, ssl, struct, sys
import threading, time, wave, zlib
from array import array
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
LANGS = ("en", "me", "ru")
TOUR_RADIUS_M = 300
FULL_ZOOM = 15  # tiles cover the whole bounds up to this zoom
HALF_EQUATOR = 20037508.34
STORE_LOCK = threading.Lock()
DATA = None  # the run folder


def read(name):
    with open(os.path.join(HERE, name), encoding="utf-8") as fh:
        return fh.read()


# ---- generated media -------------------------------------------------------------------------
def png(w, h, bg, fg=None, shape="none"):
    """An RGB PNG of colour bg with one centred shape of colour fg."""
    bg, fg = bytes.fromhex(bg), bytes.fromhex(fg or "000000")
    cx, cy, r = w / 2, h / 2, min(w, h) * 0.3
    raw = bytearray()
    for y in range(h):
        dy, half = y + 0.5 - cy, 0
        if shape == "circle" and abs(dy) < r:
            half = math.sqrt(r * r - dy * dy)
        elif shape == "square" and abs(dy) < r:
            half = r
        elif shape == "triangle" and abs(dy) < r:
            half = r * (dy + r) / (2 * r)
        x0, x1 = int(cx - half), int(cx + half)
        raw += b"\0" + bg * x0 + fg * (x1 - x0) + bg * (w - x1)

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(bytes(raw), 9)) + chunk(b"IEND", b""))


def wav(seconds, hz, rate=8000):
    """A mono 16-bit tone."""
    samples = array("h", (int(8000 * math.sin(2 * math.pi * hz * i / rate)) for i in range(int(seconds * rate))))
    if sys.byteorder == "big":
        samples.byteswap()
    out = io.BytesIO()
    with wave.open(out, "wb") as w:
        w.setnchannels(1), w.setsampwidth(2), w.setframerate(rate)
        w.writeframes(samples.tobytes())
    return out.getvalue()


def picture(name, w, h):
    """A placeholder picture whose colours and shape follow from its file name."""
    c = zlib.crc32(name.encode())
    bg = "%02x%02x%02x" % (60 + c % 120, 60 + (c >> 8) % 120, 60 + (c >> 16) % 120)
    return png(w, h, bg, "f5f5f5", ("circle", "square", "triangle")[(c >> 24) % 3])


# ---- city database ---------------------------------------------------------------------------
def tile_xy(lon, lat, z):
    n = 2 ** z
    lat = math.radians(lat)
    return int((lon + 180) / 360 * n), int((1 - math.log(math.tan(lat) + 1 / math.cos(lat)) / math.pi) / 2 * n)


def build_city(city_dir, version=None):
    tmp = os.path.join(city_dir, "build.sqlite")
    if os.path.exists(tmp):
        os.remove(tmp)
    db = sqlite3.connect(tmp)
    for f in ("schema.sql", "sample.sql"):
        db.executescript(read(f))
    for rid, recipe in db.execute("SELECT _id, data FROM resources WHERE typeof(data) = 'text'").fetchall():
        kind, *a = recipe.split()
        blob = png(int(a[0]), int(a[1]), *a[2:]) if kind == "png" else wav(float(a[0]), float(a[1]))
        db.execute("UPDATE resources SET data = ? WHERE _id = ?", (blob, rid))
    if version:
        db.execute("UPDATE metadata SET value = ? WHERE name = 'version'", (version,))
    meta = dict(db.execute("SELECT name, value FROM metadata"))
    west, south, east, north = map(float, meta["bounds"].split(","))
    for z in range(int(meta["minzoom"]), int(meta["maxzoom"]) + 1):
        (x0, y0), (x1, y1) = tile_xy(west, north, z), tile_xy(east, south, z)
        if z > FULL_ZOOM:  # the deeper zooms only around the centre, to keep the sample small
            cx, cy = tile_xy(*map(float, meta["center"].split(",")[:2]), z)
            x0, y0, x1, y1 = cx - 3, cy - 3, cx + 3, cy + 3
        for x in range(x0, x1 + 1):
            for y in range(y0, y1 + 1):
                colour = "%02x%02x%02x" % (150 + 40 * (z % 3), 120 + (x * 37) % 120, 120 + (y * 53) % 120)
                db.execute("INSERT INTO tiles VALUES (?, ?, ?, ?)", (z, x, 2 ** z - 1 - y, png(256, 256, colour)))
    db.commit()
    db.execute("VACUUM")
    db.close()
    for lang in LANGS:
        d = os.path.join(city_dir, lang)
        os.makedirs(d, exist_ok=True)
        shutil.copyfile(tmp, os.path.join(d, "db.part"))
        db = sqlite3.connect(os.path.join(d, "db.part"))
        db.execute("INSERT OR REPLACE INTO metadata VALUES ('lang', ?)", (lang,))
        db.commit()
        db.close()
        os.replace(os.path.join(d, "db.part"), os.path.join(d, "db.sqlite"))
        with open(os.path.join(d, "version.txt"), "w") as fh:
            fh.write(meta["version"] + "\n")
    os.remove(tmp)


def build_media():
    names = set()
    db = sqlite3.connect(":memory:")
    for f in ("schema.sql", "sample.sql"):
        db.executescript(read(f))
    for (img,) in db.execute("SELECT img FROM addresses"):
        names.update(n.strip() for n in img.split(";") if n.strip())
    for folder, w, h in (("img", 640, 480), ("thumbs", 160, 120)):
        os.makedirs(os.path.join(DATA, "www", folder), exist_ok=True)
        for n in names | ({p["img"] for p in load_posts()} if folder == "img" else set()):
            path = os.path.join(DATA, "www", folder, n)
            if not os.path.exists(path):
                with open(path, "wb") as fh:
                    fh.write(picture(n, w, h))


# ---- contest store ---------------------------------------------------------------------------
def store_path():
    return os.path.join(DATA, "contest.json")


def load_posts():
    with open(store_path(), encoding="utf-8") as fh:
        return json.load(fh)


def save_posts(posts):
    with open(store_path() + ".part", "w", encoding="utf-8") as fh:
        fh.write("[\n" + ",\n".join(json.dumps(p, ensure_ascii=False) for p in posts) + "\n]\n")
    os.replace(store_path() + ".part", store_path())


def fql_row(p):
    """A stored post in the shape FQL's stream table gives it."""
    page, num = p["id"].split("_", 1)
    src, fbid = "http://tours.example/img/" + p["img"], "77" + num
    return {"post_id": p["id"], "created_time": p["time"], "message": p["msg"], "timeline_visibility": p["vis"],
            "like_info": {"like_count": p["likes"], "user_likes": p["liked"], "can_like": True},
            "attachment": {"fb_object_id": fbid, "name": "", "caption": "", "description": p["msg"],
                           "media": [{"type": "photo", "src": src,
                                      "href": "https://www.facebook.com/photo.php?fbid=" + fbid,
                                      "photo": {"owner": p.get("owner", page), "fbid": fbid,
                                                "images": [{"source": src, "width": 640, "height": 480}]}}]}}


def graph_error(code, message, kind="GraphMethodException", status=400):
    return status, {"error": {"message": message, "type": kind, "code": code}}


def graph(method, path, params, files):
    fql, likes = method == "GET" and path == "/fql", re.fullmatch(r"/(\d+_\d+)/likes", path)
    photos = re.fullmatch(r"/(\d+)/photos", path)
    if not (fql or likes and method in ("POST", "DELETE") or photos and method == "POST"):
        return graph_error(100, "Unknown path components: " + path, status=404)
    if not params.get("access_token"):
        return graph_error(2500, "An active access token must be used to query information about the current user.",
                           "OAuthException")
    if fql:
        q = params.get("q", "")
        src = re.search(r"\bsource_id\s*=\s*(\d+)", q)
        if not src:
            return graph_error(601, "(#601) Parser error: the stream table needs a source_id", "OAuthException")
        before, after = re.search(r"created_time\s*<\s*(\d+)", q), re.search(r"created_time\s*>\s*(\d+)", q)
        limit = re.search(r"\bLIMIT\s+(\d+)", q, re.I)
        rows = [p for p in load_posts() if p["id"].startswith(src.group(1) + "_")
                and (not before or p["time"] < int(before.group(1))) and (not after or p["time"] > int(after.group(1)))]
        rows.sort(key=lambda p: p["time"], reverse=True)
        return 200, {"data": [fql_row(p) for p in rows[:int(limit.group(1)) if limit else None]]}
    if likes:
        with STORE_LOCK:
            posts = load_posts()
            post = next((p for p in posts if p["id"] == likes.group(1)), None)
            if post is None:
                return graph_error(100, "(#100) Unknown post " + likes.group(1))
            if post["liked"] != (method == "POST"):
                post["liked"] = method == "POST"
                post["likes"] += 1 if post["liked"] else -1
                save_posts(posts)
        return 200, {"success": True}
    if "source" not in files:
        return graph_error(324, "(#324) Requires upload file")
    ctype, data = files["source"]
    with STORE_LOCK:
        posts = load_posts()
        page = photos.group(1)
        num = 1 + max([int(p["id"].split("_")[1]) for p in posts if p["id"].startswith(page + "_")] + [1000])
        name = "upload-%s-%d.%s" % (page, num, "jpg" if "jpeg" in ctype else "png")
        with open(os.path.join(DATA, "www", "img", name), "wb") as fh:
            fh.write(data)
        newest = max([p["time"] for p in posts] + [0])
        post = {"id": "%s_%d" % (page, num), "time": max(int(time.time()), newest + 1),
                "msg": params.get("message", ""), "vis": "normal", "likes": 0, "liked": False, "img": name}
        save_posts([post] + posts)
    return 200, {"id": "77%d" % num, "post_id": post["id"]}


# ---- other routes ----------------------------------------------------------------------------
def mercator(lat, lon):
    """BaseActivity.projectMerkator."""
    y = math.log(math.tan((90 + lat) * math.pi / 360)) / (math.pi / 180)
    return HALF_EQUATOR * lon / 180, HALF_EQUATOR * y / 180


def nearest_tour(x, y):
    tours = json.loads(read("tours.json"))
    best, best_d = None, None
    for t in tours:
        tx, ty = mercator(t["lat"], t["lon"])
        d = math.hypot(tx - x, ty - y) * math.cos(math.radians(t["lat"]))  # Mercator metres -> ground metres
        if d <= TOUR_RADIUS_M and (best_d is None or d < best_d):
            best, best_d = t, d
    return best, tours


def hide_post(post_id):
    with STORE_LOCK:
        posts = load_posts()
        post = next((p for p in posts if p["id"] == post_id), None)
        if post is not None:
            post["vis"] = "hidden"
            save_posts(posts)
    return {"success": post is not None}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    timeout = 60

    def setup(self):
        super().setup()
        if isinstance(self.connection, ssl.SSLSocket):
            self.connection.do_handshake()

    def body(self):
        if "chunked" in self.headers.get("Transfer-Encoding", "").lower():
            data = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0], 16)
                if size == 0:
                    while self.rfile.readline().strip():
                        pass
                    break
                data += self.rfile.read(size)
                self.rfile.readline()
        else:
            data = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if self.headers.get("Content-Encoding", "").lower() == "gzip" and data:
            data = gzip.decompress(data)
        return data

    def params(self, query, data):
        params = {k: v[-1] for k, v in parse_qs(query, keep_blank_values=True).items()}
        files = {}
        ctype = self.headers.get("Content-Type", "")
        m = re.search(r"boundary=\"?([^\";]+)", ctype)
        if ctype.startswith("multipart/form-data") and m:
            for part in data.split(b"--" + m.group(1).encode()):
                head, sep, content = part.partition(b"\r\n\r\n")
                name = re.search(rb'name="([^"]*)"', head)
                if not sep or not name:
                    continue
                content = content[:-2] if content.endswith(b"\r\n") else content
                if b"filename=" in head:
                    ct = re.search(rb"Content-Type:\s*(\S+)", head, re.I)
                    files[name.group(1).decode()] = (ct.group(1).decode() if ct else "", content)
                else:
                    params[name.group(1).decode()] = content.decode("utf-8", "replace")
        elif data:
            params.update({k: v[-1] for k, v in parse_qs(data.decode("utf-8", "replace"), keep_blank_values=True).items()})
        return params, files

    def send(self, status, payload, ctype="application/json; charset=UTF-8"):
        if isinstance(payload, (dict, list)):
            payload = json.dumps(payload, ensure_ascii=False)
        if isinstance(payload, str):
            payload = payload.encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(payload)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(payload)

    def send_file(self, path, ctype):
        if not os.path.isfile(path):
            return self.send(404, {"error": "not found"})
        self.send_response(200)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(os.path.getsize(path)))
        self.end_headers()
        if self.command != "HEAD":
            with open(path, "rb") as fh:
                shutil.copyfileobj(fh, self.wfile)

    def handle_any(self):
        url = urlsplit(self.path)
        path = re.sub(r"/+", "/", unquote(url.path))
        params, files = self.params(url.query, self.body())
        m = re.fullmatch(r"/city/([a-z]+)/(db\.sqlite|version\.txt)", path)
        if m and self.command in ("GET", "HEAD"):
            kind = "application/octet-stream" if m.group(2) == "db.sqlite" else "text/plain; charset=UTF-8"
            return self.send_file(os.path.join(DATA, "city", m.group(1), m.group(2)), kind)
        m = re.fullmatch(r"/(img|thumbs)/([^/]+)", path)
        if m and self.command in ("GET", "HEAD") and not m.group(2).startswith("."):
            kind = {"png": "image/png", "jpg": "image/jpeg", "jpeg": "image/jpeg"}.get(
                m.group(2).rsplit(".", 1)[-1].lower(), "application/octet-stream")
            return self.send_file(os.path.join(DATA, "www", m.group(1), m.group(2)), kind)
        if path == "/vtour/index/getnearesttour":
            try:
                tour, _ = nearest_tour(float(params["x"]), float(params["y"]))
            except (KeyError, ValueError):
                return self.send(400, {"id": "", "error": "x and y are required numbers"})
            return self.send(200, {"id": tour["id"], "name": tour["name"]} if tour else {"id": ""})
        if path == "/vtour/index/tour":
            _, tours = nearest_tour(0, 0)
            tour = next((t for t in tours if t["id"] == params.get("id")), None)
            if tour is None:
                return self.send(404, "<html><body><h1>No such tour</h1></body></html>", "text/html; charset=UTF-8")
            page = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>%s</title></head><body>"
                    "<h1 id=\"tour-name\">%s</h1><p>Street view tour %s at %.5f, %.5f</p></body></html>"
                    % (tour["name"], tour["name"], tour["id"], tour["lat"], tour["lon"]))
            return self.send(200, page, "text/html; charset=UTF-8")
        if path == "/v2/hide.php" and self.command == "POST":
            return self.send(200, hide_post(params.get("post", "")))
        status, answer = graph(self.command, re.sub(r"^/v\d+\.\d+(?=/|$)", "", path) or "/", params, files)
        self.send(status, answer)

    do_GET = do_POST = do_DELETE = do_HEAD = handle_any


class Server(ThreadingHTTPServer):
    daemon_threads = True

    def handle_error(self, request, client_address):
        print("standin: %s: %s" % (client_address[0], sys.exc_info()[1]), file=sys.stderr)


def main():
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--http-port", type=int, default=80)
    ap.add_argument("--https-port", type=int, default=443)
    ap.add_argument("--data-dir", default=os.path.join("target", "standin"))
    ap.add_argument("--city-version", help="metadata version of the built databases (default: sample.sql's)")
    ap.add_argument("--cert", help="PEM with certificate and key (default DATA_DIR/standin.pem)")
    args = ap.parse_args()
    global DATA
    DATA = os.path.abspath(args.data_dir)
    cert = args.cert or os.path.join(DATA, "standin.pem")
    if not os.path.isfile(cert):
        sys.exit("standin: no certificate at %s (make one with make-cert.sh %s)" % (cert, args.data_dir))
    os.makedirs(os.path.join(DATA, "city"), exist_ok=True)
    if not os.path.exists(store_path()):
        shutil.copyfile(os.path.join(HERE, "contest.json"), store_path())
    build_city(os.path.join(DATA, "city"), args.city_version)
    build_media()
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(cert)
    plain, secure = Server((args.host, args.http_port), Handler), Server((args.host, args.https_port), Handler)
    secure.socket = ctx.wrap_socket(secure.socket, server_side=True, do_handshake_on_connect=False)
    stop = threading.Event()
    for sig in (signal.SIGTERM, signal.SIGINT):
        signal.signal(sig, lambda *_: stop.set())
    for s in (plain, secure):
        threading.Thread(target=s.serve_forever, daemon=True).start()
    print("standin ready", flush=True)
    while not stop.wait(1):
        pass
    for s in (plain, secure):
        s.shutdown()
        s.server_close()


if __name__ == "__main__":
    main()
