/*
 * Stand-in for the app's REST API ("…/mint/v1/" under its placeholder host names), its S3-style
 * JSON files (app.json, CB.json, choices.json) and its media URLs. It keeps what the app posts
 * (users, favourites and cart, purchases, invoices, subscriptions, reminders and their contacts,
 * uploaded media) in memory and answers reads from that state and from seed.json. Errors come
 * from the state too (404 for an unknown user, template or plan, 400 for a wrong invoice code).
 * A route is one line in routes(): method, path pattern, handler.
 */
package stubs.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MintApi extends Dispatcher {

    static final String MEDIA_URL = "https://api.sample.example/mint/v1/media/";
    private static final String[] LISTS = {"favorites", "purchases", "invoices", "subscriptions", "reminders"};

    private final File dir;
    private final Assets assets;
    private final MockWebServer server;
    private final List<Route> routes = new ArrayList<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private JSONObject db;
    private int nextId;

    MintApi(File dir, MockWebServer server) throws IOException, JSONException {
        this.dir = dir;
        this.server = server;
        this.assets = new Assets(dir);
        reset();
        routes();
    }

    synchronized void reset() throws IOException, JSONException {
        db = new JSONObject(new String(Files.readAllBytes(new File(dir, "seed.json").toPath()), StandardCharsets.UTF_8));
        for (String list : LISTS) db.put(list, new JSONArray());
        db.put("users", new JSONObject());
        uploads.clear();
    }

    synchronized String state() {
        return db.toString();
    }

    synchronized void put(String key, String json) throws JSONException {
        db.put(key, new JSONObject("{\"v\":" + json + "}").get("v"));
    }

    private void routes() {
        walletRoutes();
        on("GET", "categories", r -> ok(new JSONObject().put("categories", db.getJSONArray("categories"))));
        on("GET", "templates", r -> {
            String category = r.need("category"), group = r.opt("group");
            groups(category);
            return ok(page(select("templates", t -> category.equals(t.optString("category"))
                    && (group.isEmpty() || group.equals(t.optString("group")))), r));
        });
        on("GET", "templates/([^/]+)", r -> {
            JSONObject t = find("templates", "mintUid", r.p(1), "Template");
            t.put("lastAccessedTime", System.currentTimeMillis());
            return ok(present(t));
        });

        on("GET", "favorites", r -> {
            r.token();
            String uid = user(r.need("userId")).getString("userId");
            boolean cart = Boolean.parseBoolean(r.opt("mintCart"));
            return ok(page(select("favorites", f -> uid.equals(f.optString("userId"))
                    && f.optBoolean("mintCart") == cart && tagged(f, r.opt("tags"))), r));
        });
        on("POST", "favorites/?", r -> {
            r.token();
            JSONObject t = r.template();
            user(t.optString("userId"));
            Part cartPart = r.parts().get("mintCart");
            boolean cart = cartPart != null ? Boolean.parseBoolean(cartPart.text().trim()) : t.optBoolean("mintCart");
            JSONObject old = first(select("favorites", f -> f.optString("userId").equals(t.optString("userId"))
                    && f.optString("mintUid").equals(t.optString("mintUid")) && f.optBoolean("mintCart") == cart));
            if (old != null) remove("favorites", old);
            t.put("mintCart", cart).put("mintFid", old != null ? old.getString("mintFid") : newId("fav"));
            return store("favorites", stamp(t, old));
        });
        on("DELETE", "favorites/?", r -> {
            r.token();
            String uid = user(r.need("userId")).getString("userId");
            String fid = r.need("mintFid");
            JSONObject f = first(select("favorites", x -> fid.equals(x.optString("mintFid")) && uid.equals(x.optString("userId"))));
            if (f == null) throw new HttpError(404, "Favourite not found: " + fid);
            remove("favorites", f);
            return ok(new JSONObject().put("mintFid", fid).put("deleted", true));
        });

        on("GET", "purchase", r -> {
            r.token();
            String uid = user(r.need("userId")).getString("userId");
            return ok(page(select("purchases", p -> uid.equals(p.optString("userId")) && tagged(p, r.opt("tags"))), r));
        });
        on("POST", "purchase/?", r -> {
            r.token();
            JSONObject t = r.template();
            user(t.optString("userId"));
            Part tags = r.parts().get("tags");
            JSONArray tagList = t.optJSONArray("tags") != null ? t.getJSONArray("tags") : new JSONArray();
            if (tags != null) for (String tag : tags.text().split(",")) tagList.put(tag.trim());
            t.put("tags", tagList).put("mintPid", newId("pur"));
            return store("purchases", stamp(t, null));
        });
        on("PUT", "purchase/?", r -> {
            r.token();
            JSONObject t = r.template();
            String uid = user(t.optString("userId")).getString("userId");
            JSONObject old = first(select("purchases", p -> p.optString("mintPid").equals(t.optString("mintPid"))
                    && uid.equals(p.optString("userId"))));
            if (old == null) throw new HttpError(404, "Purchase not found: " + t.optString("mintPid"));
            remove("purchases", old);
            return store("purchases", stamp(t, old));
        });
        on("GET", "purchaseStatus", r -> {
            r.token();
            String uid = user(r.need("userId")).getString("userId");
            JSONArray pending = new JSONArray();
            for (JSONObject inv : select("invoices", i -> uid.equals(i.optString("userId"))
                    && "COD".equalsIgnoreCase(i.optString("invoiceType")) && !"C".equals(i.optString("status")))) {
                JSONArray cards = inv.optJSONArray("cards");
                for (int i = 0; cards != null && i < cards.length(); i++) pending.put(cards.getJSONObject(i).optString("mintPid"));
            }
            return ok(pending);
        });

        on("POST", "invoices/?", r -> {
            r.token();
            JSONObject inv = r.json();
            user(inv.optString("userId"));
            inv.put("mintIid", newId("inv")).put("status", "P").put("creationTime", System.currentTimeMillis());
            if ("COD".equalsIgnoreCase(inv.optString("invoiceType"))) {
                inv.put("code", String.format("%06d", (nextId * 7919 + 104729) % 1000000));
            }
            db.getJSONArray("invoices").put(inv);
            return json(201, withoutCode(inv));
        });
        on("PUT", "invoices/?", r -> {
            r.token();
            String uid = user(r.need("userId")).getString("userId");
            String iid = r.need("mintIid");
            JSONObject inv = first(select("invoices", i -> iid.equals(i.optString("mintIid")) && uid.equals(i.optString("userId"))));
            if (inv == null) throw new HttpError(404, "Invoice not found: " + iid);
            if (inv.has("code") && !inv.getString("code").equals(r.opt("mintCode"))) {
                throw new HttpError(400, "Invalid code for invoice " + iid);
            }
            inv.put("status", r.need("status"));
            return ok(withoutCode(inv));
        });

        on("POST", "users/?", r -> {
            r.token();
            JSONObject body = r.json();
            String uid = body.optString("userId");
            if (uid.isEmpty()) throw new HttpError(400, "userId is required");
            JSONObject users = db.getJSONObject("users");
            boolean isNew = !users.has(uid);
            JSONObject user = isNew ? new JSONObject().put("creationTime", System.currentTimeMillis()) : users.getJSONObject(uid);
            for (java.util.Iterator<String> k = body.keys(); k.hasNext(); ) { String key = k.next(); user.put(key, body.get(key)); }
            users.put(uid, user);
            return json(isNew ? 201 : 200, user);
        });
        on("PUT", "users/?", r -> {
            JSONObject body = r.json();
            JSONObject user = user(body.optString("userId"));
            for (java.util.Iterator<String> k = body.keys(); k.hasNext(); ) { String key = k.next(); user.put(key, body.get(key)); }
            return ok(user);
        });
        on("GET", "users/([^/]+)", r -> ok(user(r.p(1))));
        on("PUT", "users/([^/]+)/contacts", r -> {
            r.token();
            return ok(user(r.p(1)).put("contacts", r.jsonArray()));
        });

        on("GET", "plans", r -> ok(db.getJSONArray("plans")));
        on("GET", "plans/([^/]+)", r -> ok(find("plans", "planId", r.p(1), "Plan")));
        on("GET", "subscriptions", r -> {
            r.token();
            String uid = user(r.need("userId")).getString("userId");
            return ok(new JSONArray(select("subscriptions", s -> uid.equals(s.optString("userId")))));
        });
        on("POST", "subscriptions", r -> {
            r.token();
            JSONObject body = r.json();
            user(body.optString("userId"));
            JSONObject plan = find("plans", "planId", body.optString("planId"), "Plan");
            JSONObject sub = new JSONObject().put("subUid", newId("sub")).put("userId", body.getString("userId"))
                    .put("planId", plan.getString("planId")).put("planName", plan.optString("planName"))
                    .put("status", "active").put("creationTime", System.currentTimeMillis());
            db.getJSONArray("subscriptions").put(sub);
            return json(201, sub);
        });
        on("GET", "subscriptions/([^/]+)", r -> {
            r.token();
            JSONObject sub = find("subscriptions", "subUid", r.p(1), "Subscription");
            if (!sub.optString("userId").equals(r.need("userId"))) throw new HttpError(404, "Subscription not found: " + r.p(1));
            return ok(sub);
        });

        on("POST", "reminders", r -> {
            r.token();
            JSONObject rem = r.json();
            user(rem.optString("userId"));
            if (!rem.has("preference")) throw new HttpError(400, "preference is required");
            if (!rem.has("contacts")) rem.put("contacts", new JSONArray());
            rem.put("id", newId("rem")).put("creationTime", System.currentTimeMillis());
            db.getJSONArray("reminders").put(rem);
            return json(201, rem);
        });
        on("GET", "reminders/([^/]+)", r -> {
            r.token();
            String uid = user(r.p(1)).getString("userId");
            return ok(new JSONArray(select("reminders", x -> uid.equals(x.optString("userId")))));
        });
        on("GET", "reminders/([^/]+)/([^/]+)", r -> {
            r.token();
            return ok(reminder(r));
        });
        on("PUT", "reminders/([^/]+)/([^/]+)/contacts", r -> {
            r.token();
            return ok(reminder(r).put("contacts", r.jsonArray()));
        });
        on("PUT", "reminders/([^/]+)/([^/]+)/preference", r -> {
            r.token();
            JSONObject pref = r.json();
            if (!pref.has("schedule")) throw new HttpError(400, "schedule is required");
            return ok(reminder(r).put("preference", pref));
        });

        on("GET", "media", r -> {
            String category = r.need("category"), group = r.opt("group");
            List<JSONObject> items = select("media", m -> category.equals(m.optString("category"))
                    && (group.isEmpty() || group.equals(m.optString("group"))));
            JSONObject page = page(items, r);
            JSONArray content = page.getJSONArray("content");
            for (int i = 0; i < content.length(); i++) content.put(i, mediaItem(content.getJSONObject(i)));
            return ok(page);
        });
        on("POST", "media", r -> {
            Part part = r.parts().get("object");
            if (part == null || part.data.length == 0) throw new HttpError(400, "multipart part 'object' is required");
            String type = part.type != null ? part.type : "application/octet-stream";
            String id = newId("med");
            uploads.put(id, part.data);
            JSONObject item = new JSONObject().put("mintUid", id).put("name", part.fileName).put("category", "upload")
                    .put("group", "").put("mimeType", type).put("size", part.data.length).put("md5", md5(part.data))
                    .put("type", type.substring(type.indexOf('/') + 1)).put("lastAccessedTime", System.currentTimeMillis());
            db.getJSONArray("media").put(item);
            return json(201, item);
        });
        on("GET", "media/([^/]+)/([^/]+)", this::mediaFile);
        on("GET", "/gift/v2/app/media/([^/]+)/([^/]+)", this::mediaFile);
        on("GET", "/(.+\\.json)", r -> {
            Object file = db.getJSONObject("files").opt(r.p(1));
            // S3 answers a missing key with 404 and an XML error document; this gives 404 with the
            // same JSON error body as every other route.
            if (file == null) throw new HttpError(404, "NoSuchKey: " + r.p(1));
            return ok(file);
        });
        on("GET", "([^/]+)/groups", r -> ok(new JSONObject().put("category", r.p(1)).put("groups", groups(r.p(1)))));
    }

    private MockResponse mediaFile(Req r) throws Exception {
        String id = r.p(1), ext = r.p(2);
        JSONObject item = first(select("media", m -> id.equals(m.optString("mintUid"))));
        if (item != null) item.put("lastAccessedTime", System.currentTimeMillis());
        byte[] bytes = uploads.get(id);
        String type = item != null && bytes != null ? item.optString("mimeType") : Assets.contentType(ext);
        if (bytes == null && (item != null || db.getJSONArray("templates").toString().replace("\\/", "/").contains("/media/" + id + "/"))) {
            int w = item != null ? item.optInt("width", 270) : 270, h = item != null ? item.optInt("height", 480) : 480;
            bytes = assets.get(id, ext, w, h);
        }
        if (bytes == null) throw new HttpError(404, "Media not found: " + id + "/" + ext);
        return new MockResponse().setHeader("Content-Type", type).setBody(new okio.Buffer().write(bytes));
    }

    /** A media list entry in the shape the app reads: mp3 url and md5, or mp4 url and size plus a jpeg thumbnail. */
    private JSONObject mediaItem(JSONObject m) throws Exception {
        String id = m.getString("mintUid"), type = m.optString("type");
        JSONObject media = new JSONObject();
        if (type.equals("mp3")) {
            media.put("mp3", new JSONObject().put("actual", new JSONObject().put("url", MEDIA_URL + id + "/mp3")
                    .put("md5", md5(uploads.containsKey(id) ? uploads.get(id) : assets.get(id, "mp3", 0, 0)))));
        } else {
            media.put(type, new JSONObject().put("actual", new JSONObject().put("url", MEDIA_URL + id + "/" + type)
                    .put("width", m.optInt("width")).put("height", m.optInt("height"))));
            media.put("jpeg", new JSONObject().put("actual", new JSONObject().put("url", MEDIA_URL + id + "/jpeg")));
        }
        return new JSONObject().put("mintUid", id).put("name", m.optString("name")).put("category", m.optString("category"))
                .put("group", m.optString("group")).put("media", media);
    }

    /**
     * The gift service the app's WalletManager calls (…/gift/v2/app/): wallet customers and their
     * points, credit/debit transactions, coupon and voucher codes, reward products with their terms,
     * and the gift vouchers a user has received. Seed lists: customers, vouchers, products,
     * rewardTerms, gifts; posted transactions go to "transactions".
     */
    private void walletRoutes() {
        String gift = "/gift/v2/app/";
        on("GET", gift + "customers", r -> {
            r.token();
            String uid = r.need("user_id");
            JSONObject c = first(select("customers", x -> uid.equals(x.optString("user_id"))));
            if (c == null) throw new HttpError(404, "No wallet customer for user " + uid);
            return ok(customer(c));
        });
        on("POST", gift + "customers", r -> {
            r.token();
            JSONObject body = r.json();
            String uid = body.optString("user_id");
            if (uid.isEmpty()) throw new HttpError(400, "user_id is required");
            if (!select("customers", x -> uid.equals(x.optString("user_id"))).isEmpty()) {
                throw new HttpError(409, "Wallet customer exists for user " + uid);
            }
            JSONObject c = new JSONObject().put("id", newId("cust")).put("user_id", uid)
                    .put("name", body.optString("name")).put("points", 0);
            db.getJSONArray("customers").put(c);
            return json(201, customer(c));
        });
        on("GET", gift + "customers/([^/]+)/balance", r -> {
            r.token();
            JSONObject c = find("customers", "id", r.p(1), "Customer");
            return ok(new JSONObject().put("data", new JSONObject().put("customer_id", c.getString("id"))
                    .put("points", c.getInt("points"))));
        });
        on("POST", gift + "customers/([^/]+)/transactions", r -> {
            r.token();
            JSONObject c = find("customers", "id", r.p(1), "Customer");
            JSONObject body = r.json();
            String type = body.optString("transaction_type");
            int value = body.optInt("transaction_value");
            if (!type.equals("credit") && !type.equals("debit")) throw new HttpError(400, "transaction_type must be credit or debit");
            if (value <= 0) throw new HttpError(400, "transaction_value must be positive");
            int points = c.getInt("points");
            if (type.equals("debit") && value > points) throw new HttpError(400, "Insufficient balance: " + points);
            c.put("points", type.equals("credit") ? points + value : points - value);
            JSONObject t = new JSONObject().put("id", newId("txn")).put("customer_id", c.getString("id"))
                    .put("transaction_type", type).put("transaction_value", value).put("points", c.getInt("points"))
                    .put("creationTime", System.currentTimeMillis());
            db.getJSONArray("transactions").put(t);
            return json(201, t);
        });
        on("GET", gift + "vouchers/([^/]+)", r -> {
            r.token();
            JSONObject v = voucher(r.p(1));
            if (v == null) return ok(new JSONObject().put("validation_status", status("1001", "Invalid code " + r.p(1))));
            return ok(new JSONObject().put("validation_status", status("1000", "Valid")).put("data", v));
        });
        on("POST", gift + "vouchers/([^/]+)/redeem", r -> {
            r.token();
            JSONObject v = voucher(r.p(1));
            if (v == null) throw new HttpError(404, "Invalid code " + r.p(1));
            long expiry = v.optLong("expiry_time");
            if (expiry > 0 && expiry < System.currentTimeMillis()) throw new HttpError(409, "Code expired: " + r.p(1));
            String uid = r.json().optString("user_id");
            if (v.getString("type").equals("coupon")) {
                if (v.optInt("active_status") <= 0) throw new HttpError(409, "Coupon not active: " + r.p(1));
                v.put("uses", v.optInt("uses") + 1);
            } else {
                if (!"0".equals(v.optString("redeemed"))) throw new HttpError(409, "Voucher already redeemed: " + r.p(1));
                v.put("redeemed", "1").put("redeemed_by", uid);
            }
            return ok(new JSONObject().put("validation_status", status("1000", "Redeemed")).put("data", v));
        });
        on("GET", gift + "rewards", r -> {
            JSONObject tos = new JSONObject();
            JSONObject terms = db.getJSONObject("rewardTerms");
            for (JSONObject p : select("products", x -> true)) {
                String category = p.getString("category");
                if (!tos.has(category)) tos.put(category, new JSONObject());
                tos.getJSONObject(category).put(p.getString("product_id"), terms.optJSONArray(category));
            }
            return ok(new JSONObject().put("tos", tos));
        });
        on("GET", gift + "products/([^/]+)", r -> {
            JSONObject p = new JSONObject(find("products", "product_id", r.p(1), "Product").toString());
            p.put("logo_link", "https://api.mediahost.example" + gift + "logos/" + r.p(1) + ".png");
            return ok(new JSONObject().put("data", new JSONArray().put(p)));
        });
        on("GET", gift + "logos/([^/]+)\\.png", r -> {
            find("products", "product_id", r.p(1), "Product");
            return new MockResponse().setHeader("Content-Type", "image/png")
                    .setBody(new okio.Buffer().write(assets.get("logo-" + r.p(1), "png", 240, 160)));
        });
        on("GET", gift + "gifts", r -> {
            r.token();
            String uid = r.need("user_id");
            JSONArray data = new JSONArray();
            for (JSONObject g : select("gifts", x -> uid.equals(x.optString("user_id")))) data.put(g);
            return ok(new JSONObject().put("data", data));
        });
        // brand pictures of the checkout's brand strip (media.example)
        on("GET", "/image/upload/(.+)\\.(jpg|png)", r -> new MockResponse().setHeader("Content-Type", Assets.contentType(r.p(2)))
                .setBody(new okio.Buffer().write(assets.get(r.p(1), r.p(2), 240, 160))));
    }

    private static JSONObject customer(JSONObject c) throws JSONException {
        return new JSONObject().put("id", c.getString("id")).put("user_id", c.getString("user_id")).put("name", c.optString("name"));
    }

    private JSONObject voucher(String code) throws JSONException {
        return first(select("vouchers", v -> code.equals(v.optString(v.optString("type").equals("coupon") ? "coupon_code" : "voucher_code"))));
    }

    private static JSONObject status(String status, String message) throws JSONException {
        return new JSONObject().put("status", status).put("message", message);
    }

    // ---- state helpers ----

    private JSONObject user(String uid) throws JSONException {
        JSONObject user = db.getJSONObject("users").optJSONObject(uid);
        if (user == null) throw new HttpError(404, "User not found: " + uid);
        return user;
    }

    private JSONArray groups(String category) throws JSONException {
        JSONArray groups = db.getJSONObject("groups").optJSONArray(category);
        if (groups == null) throw new HttpError(404, "Unknown category: " + category);
        return groups;
    }

    private JSONObject reminder(Req r) throws JSONException {
        String uid = user(r.p(1)).getString("userId");
        JSONObject rem = find("reminders", "id", r.p(2), "Reminder");
        if (!uid.equals(rem.optString("userId"))) throw new HttpError(404, "Reminder not found: " + r.p(2));
        return rem;
    }

    private List<JSONObject> select(String list, Predicate<JSONObject> test) throws JSONException {
        JSONArray array = db.getJSONArray(list);
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) if (test.test(array.getJSONObject(i))) out.add(array.getJSONObject(i));
        return out;
    }

    private JSONObject find(String list, String key, String value, String what) throws JSONException {
        JSONObject found = first(select(list, x -> value.equals(x.optString(key))));
        if (found == null) throw new HttpError(404, what + " not found: " + value);
        return found;
    }

    private static JSONObject first(List<JSONObject> list) {
        return list.isEmpty() ? null : list.get(0);
    }

    private void remove(String list, JSONObject item) throws JSONException {
        JSONArray array = db.getJSONArray(list);
        for (int i = 0; i < array.length(); i++) if (array.get(i) == item) array.remove(i);
    }

    private JSONObject stamp(JSONObject record, JSONObject old) throws JSONException {
        long now = System.currentTimeMillis();
        return record.put("creationTime", old != null ? old.optLong("creationTime", now) : now).put("lastAccessedTime", now);
    }

    private MockResponse store(String list, JSONObject record) throws JSONException {
        db.getJSONArray(list).put(record);
        return json(201, present(record));
    }

    private String newId(String prefix) {
        return prefix + (++nextId);
    }

    private static boolean tagged(JSONObject item, String tags) {
        if (tags.isEmpty()) return true;
        JSONArray own = item.optJSONArray("tags");
        for (String tag : tags.split(",")) {
            for (int i = 0; own != null && i < own.length(); i++) if (tag.trim().equals(own.optString(i))) return true;
        }
        return false;
    }

    private static JSONObject withoutCode(JSONObject invoice) throws JSONException {
        JSONObject copy = new JSONObject(invoice.toString());
        copy.remove("code");
        return copy;
    }

    /** A copy with "card" and "forms" as JSON text, as the app expects; a deal of the day without a date is today's. */
    private static JSONObject present(JSONObject record) throws JSONException {
        JSONObject copy = new JSONObject(record.toString());
        JSONObject card = copy.optJSONObject("card");
        if (card != null && card.optBoolean("dotd") && !card.has("date")) {
            card.put("date", new SimpleDateFormat("dd/MM/yyyy").format(new Date()));
        }
        for (String key : new String[]{"card", "forms"}) if (copy.opt(key) instanceof JSONObject) copy.put(key, copy.get(key).toString());
        return copy;
    }

    /** Sorts by sortBy (orderBy asc or dsc) and cuts page "page" of "size" items (default: the state's pageSize, else 20). */
    private JSONObject page(List<JSONObject> items, Req r) throws JSONException {
        String sortBy = r.opt("sortBy");
        if (!sortBy.isEmpty()) {
            Comparator<JSONObject> order = Comparator.comparingLong(x -> x.optLong(sortBy));
            items.sort(r.opt("orderBy").startsWith("d") ? order.reversed() : order);
        }
        int size = r.opt("size").isEmpty() ? db.optInt("pageSize", 20) : Integer.parseInt(r.opt("size"));
        int page = r.opt("page").isEmpty() ? 0 : Integer.parseInt(r.opt("page"));
        JSONArray content = new JSONArray();
        for (int i = page * size; i < Math.min(items.size(), (page + 1) * size); i++) content.put(present(items.get(i)));
        return new JSONObject().put("content", content).put("metadata", new JSONObject().put("page", page).put("size", size)
                .put("totalElements", items.size()).put("totalPages", (items.size() + size - 1) / size));
    }

    private static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    // ---- routing ----

    interface Handler {
        MockResponse handle(Req r) throws Exception;
    }

    private static final class Route {
        final String method;
        final Pattern path;
        final Handler handler;

        Route(String method, Pattern path, Handler handler) {
            this.method = method;
            this.path = path;
            this.handler = handler;
        }
    }

    private void on(String method, String path, Handler handler) {
        routes.add(new Route(method, Pattern.compile(path.startsWith("/") ? path : "/mint/v1/" + path), handler));
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        try {
            // requests are not kept: drop what MockWebServer queued for takeRequest
            while (server.takeRequest(0, TimeUnit.SECONDS) != null) { }
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
        // Only the path picks a route. The request's host is not used, so all hosts the app calls
        // share these routes.
        HttpUrl url = HttpUrl.get("https://stub" + request.getPath());
        String path = "/" + String.join("/", url.pathSegments());
        for (Route route : routes) {
            Matcher m = route.path.matcher(path);
            if (route.method.equals(request.getMethod()) && m.matches()) {
                try {
                    return route.handler.handle(new Req(request, url, m));
                } catch (HttpError e) {
                    return error(e.code, e.getMessage());
                } catch (Exception e) {
                    return error(500, "Internal error: " + e);
                }
            }
        }
        return error(404, "No route for " + request.getMethod() + " " + path);
    }

    private static MockResponse ok(Object body) {
        return json(200, body);
    }

    private static MockResponse json(int code, Object body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(body.toString());
    }

    private static MockResponse error(int code, String message) {
        try {
            return json(code, new JSONObject().put("status", code).put("message", message));
        } catch (JSONException e) {
            return new MockResponse().setResponseCode(code).setBody(message);
        }
    }

    static final class HttpError extends RuntimeException {
        final int code;

        HttpError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static final class Part {
        final String name, fileName, type;
        final byte[] data;

        Part(String name, String fileName, String type, byte[] data) {
            this.name = name;
            this.fileName = fileName;
            this.type = type;
            this.data = data;
        }

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    /** One request: path groups, query parameters, the mint_token header and the body as JSON or multipart parts. */
    static final class Req {
        private final RecordedRequest raw;
        private final HttpUrl url;
        private final Matcher match;
        private Map<String, Part> parts;

        Req(RecordedRequest raw, HttpUrl url, Matcher match) {
            this.raw = raw;
            this.url = url;
            this.match = match;
        }

        String p(int group) {
            return match.group(group);
        }

        String opt(String name) {
            String value = url.queryParameter(name);
            return value == null ? "" : value;
        }

        String need(String name) {
            String value = opt(name);
            if (value.isEmpty()) throw new HttpError(400, "Missing query parameter " + name);
            return value;
        }

        String token() {
            String token = raw.getHeader("mint_token");
            if (token == null || token.trim().isEmpty()) throw new HttpError(401, "mint_token header required");
            return token;
        }

        private byte[] body() {
            return raw.getBody().clone().readByteArray();
        }

        JSONObject json() {
            try {
                return new JSONObject(new String(body(), StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new HttpError(400, "Body is not a JSON object: " + e.getMessage());
            }
        }

        JSONArray jsonArray() {
            try {
                return new JSONArray(new String(body(), StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new HttpError(400, "Body is not a JSON array: " + e.getMessage());
            }
        }

        /** The uploaded template.json part, as the card JSON it holds. */
        JSONObject template() {
            Part part = parts().get("template");
            if (part == null) throw new HttpError(400, "multipart part 'template' is required");
            try {
                return new JSONObject(part.text());
            } catch (JSONException e) {
                throw new HttpError(400, "template is not JSON: " + e.getMessage());
            }
        }

        Map<String, Part> parts() {
            if (parts != null) return parts;
            parts = new HashMap<>();
            String type = raw.getHeader("Content-Type");
            if (type == null || !type.startsWith("multipart/")) return parts;
            String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
            byte[] body = body();
            byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int start = indexOf(body, delimiter, 0);
            while (start >= 0) {
                int headStart = start + delimiter.length + 2;   // past the boundary and its CRLF
                int next = indexOf(body, delimiter, headStart);
                if (next < 0) break;
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
                String head = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
                byte[] data = java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2);
                String name = attribute(head, "name"), fileName = attribute(head, "filename"), partType = null;
                for (String line : head.split("\r\n")) {
                    if (line.toLowerCase().startsWith("content-type:")) partType = line.substring(13).trim();
                }
                parts.put(name, new Part(name, fileName, partType, data));
                start = next;
            }
            return parts;
        }

        private static String attribute(String head, String key) {
            Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
            return m.find() ? m.group(1) : null;
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = from; i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
                return i;
            }
            return -1;
        }
    }
}
