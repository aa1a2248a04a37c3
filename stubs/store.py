#!/usr/bin/env python3
# Stand-in for the shop's store server, for running and testing the app locally:
# JSON API, a few HTML pages and generated PNG media; all state lives in memory.
# Usage: python3 stubs/store.py --port 8765 [--data stubs/store.json] [--preview-code CODE] [--verbose]
import argparse, functools, hashlib, itertools, json, os, secrets, struct, sys, threading, time, zlib
from html import escape as esc
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

TOP = ("id", "slug", "title", "category", "caption", "description", "currency", "shipping", "returns",
       "priceMinor", "imagePaths", "videoPath", "activeColorCode", "sku")
VARIANT = ("sku", "title", "priceMinor", "sizeLabel", "colorCode", "colorLabel")


class Store:
    def __init__(self, data):
        self.lock = threading.Lock()
        self.buyers = {b["name"]: b["password"] for b in data["buyers"]}
        self.sellers, self.media = data["sellers"], data.get("media", {})
        self.sessions, self.carts, self.follows, self.orders = {}, {}, {}, {}
        self.stock, self.units, self.products = {}, {}, []  # stock/units: per purchasable sku
        self.order_ids = itertools.count(1001)
        for raw in data["products"]:
            p = {"imagePaths": [], "videoPath": None, "activeColorCode": "", "colorSlides": [], "variants": [],
                 **data.get("defaults", {}), **raw}
            slides = {s["code"]: s for s in p["colorSlides"]}
            for v in p["variants"]:
                s = slides.get(v.setdefault("colorCode", ""))
                v["colorLabel"] = s["label"] if s else ""
                v.setdefault("sizeLabel", "")
                v.setdefault("title", " / ".join(filter(None, (v["colorLabel"], v["sizeLabel"]))) or p["title"])
                self.add_unit(p, v, v["title"], (s or p)["imagePaths"])
            for s in p["colorSlides"]:
                self.add_unit(p, s, s["label"], s["imagePaths"])
            if "priceMinor" not in p:  # colours only: price and pictures of the active colour
                s = slides.get(p["activeColorCode"]) or p["colorSlides"][0]
                p["priceMinor"], p["imagePaths"] = s["priceMinor"], p["imagePaths"] or s["imagePaths"]
            self.add_unit(p, p, p["title"], p["imagePaths"])
            self.products.append(p)
        self.by_id = {p["id"]: p for p in self.products}
        self.by_slug = {p["slug"]: p for p in self.products}

    def add_unit(self, p, item, title, images):
        if "stock" in item:  # anything with its own stock is a purchasable sku
            self.stock[item["sku"]] = int(item.pop("stock"))
            self.units[item["sku"]] = {"product": p["id"], "title": title,
                                       "price": item["priceMinor"], "image": (images or [None])[0]}

    def product_json(self, p, buyer):
        st, vs = self.stock, p["variants"]
        seller = self.sellers[p["seller"]]
        out = {k: p[k] for k in TOP}
        out["stock"] = sum(st[v["sku"]] for v in vs) if vs else st.get(p["sku"], 0)
        out["colorSlides"] = [{"code": s["code"], "label": s["label"], "priceMinor": s["priceMinor"],
                               "stock": st[s["sku"]] if s["sku"] in st else
                               sum(st[v["sku"]] for v in vs if v["colorCode"] == s["code"]),
                               "imagePaths": s["imagePaths"], "videoPath": s.get("videoPath"), "sku": s["sku"]}
                              for s in p["colorSlides"]]
        out["variants"] = [{**{k: v[k] for k in VARIANT}, "stock": st[v["sku"]]} for v in vs]
        out["seller"] = {"id": p["seller"], "name": seller["name"], "canFollow": bool(seller["canFollow"]),
                         "isFollowing": p["seller"] in self.follows.get(buyer, ())}
        out["rating"], out["reviewCount"] = float(p["rating"]), int(p["reviewCount"])
        return out

    def cart_json(self, buyer, adjustments=()):
        items = []
        for pid, sku, qty in self.carts.get(buyer, []):
            p, u, left = self.by_id[pid], self.units[sku], self.stock[sku]
            items.append({"id": pid, "title": p["title"], "price": u["price"], "currency": p["currency"],
                          "variant": sku, "variant_title": u["title"], "quantity": qty, "stock": left,
                          "image": u["image"], "available": 0 < qty <= left})
        return {"items": items, "adjustments": list(adjustments)}

    def replace_cart(self, buyer, lines):  # raises on malformed input (-> 400)
        wanted, adj = {}, []
        for line in lines or []:
            pid, qty = str(line.get("id", "")), int(line.get("quantity") or 0)
            p = self.by_id.get(pid)
            sku = str(line.get("variant") or (p or {}).get("sku", ""))
            if qty < 1:
                continue
            if not p or self.units.get(sku, {}).get("product") != pid or self.stock[sku] <= 0:
                name = p["title"] if p else line.get("title") or "An item"
                adj.append({"id": pid, "variant": sku, "reason": f"{name} is no longer available."})
            else:
                wanted[sku] = wanted.get(sku, 0) + qty
        self.carts[buyer] = []
        for sku, qty in wanted.items():
            pid, left = self.units[sku]["product"], self.stock[sku]
            if qty > left:
                adj.append({"id": pid, "variant": sku,
                            "reason": f"Only {left} of {self.by_id[pid]['title']} left; quantity updated."})
            self.carts[buyer].append([pid, sku, min(qty, left)])
        return self.cart_json(buyer, adj)

    def place_order(self, buyer):
        lines = [dict(i, quantity=min(i["quantity"], i["stock"])) for i in self.cart_json(buyer)["items"]]
        lines = [l for l in lines if l["quantity"] > 0]
        for l in lines:
            self.stock[l["variant"]] -= l["quantity"]
        self.carts[buyer] = []
        if lines:
            self.orders.setdefault(buyer, []).append({
                "id": f"ORD-{next(self.order_ids)}", "lines": lines, "currency": lines[0]["currency"],
                "total": sum(l["price"] * l["quantity"] for l in lines), "time": time.strftime("%Y-%m-%d %H:%M")})


@functools.lru_cache(maxsize=None)
def png(color, w=240, h=320):  # filled circle in `color` on a dark ground, under which white text stays readable
    fg, bg = bytes.fromhex(color.lstrip("#")), b"\x22\x22\x26"
    r2 = (min(w, h) * 0.38) ** 2
    raw = b"".join(b"\x00" + b"".join(fg if (x + .5 - w / 2) ** 2 + (y + .5 - h / 2) ** 2 <= r2 else bg
                                      for x in range(w)) for y in range(h))
    chunk = lambda t, b: struct.pack(">I", len(b)) + t + b + struct.pack(">I", zlib.crc32(t + b))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def money(minor, currency):
    return f"{minor / 100:.2f} {currency}"


def access_value(code):
    return hashlib.sha256(("site-access:" + code).encode()).hexdigest()[:32]


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    store, preview_code, verbose = None, None, False

    def log_message(self, fmt, *args):
        if self.verbose:
            super().log_message(fmt, *args)

    def send(self, status, body, ctype, headers=()):
        body = body.encode() if isinstance(body, str) else body
        self.send_response(status)
        for k, v in (("Content-Type", ctype), ("Content-Length", str(len(body))), *headers):
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(body)

    def json(self, status, obj):
        self.send(status, json.dumps(obj), "application/json; charset=utf-8")

    def fail(self, status, error):
        self.json(status, {"success": False, "error": error})

    def page(self, status, title, body, headers=()):
        self.send(status, f"<!doctype html><meta charset='utf-8'><title>{esc(title)}</title><h1>{esc(title)}</h1>"
                  + body, "text/html; charset=utf-8", headers)

    def redirect(self, where, headers=()):
        self.send(303, "", "text/plain", [("Location", where), *headers])

    def cookie(self, name):
        pairs = (c.strip().split("=", 1) for c in self.headers.get("Cookie", "").split(";") if "=" in c)
        return dict(pairs).get(name)

    def form(self):
        return {k: v[0] for k, v in parse_qs(self.raw.decode("utf-8", "replace")).items()}

    def do_GET(self):
        self.route()

    do_POST = do_GET

    def route(self):
        path, m = urlsplit(self.path).path, self.command
        n = int(self.headers.get("Content-Length") or 0)
        self.raw = self.rfile.read(n) if n > 0 else b""
        if path == "/site-access":
            return self.site_access()
        if self.preview_code and self.cookie("site_access") != access_value(self.preview_code):
            if path.startswith("/api/"):
                return self.fail(403, "Preview access required.")
            return self.page(403, "Preview access needed", "<p><a href='/site-access'>Enter the preview code</a></p>")
        self.sess = self.store.sessions.get(self.cookie("session"))
        self.buyer = self.sess and self.sess["buyer"]
        if path.startswith("/api/"):
            return self.api(m, path)
        if path.startswith("/media/"):
            return self.media(path[7:])
        if path.startswith("/product/"):
            return self.product_page(path[9:])
        pages = {"/": self.home, "/account": self.home, "/login": self.login,
                 "/checkout": self.checkout, "/orders": self.orders}
        if path in pages and (m == "GET" or path in ("/login", "/checkout")):
            return pages[path]()
        self.page(404, "Not found", "<a href='/'>Home</a>")

    def api(self, m, path):
        st, buyer = self.store, self.buyer
        if (m, path) == ("GET", "/api/mobile_catalog.php"):
            with st.lock:
                products = [st.product_json(p, buyer) for p in st.products]
            return self.json(200, {"success": True, "products": products, "viewer": buyer,
                                   "csrf": self.sess["csrf"] if buyer else None})
        if path != "/api/cart.php" and (m, path) != ("POST", "/api/seller_follow.php"):
            return self.fail(404, "Not found.")
        if not buyer:
            return self.fail(401, "Sign in required.")
        if m == "GET":
            with st.lock:
                return self.json(200, {"success": True, "cart": st.cart_json(buyer)})
        if not secrets.compare_digest(self.headers.get("X-CSRF-Token", ""), self.sess["csrf"]):
            return self.fail(403, "Bad CSRF token.")
        with st.lock:
            try:
                data = json.loads(self.raw or b"{}")
                if path == "/api/cart.php":
                    return self.json(200, {"success": True, "cart": st.replace_cart(buyer, data.get("items"))})
                sid = str(data.get("seller_user_id", ""))
            except (ValueError, TypeError, AttributeError):
                return self.fail(400, "Invalid request body.")
            if not st.sellers.get(sid, {}).get("canFollow"):
                return self.fail(200, "This seller can't be followed.")
            following = st.follows.setdefault(buyer, set())
            following ^= {sid}
            return self.json(200, {"success": True, "is_following": sid in following})

    def media(self, name):
        color = self.store.media.get(name) if name.endswith(".png") else None
        if not color:  # includes every .mp4: no video can be made here
            return self.send(404, "not found", "text/plain")
        self.send(200, png(color), "image/png")

    def site_access(self):
        error = ""
        if self.command == "POST":
            code = self.form().get("code", "")
            if self.preview_code and secrets.compare_digest(code, self.preview_code):
                return self.redirect("/", [("Set-Cookie", f"site_access={access_value(code)}; Path=/; HttpOnly")])
            error = "<p>That code is not right.</p>"
        self.page(403 if error else 200, "Preview access", error + "<form method='post' action='/site-access'>"
                  "<input name='code' type='password' placeholder='Code'> <button>Enter</button></form>")

    def home(self):
        links = "".join(f"<li><a href='/product/{p['slug']}'>{esc(p['title'])}</a>" for p in self.store.products)
        self.page(200, "Store", f"<p>Signed in as: {esc(self.buyer or 'nobody')}</p><p><a href='/login'>Sign in</a> "
                  "| <a href='/checkout'>Checkout</a> | <a href='/orders'>Orders</a></p><ul>" + links + "</ul>")

    def login(self):
        error = ""
        if self.command == "POST":
            f = self.form()
            name, password = f.get("name", ""), f.get("password", "")
            if name in self.store.buyers and secrets.compare_digest(password, self.store.buyers[name]):
                token = secrets.token_urlsafe(24)
                with self.store.lock:
                    self.store.sessions[token] = {"buyer": name, "csrf": secrets.token_urlsafe(24)}
                return self.redirect("/account", [("Set-Cookie", f"session={token}; Path=/; HttpOnly; SameSite=Lax")])
            error = "<p>Wrong name or password.</p>"
        self.page(401 if error else 200, "Sign in", error + "<form method='post' action='/login'>"
                  "<p><input name='name' placeholder='Name'></p><p><input name='password' type='password' "
                  "placeholder='Password'></p><button>Sign in</button></form>")

    def checkout(self):
        st, buyer = self.store, self.buyer
        if not buyer:
            return self.redirect("/login")
        if self.command == "POST":
            if not secrets.compare_digest(self.form().get("csrf", ""), self.sess["csrf"]):
                return self.page(403, "Checkout", "<p>Form expired, <a href='/checkout'>try again</a>.</p>")
            with st.lock:
                st.place_order(buyer)
            return self.redirect("/orders")
        with st.lock:
            items = st.cart_json(buyer)["items"]
        if not items:
            return self.page(200, "Checkout", "<p>Your basket is empty.</p><a href='/'>Keep shopping</a>")
        rows = "".join(f"<tr><td>{esc(i['title'])} ({esc(i['variant_title'])})<td>{i['quantity']}"
                       f"<td>{money(i['price'] * i['quantity'], i['currency'])}" for i in items)
        total = sum(i["price"] * i["quantity"] for i in items)
        self.page(200, "Checkout", f"<table>{rows}</table><p>Total: {money(total, items[0]['currency'])}</p>"
                  "<form method='post' action='/checkout'><input type='hidden' name='csrf' "
                  f"value='{esc(self.sess['csrf'])}'><button>Place order</button></form>")

    def orders(self):
        if not self.buyer:
            return self.redirect("/login")
        with self.store.lock:
            orders = self.store.orders.get(self.buyer, [])[::-1]  # newest first
        self.page(200, "Orders", "".join(
            f"<h2>Order {o['id']}</h2><p>{o['time']}, total {money(o['total'], o['currency'])}</p><ul>"
            + "".join(f"<li>{l['quantity']} x {esc(l['title'])} ({esc(l['variant_title'])}), "
                      f"{money(l['price'] * l['quantity'], l['currency'])}" for l in o["lines"])
            + "</ul>" for o in orders) or "<p>No orders yet.</p>")

    def product_page(self, slug):
        p = self.store.by_slug.get(slug)
        if not p:
            return self.page(404, "Not found", "<a href='/'>Home</a>")
        with self.store.lock:
            j = self.store.product_json(p, None)
        self.page(200, p["title"], f"<p>{esc(p['description'])}</p><p>{money(j['priceMinor'], j['currency'])}, "
                  f"{j['stock']} in stock, sold by {esc(j['seller']['name'])}</p><a href='/'>Home</a>")


class Server(ThreadingHTTPServer):
    def handle_error(self, request, client_address):  # a client hanging up mid-answer is no error
        if not isinstance(sys.exc_info()[1], ConnectionError):
            super().handle_error(request, client_address)


def main():
    ap = argparse.ArgumentParser(description="Stand-in store server for local app runs and tests.")
    ap.add_argument("--port", type=int, default=8765)
    ap.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "store.json"))
    ap.add_argument("--preview-code")
    ap.add_argument("--verbose", action="store_true")
    args = ap.parse_args()
    with open(args.data, encoding="utf-8") as fh:
        Handler.store = Store(json.load(fh))
    Handler.preview_code, Handler.verbose = args.preview_code, args.verbose
    server = Server(("127.0.0.1", args.port), Handler)
    print(f"store listening on http://127.0.0.1:{server.server_address[1]}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
