/*
 * Stand-in for the server logic of the app's API names that do more than the generic table rows of Api: accounts
 * and sessions, SMS codes (printed on the console in place of an SMS gateway), friend and group requests, comments
 * with their hot list, trends and tags, nearby users, chat history, coins (exchange, propagate tasks and records)
 * and the recharge order, which stays unpaid: payment is left to the billing stand-ins.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import okio.ByteString;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import standin.server.Api.Fail;
import standin.server.Api.Req;
import standin.server.Api.Text;

import static standin.server.Store.n;
import static standin.server.Store.s;

/**
 * Serves each custom API route by matching run on the route name against the shared Store, whose
 * rows are JSON objects changed in place. A case reads parameters through need (400 when absent),
 * looks rows up through found (404 when null) and me, and checks ownership, membership or
 * friendship. It then either returns a JSON tree, a primitive or a Text body, or throws Fail with
 * a status and message. Sessions are random tokens kept in the Store's session map and handed back
 * as the api_funfitness cookie. Friend, group and propagate events also push a notice through the
 * chat hub to the user affected.
 */
class Custom {
    private static final String[] PLATFORMS = {"qq", "weixin", "weibo"};
    private final Api api;
    private final Store st;
    private final SecureRandom random = new SecureRandom();

    Custom(Api api) {
        this.api = api;
        this.st = api.st;
    }

    Object run(Req r) {
        switch (r.route.name) {
            case "login": {
                String account = need(r, "account");
                JsonObject u = null;
                for (JsonObject row : st.all("users")) {
                    if (account.equals(s(row, "_phone")) || account.equals(s(row, "username")) || account.equals(s(row, "_email"))) {
                        u = row;
                    }
                }
                if (u == null || !u.has("_pw") || !s(u, "_pw").equals(hash(u, need(r, "password")))) {
                    throw new Fail(400, "账号或密码错误");
                }
                return session(r, u);
            }
            case "third_party_login": {
                JsonObject u = st.first("users", "_tp" + need(r, "platform1"), need(r, "openid"));
                if (u == null) {
                    throw new Fail(401, "该账号尚未注册");
                }
                return session(r, u);
            }
            case "third_party_register": {
                String field = "_tp" + need(r, "platform1");
                JsonObject u = st.first("users", field, need(r, "openid"));
                if (u == null) {
                    u = newUser(r.p("nickname"));
                    u.addProperty(field, r.p("openid"));
                }
                return session(r, u);
            }
            case "register": {
                String phone = need(r, "phone");
                if (st.first("users", "_phone", phone) != null) {
                    throw new Fail(400, "手机号已注册");
                }
                String password = need(r, "password");
                checkCode(phone, r.p("code"));
                JsonObject u = newUser(null);
                u.addProperty("_phone", phone);
                u.addProperty("_pw", hash(u, password));
                return session(r, u);
            }
            case "existence": {
                String field = need(r, "field");
                boolean found = st.first("users", field.equals("phone") || field.equals("email") ? "_" + field : field, need(r, "value")) != null;
                return new Text("text/plain; charset=utf-8", found ? "1" : "0");
            }
            case "smscode": {
                JsonObject code = new JsonObject();
                code.addProperty("phone", need(r, "phone"));
                code.addProperty("code", String.format("%06d", random.nextInt(1000000)));
                code.addProperty("time1", Store.now());
                st.add("smscodes", code);
                System.out.println("[standin] SMS code for " + r.p("phone") + ": " + s(code, "code"));
                return new JsonObject();
            }
            case "find_password": {
                JsonObject u = st.first("users", "_phone", need(r, "phone"));
                if (u == null) {
                    throw new Fail(404, "手机号未注册");
                }
                checkCode(r.p("phone"), r.p("code"));
                u.addProperty("_pw", hash(u, need(r, "password")));
                return new JsonObject();
            }
            case "modify_password":
                me(r).addProperty("_pw", hash(me(r), need(r, "password")));
                return new JsonObject();
            case "set_username": {
                JsonObject other = st.first("users", "username", need(r, "username"));
                if (other != null && other != me(r)) {
                    throw new Fail(400, "用户名已存在");
                }
                me(r).addProperty("username", r.p("username"));
                return new JsonObject();
            }
            case "phone_bind": {
                JsonObject other = st.first("users", "_phone", need(r, "phone"));
                if (other != null && other != me(r)) {
                    throw new Fail(400, "手机号已被其他账号绑定");
                }
                checkCode(r.p("phone"), r.p("code"));
                me(r).addProperty("_phone", r.p("phone"));
                return new JsonObject();
            }
            case "thirdparty_bind": {
                String field = "_tp" + need(r, "platform1");
                JsonObject other = st.first("users", field, need(r, "openid"));
                if (other != null && other != me(r)) {
                    throw new Fail(400, "该账号已绑定其他用户");
                }
                me(r).addProperty(field, r.p("openid"));
                return new JsonObject();
            }
            case "thirdparty_unbind":
                me(r).remove("_tp" + need(r, "platform1"));
                return new JsonObject();
            case "user_account": {
                if (!r.me.equals(r.arg(0))) {
                    throw new Fail(403, "无权查看");
                }
                JsonObject u = me(r);
                JsonObject out = new JsonObject();
                out.addProperty("username", s(u, "username"));
                out.addProperty("phone", u.has("_phone") ? 1 : 0);
                out.addProperty("email", u.has("_email") ? 1 : 0);
                for (int i = 0; i < PLATFORMS.length; i++) {
                    out.addProperty(PLATFORMS[i], u.has("_tp" + (i + 1)) ? 1 : 0);
                }
                out.addProperty("password", u.has("_pw") ? 1 : 0);
                return out;
            }
            case "user_sign": {
                String day = Store.now().substring(0, 10);
                if (st.first("signs", "user_id", r.me, "day", day) != null) {
                    throw new Fail(400, "今天已签到");
                }
                JsonObject sign = new JsonObject();
                sign.addProperty("user_id", r.me);
                sign.addProperty("day", day);
                st.add("signs", sign);
                me(r).addProperty("point", n(me(r), "point") + 5);
                return new JsonPrimitive("5");
            }
            case "user_space": {
                JsonObject u = found(st.get("users", r.arg(0)));
                JsonObject out = new JsonObject();
                out.add("user", api.user(r, u));
                out.addProperty("attention", api.follows(r.me, "2", r.arg(0)) ? 1 : 0);
                out.addProperty("friend", st.friends(r.me, r.arg(0)) ? 1 : 0);
                return out;
            }
            case "group_space": {
                JsonObject g = found(st.get("groups", r.arg(0)));
                JsonObject out = new JsonObject();
                out.add("group", api.group(g));
                out.addProperty("attention", api.follows(r.me, "3", r.arg(0)) ? 1 : 0);
                out.addProperty("friend", st.member(r.arg(0), r.me) ? 1 : 0);
                return out;
            }
            case "get_comments": {
                List<JsonObject> rows = st.where("comments", "target_type", need(r, "target_type"), "target_id", need(r, "target_id"));
                api.newest(r, rows);
                JsonObject out = new JsonObject();
                out.addProperty("count", rows.size());
                List<JsonObject> hot = new ArrayList<>();
                for (JsonObject c : rows) {
                    if (st.count("praises", "comment_id", s(c, "id")) > 0) {
                        hot.add(c);
                    }
                }
                hot.sort(Comparator.comparingInt(c -> -st.count("praises", "comment_id", s(c, "id"))));
                JsonArray hotOut = new JsonArray();
                for (JsonObject c : hot.subList(0, Math.min(3, hot.size()))) {
                    hotOut.add(api.view(r, "comment", c));
                }
                out.add("hot", hotOut);
                out.add("newest", api.list(r, rows));
                return out;
            }
            case "course_item": {
                JsonObject course = found(st.get("courses", r.arg(0)));
                JsonObject out = new JsonObject();
                out.add("course", api.view(r, "course", course));
                out.add("user", api.user(r, api.owner(course)));
                JsonArray chapters = new JsonArray();
                for (JsonObject ch : st.where("course_chapters", "course_id", r.arg(0))) {
                    chapters.add(Api.pub(ch));
                }
                out.add("chapters", chapters);
                return out;
            }
            case "course_item_desc": {
                // With chapter_id, the description of that chapter of the course; else the course's.
                JsonObject course = found(st.get("courses", r.arg(0)));
                return r.p("chapter_id") == null ? api.view(r, "course", course)
                        : Api.pub(found(st.first("course_chapters", "course_id", r.arg(0), "id", r.p("chapter_id"))));
            }
            case "course_types":
                return st.catalogue.get("course_types");
            case "exchange_info": {
                JsonObject out = new JsonObject();
                out.addProperty("cash", cash(r.me).toPlainString());
                out.addProperty("ratio", s(st.catalogue, "exchange_ratio"));
                return out;
            }
            case "exchange": {
                long coin = Api.parse(r.p("coin"), 0);
                if (coin <= 0) {
                    throw new Fail(400, "兑换数量错误");
                }
                BigDecimal price = BigDecimal.valueOf(coin).divide(new BigDecimal(s(st.catalogue, "exchange_ratio")), 2, RoundingMode.UP);
                if (cash(r.me).compareTo(price) < 0) {
                    throw new Fail(400, "余额不足");
                }
                me(r).addProperty("coin", n(me(r), "coin") + coin);
                JsonObject row = new JsonObject();
                row.addProperty("user_id", r.me);
                row.addProperty("coin", coin);
                row.addProperty("cash", price.toPlainString());
                row.addProperty("time1", Store.now());
                return Api.pub(st.add("exchanges", row));
            }
            case "make_recharge_order": {
                String type = need(r, "payment_type");
                BigDecimal amount;
                try {
                    amount = new BigDecimal(need(r, "amount"));
                } catch (NumberFormatException e) {
                    amount = BigDecimal.ZERO;
                }
                if (amount.signum() <= 0 || !(type.equals("1") || type.equals("2"))) {
                    throw new Fail(400, "充值参数错误");
                }
                JsonObject order = new JsonObject();
                order.addProperty("user_id", r.me);
                order.addProperty("payment_type", type);
                order.addProperty("amount", amount.toPlainString());
                order.addProperty("paid", 0);
                order.addProperty("time1", Store.now());
                st.add("orders", order);
                JsonObject out = new JsonObject();
                if (type.equals("1")) {
                    out.addProperty("params", "out_trade_no=" + s(order, "id") + "&total_fee=" + amount.toPlainString());
                } else {
                    // The app payment reply carries fixed strings for appid and mch_id. Its sign
                    // is only the first 32 hex digits of a SHA-256 over the order id and nonce,
                    // not a signature of the parameters made with a merchant key. A payment SDK
                    // that checks the sign against such a key would refuse this order.
                    out.addProperty("appid", "standin");
                    out.addProperty("mch_id", "standin");
                    out.addProperty("prepay_id", s(order, "id"));
                    out.addProperty("nonce_str", UUID.randomUUID().toString().replace("-", ""));
                    out.addProperty("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
                    out.addProperty("package1", "Sign=WXPay");
                    out.addProperty("sign", sha256(s(order, "id") + ":" + s(out, "nonce_str")).substring(0, 32));
                }
                return out;
            }
            case "apply_friend": {
                String type = need(r, "apply_type");
                String answerer;
                String group = null;
                if (type.equals("2")) {
                    group = need(r, "group_id");
                    answerer = s(found(st.get("groups", group)), "user_id");
                    if (st.member(group, r.me)) {
                        throw new Fail(400, "已经是群成员");
                    }
                } else {
                    answerer = s(found(st.get("users", need(r, "target_id"))), "id");
                    if (answerer.equals(r.me) || st.friends(r.me, answerer)) {
                        throw new Fail(400, answerer.equals(r.me) ? "不能添加自己" : "已经是好友");
                    }
                }
                JsonObject apply = null;
                for (JsonObject a : st.where("applys", "apply_type", type, "user_id", answerer, "apply_id", r.me, "phase", "0")) {
                    if (group == null || group.equals(s(a, "group_id"))) {
                        apply = a;
                    }
                }
                if (apply == null) {
                    apply = new JsonObject();
                    apply.addProperty("apply_type", type);
                    apply.addProperty("phase", 0);
                    apply.addProperty("user_id", answerer);
                    apply.addProperty("apply_id", r.me);
                    if (group != null) {
                        apply.addProperty("group_id", group);
                    }
                    st.add("applys", apply);
                }
                apply.addProperty("apply_desc", r.params.getOrDefault("apply_desc", ""));
                apply.addProperty("apply_time", Store.now());
                api.hub.notice(answerer, "-3", s(me(r), "nickname") + (group == null ? " 请求添加你为好友" : " 申请加入群 " + s(st.get("groups", group), "nickname")));
                return Api.pub(apply);
            }
            case "add_friend":
            case "add_group_friend": {
                boolean toGroup = r.route.name.equals("add_group_friend");
                JsonObject apply = found(st.get("applys", need(r, "id")));
                if (!s(apply, "apply_type").equals(toGroup ? "2" : "1") || !r.me.equals(s(apply, "user_id"))
                        || (toGroup && !s(apply, "group_id").equals(r.arg(0)))) {
                    throw new Fail(403, "无权处理该申请");
                }
                if (n(apply, "phase") != 0) {
                    throw new Fail(400, "该申请已处理");
                }
                apply.addProperty("phase", 1);
                apply.addProperty("result_desc", "已同意");
                String applicant = s(apply, "apply_id");
                if (toGroup) {
                    join(r.arg(0), applicant);
                    notify(applicant, "入群申请已通过", "你已加入群 " + s(st.get("groups", r.arg(0)), "nickname"));
                } else {
                    for (String[] pair : new String[][] {{r.me, applicant}, {applicant, r.me}}) {
                        JsonObject f = new JsonObject();
                        f.addProperty("user_id", pair[0]);
                        f.addProperty("friend_id", pair[1]);
                        f.addProperty("time1", Store.now());
                        st.add("friends", f);
                    }
                    notify(applicant, "好友申请已通过", s(me(r), "nickname") + " 已同意你的好友申请");
                }
                return Api.pub(apply);
            }
            case "delete_friend": {
                String id = need(r, "id");
                if (st.friends(r.me, id)) {
                    st.remove("friends", st.first("friends", "user_id", r.me, "friend_id", id));
                    st.remove("friends", st.first("friends", "user_id", id, "friend_id", r.me));
                } else if (st.member(id, r.me)) {
                    if (r.me.equals(s(st.get("groups", id), "user_id"))) {
                        throw new Fail(400, "群主不能退出群");
                    }
                    st.remove("members", st.first("members", "group_id", id, "user_id", r.me));
                } else {
                    throw new Fail(404, "不是好友或群成员");
                }
                return new JsonObject();
            }
            case "friend_applys": {
                List<JsonObject> rows = new ArrayList<>();
                for (JsonObject a : st.all("applys")) {
                    if (r.me.equals(s(a, "user_id")) || r.me.equals(s(a, "apply_id"))) {
                        rows.add(a);
                    }
                }
                rows.sort(Comparator.comparing((JsonObject a) -> s(a, "apply_time")).thenComparingLong(a -> n(a, "id")).reversed());
                JsonArray out = api.list(r, rows);
                for (JsonElement e : out) {
                    JsonObject a = e.getAsJsonObject();
                    a.add("apply", Api.pub(st.get("users", s(a, "apply_id"))));
                    a.add("group", Api.pub(s(a, "apply_type").equals("2") ? st.get("groups", s(a, "group_id")) : st.get("users", s(a, "user_id"))));
                }
                return out;
            }
            case "delete_group_friend": {
                JsonObject m = found(st.get("members", r.arg(0)));
                String owner = s(st.get("groups", s(m, "group_id")), "user_id");
                if (owner.equals(s(m, "user_id")) || !(r.me.equals(owner) || r.me.equals(s(m, "user_id")))) {
                    throw new Fail(403, "无权操作");
                }
                st.remove("members", m);
                return new JsonObject();
            }
            case "create_group": {
                JsonObject g = new JsonObject();
                g.addProperty("user_id", r.me);
                for (String f : new String[] {"nickname", "show1", "desc1", "address", "logo_url"}) {
                    g.addProperty(f, r.params.getOrDefault(f, ""));
                }
                g.addProperty("create_time", Store.now());
                g.addProperty("time1", Store.now());
                st.add("groups", g);
                join(s(g, "id"), r.me);
                return api.group(g);
            }
            case "create_imageset": {
                JsonObject set = owned(r);
                for (String f : new String[] {"power", "latitude", "longitude", "address", "desc1", "content"}) {
                    set.addProperty(f, r.params.getOrDefault(f, ""));
                }
                JsonArray files = Api.files(s(set, "content"));
                set.addProperty("name", s(set, "desc1"));
                set.addProperty("counts", files.size());
                set.addProperty("image_url", files.size() > 0 ? s(files.get(0).getAsJsonObject(), "url") : "");
                int i = 1;
                for (String tag : r.params.getOrDefault("tags", "").split(",")) {
                    JsonObject t = st.get("tags", tag.trim());
                    if (t != null && i <= 5) {
                        set.addProperty("tag_id" + i, s(t, "id"));
                        set.addProperty("tag_id" + i++ + "_label", s(t, "name"));
                    }
                }
                return new JsonPrimitive(s(st.add("imagesets", set), "id"));
            }
            case "create_subject": {
                JsonObject subject = owned(r);
                subject.addProperty("name", need(r, "name"));
                subject.addProperty("power", r.params.getOrDefault("power", "2"));
                subject.addProperty("content", r.params.getOrDefault("content", ""));
                return api.view(r, "subject", st.add("subjects", subject));
            }
            case "subject_item": {
                JsonObject subject = api.get(r);
                JsonObject out = new JsonObject();
                out.add("subject", subject);
                out.add("author", Api.pub(api.owner(subject)));
                return out;
            }
            case "trends": {
                String type = r.params.getOrDefault("type", "better");
                List<JsonObject> rows = new ArrayList<>();
                for (JsonObject set : st.all("imagesets")) {
                    if (n(set, "power") == 2 && n(set, "deleted") == 0 && (tagged(set, type) || type.equals("better")
                            || type.equals("hottest") || (type.equals("nearest") && !s(set, "latitude").isEmpty()))) {
                        rows.add(set);
                    }
                }
                api.newest(r, rows);
                if (type.equals("better")) {
                    rows.sort(Comparator.comparingInt(set -> -st.count("likes", "set_id", s(set, "id"))));
                } else if (type.equals("hottest")) {
                    rows.sort(Comparator.comparingLong(set -> -n(set, "clicks")));
                } else if (type.equals("nearest")) {
                    rows.sort(Comparator.comparingDouble(set -> distance(r, set)));
                }
                return api.list(r, rows);
            }
            case "trend_tags": {
                JsonObject out = new JsonObject();
                JsonArray ads = new JsonArray();
                for (JsonObject ad : st.all("slider_ads")) {
                    ads.add(Api.pub(ad));
                }
                out.add("ad", ads);
                List<JsonObject> tags = new ArrayList<>(st.all("tags"));
                api.newest(r, tags);
                tags.sort(Comparator.comparingLong(t -> -n(t, "uses")));
                // the two feeds that are not tags lead the list: the most viewed trends and those near the caller
                tags.add(0, Api.GSON.toJsonTree(Map.of("id", "hottest", "name", "最热")).getAsJsonObject());
                tags.add(1, Api.GSON.toJsonTree(Map.of("id", "nearest", "name", "附近")).getAsJsonObject());
                JsonArray tagOut = api.list(r, tags);
                for (JsonElement e : tagOut) {
                    JsonObject t = e.getAsJsonObject();
                    int i = 1;
                    for (int k = st.all("imagesets").size() - 1; k >= 0 && i <= 3; k--) {
                        JsonObject set = st.all("imagesets").get(k);
                        if (tagged(set, s(t, "id")) && n(set, "power") == 2 && n(set, "deleted") == 0) {
                            t.addProperty("image_url" + i++, s(set, "image_url"));
                        }
                    }
                }
                out.add("tag", tagOut);
                return out;
            }
            case "nearby_users": {
                double limit = Api.parse(r.p("distance"), Long.MAX_VALUE);
                List<JsonObject> rows = new ArrayList<>();
                for (JsonObject gps : st.all("gps")) {
                    String fit = r.p("fit_item");
                    if (!s(gps, "user_id").equals(r.me) && distance(r, gps) <= limit
                            && (fit == null || fit.equals("0") || fit.equals(s(gps, "fit_item")))) {
                        rows.add(gps);
                    }
                }
                rows.sort(Comparator.comparingDouble(gps -> distance(r, gps)));
                JsonArray out = api.list(r, rows);
                for (JsonElement e : out) {
                    JsonObject g = e.getAsJsonObject();
                    JsonObject u = st.get("users", s(g, "user_id"));
                    for (String f : new String[] {"nickname", "logo_url", "sex", "v", "show1"}) {
                        g.addProperty(f, s(u, f));
                    }
                    g.addProperty("distance", Math.round(distance(r, g)));
                }
                return out;
            }
            case "create_propagate": {
                long coin = Api.parse(r.p("coin"), 0);
                long limit = Api.parse(r.p("limit1"), 0);
                JsonObject u = me(r);
                if (coin < 0 || limit < 0 || n(u, "coin") < coin * limit) {
                    throw new Fail(400, "金币不足");
                }
                u.addProperty("coin", n(u, "coin") - coin * limit);
                JsonObject p = new JsonObject();
                for (String f : new String[] {"name", "url", "image_url", "desc1", "content"}) {
                    p.addProperty(f, r.params.getOrDefault(f, ""));
                }
                p.addProperty("coin", coin);
                p.addProperty("limit1", limit);
                p.addProperty("interval1", Api.parse(r.p("interval1"), 0));
                p.addProperty("closed", 0);
                p.addProperty("paused", 0);
                p.addProperty("create_type", 2);
                p.addProperty("act_id", r.me);
                p.addProperty("belong_id", r.me);
                p.addProperty("time1", Store.now());
                return api.view(r, "propagate", st.add("propagates", p));
            }
            case "close_propagate": {
                JsonObject p = api.target(r);
                if (n(p, "closed") == 1) {
                    throw new Fail(400, "推广已结束");
                }
                p.addProperty("closed", 1);
                long left = n(p, "limit1") - st.count("records", "propagate_id", s(p, "id"));
                me(r).addProperty("coin", n(me(r), "coin") + Math.max(0, left) * n(p, "coin"));
                return Api.pub(p);
            }
            case "create_propagate_record": {
                JsonObject p = found(st.get("propagates", r.arg(0)));
                List<JsonObject> records = st.where("records", "propagate_id", r.arg(0));
                if (n(p, "closed") == 1 || n(p, "paused") == 1) {
                    throw new Fail(400, "推广已结束");
                }
                if (records.size() >= n(p, "limit1")) {
                    throw new Fail(400, "推广名额已满");
                }
                for (JsonObject rec : records) {
                    if (s(rec, "user_id").equals(r.me)
                            && Store.millis(s(rec, "time1")) + n(p, "interval1") * 60000 > System.currentTimeMillis()) {
                        throw new Fail(400, "分享太频繁，请稍后再试");
                    }
                }
                JsonObject rec = new JsonObject();
                rec.addProperty("propagate_id", r.arg(0));
                rec.addProperty("user_id", r.me);
                rec.addProperty("coin", n(p, "coin"));
                rec.addProperty("desc1", r.params.getOrDefault("desc1", ""));
                rec.addProperty("time1", Store.now());
                st.add("records", rec);
                me(r).addProperty("coin", n(me(r), "coin") + n(p, "coin"));
                api.hub.notice(s(p, "act_id"), "-5", s(me(r), "nickname") + " 分享了 " + s(p, "name"));
                return new JsonPrimitive(s(rec, "id"));
            }
            case "create_tag": {
                JsonObject tag = st.first("tags", "name", need(r, "name"));
                if (tag == null) {
                    tag = new JsonObject();
                    tag.addProperty("name", r.p("name"));
                    tag.addProperty("clicks", 0);
                    tag.addProperty("uses", 0);
                    tag.addProperty("time1", Store.now());
                    st.add("tags", tag);
                }
                return new JsonPrimitive(s(tag, "id"));
            }
            case "upload_token":
                return new Text("text/plain; charset=utf-8", api.uploads.token(r.me, r.params));
            case "messages": {
                String type = need(r, "im_type");
                String peer = need(r, "receive_id");
                if (type.equals("2") && !st.member(peer, r.me)) {
                    throw new Fail(403, "不是群成员");
                }
                long before = Api.parse(r.p("id"), Long.MAX_VALUE);
                List<JsonObject> rows = new ArrayList<>();
                for (JsonObject m : st.where("messages", "im_type", type)) {
                    boolean ours = type.equals("2") ? peer.equals(s(m, "receive_id"))
                            : (s(m, "send_id").equals(r.me) && s(m, "receive_id").equals(peer))
                            || (s(m, "send_id").equals(peer) && s(m, "receive_id").equals(r.me));
                    if (ours && n(m, "id") < before) {
                        rows.add(m);
                    }
                }
                int size = (int) Api.parse(r.p("rows"), 10);
                JsonArray out = new JsonArray();
                for (JsonObject m : rows.subList(Math.max(0, rows.size() - size), rows.size())) {
                    out.add(api.hub.message(m));
                }
                return out;
            }
            default:
                throw new Fail(404, "接口不存在");
        }
    }

    /** A required parameter. */
    static String need(Req r, String name) {
        String v = r.p(name);
        if (v == null) {
            throw new Fail(400, "缺少参数 " + name);
        }
        return v;
    }

    static JsonObject found(JsonObject row) {
        if (row == null) {
            throw new Fail(404, "内容不存在或已删除");
        }
        return row;
    }

    JsonObject me(Req r) {
        return st.get("users", r.me);
    }

    private JsonObject newUser(String nickname) {
        JsonObject u = new JsonObject();
        u.addProperty("logo_url", "");
        for (String f : new String[] {"v", "user_type", "sex", "point", "coin"}) {
            u.addProperty(f, 0);
        }
        u.addProperty("level", 1);
        u.addProperty("time1", Store.now());
        st.add("users", u);
        u.addProperty("nickname", nickname != null ? nickname : "用户" + s(u, "id"));
        return u;
    }

    /** Opens a session: sets the api_funfitness cookie and answers the user. */
    private JsonObject session(Req r, JsonObject u) {
        String token = UUID.randomUUID().toString().replace("-", "");
        st.sessions.put(token, s(u, "id"));
        long days = Api.parse(r.p("remember"), 0);
        r.cookies.add("api_funfitness=" + token + "; Path=/" + (days > 0 ? "; Max-Age=" + days * 86400 : ""));
        return api.user(r, u);
    }

    /** The latest code sent to the phone must match and be at most 10 minutes old; it is used up. */
    private void checkCode(String phone, String code) {
        List<JsonObject> codes = st.where("smscodes", "phone", phone);
        JsonObject last = codes.isEmpty() ? null : codes.get(codes.size() - 1);
        if (last == null || !s(last, "code").equals(code) || Store.millis(s(last, "time1")) + 600000 < System.currentTimeMillis()) {
            throw new Fail(400, "验证码错误");
        }
        st.remove("smscodes", last);
    }

    private static String hash(JsonObject u, String password) {
        return password == null ? "" : sha256(s(u, "id") + ":" + password);
    }

    /** Whether one of the image set's five tags is the given tag. */
    private static boolean tagged(JsonObject set, String tagId) {
        for (int i = 1; i <= 5; i++) {
            if (tagId.equals(s(set, "tag_id" + i))) {
                return true;
            }
        }
        return false;
    }

    static String sha256(String text) {
        return ByteString.encodeUtf8(text).sha256().hex();
    }

    /** The balance: paid recharge orders less what exchanges spent. */
    private BigDecimal cash(String user) {
        BigDecimal cash = BigDecimal.ZERO;
        for (JsonObject order : st.where("orders", "user_id", user, "paid", "1")) {
            cash = cash.add(new BigDecimal(s(order, "amount")));
        }
        for (JsonObject exchange : st.where("exchanges", "user_id", user)) {
            cash = cash.subtract(new BigDecimal(s(exchange, "cash")));
        }
        return cash;
    }

    private void join(String group, String user) {
        if (!st.member(group, user)) {
            JsonObject m = new JsonObject();
            m.addProperty("group_id", group);
            m.addProperty("user_id", user);
            m.addProperty("time1", Store.now());
            st.add("members", m);
        }
    }

    /** A notification row for the user, announced on the chat socket. */
    void notify(String user, String name, String content) {
        JsonObject row = new JsonObject();
        row.addProperty("user_id", user);
        row.addProperty("name", name);
        row.addProperty("time1", Store.now());
        row.addProperty("content_type", 1);
        row.addProperty("content", content);
        row.addProperty("action_type", 0);
        row.addProperty("action1", "");
        st.add("notifys", row);
        api.hub.notice(user, "-4", content);
    }

    /** A new image set or subject owned by the user (create_type 2) or by a group the user belongs to (3). */
    private JsonObject owned(Req r) {
        JsonObject row = new JsonObject();
        String type = r.params.getOrDefault("create_type", "2");
        row.addProperty("create_type", type);
        if (type.equals("3")) {
            JsonObject g = found(st.get("groups", need(r, "act_id")));
            if (!st.member(s(g, "id"), r.me)) {
                throw new Fail(403, "不是群成员");
            }
            row.addProperty("act_id", s(g, "id"));
            row.addProperty("belong_id", s(g, "user_id"));
        } else {
            row.addProperty("act_id", r.me);
            row.addProperty("belong_id", r.me);
        }
        row.addProperty("clicks", 0);
        row.addProperty("deleted", 0);
        row.addProperty("time1", Store.now());
        return row;
    }

    /** Metres between the request's latitude/longitude and the row's (haversine). */
    private static double distance(Req r, JsonObject row) {
        try {
            double la1 = Math.toRadians(Double.parseDouble(r.p("latitude"))), lo1 = Math.toRadians(Double.parseDouble(r.p("longitude")));
            double la2 = Math.toRadians(Double.parseDouble(s(row, "latitude"))), lo2 = Math.toRadians(Double.parseDouble(s(row, "longitude")));
            double h = Math.pow(Math.sin((la2 - la1) / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin((lo2 - lo1) / 2), 2);
            return 2 * 6371000 * Math.asin(Math.sqrt(h));
        } catch (RuntimeException e) {
            return Double.MAX_VALUE;
        }
    }
}
