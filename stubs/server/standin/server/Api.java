/*
 * Stand-in for the app's HTTP API host (ApiUrls.commonBaseUrl()) and its mobile page host (ApiUrls.mobileBaseUrl(),
 * served under /m). GET /apiinfos answers the api table that the app loads at start: {"<api name>": {"p": path,
 * "e": 0}}. Each api name is served at /api/<name>[/<path arg>...] whatever the HTTP method, with the query and the
 * JSON body merged into one parameter map. The rows of TABLE drive the generic operations (list, get, create,
 * update, remove, toggle, counter, upsert) with read-time views; names marked "custom" have their own logic in
 * Custom. Answers are bare JSON as the app parses them; an error is a JSON string with a 4xx status.
 */
package standin.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static standin.server.Store.n;
import static standin.server.Store.s;

/**
 * Builds one Route per TABLE row in the constructor and serves every call from them: handle finds
 * the route, fills a Req, checks the session and calls run, which either runs one of the generic
 * operations or hands the call to Custom. The generic operations share pairs, val and fill to read
 * option specs, and view to decorate the rows they return.
 */
public class Api implements HttpHandler {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /*
     * name, number of path args, operation, collection, options. Options: A = needs the session; where=f:v,...
     * fixed filters; eq=p,... optional equality filters from the parameters ("0" or empty = all); search=f substring
     * of the "search" parameter; vis = visibility by deleted/power/manage; distinct=f; asis = stored order (else
     * newest first); hot=<comment target type> and rank = the sort/rank parameters; view=<view>; set=f:v,... and
     * fields=f,... written fields; key=f:v,... toggle/upsert key; own=f,... owner fields; reply=on|off texts;
     * field=<counter field>; click = count a view. Values: $me, $1, $2, $now, @param or a literal.
     */
    static final String[] TABLE = {
        "login                  0 custom",
        "third_party_login      0 custom",
        "existence              0 custom",
        "register               0 custom",
        "third_party_register   0 custom",
        "update_user            0 update  users      A id=$me fields=nickname,name,sex,birthday,working_life,address,contact_name,contact_phone,user_type,projects,desc1,show1,logo_url",
        "find_password          0 custom",
        "user_account           1 custom  -          A",
        "users                  0 list    users      search=nickname view=member",
        "user_info              1 get     users      view=user",
        "set_username           0 custom  -          A",
        "modify_password        0 custom  -          A",
        "phone_bind             0 custom  -          A",
        "phone_unbind           0 update  users      A id=$me set=_phone:",
        "email_bind             0 update  users      A id=$me set=_email:@email",
        "email_unbind           0 update  users      A id=$me set=_email:",
        "thirdparty_bind        0 custom  -          A",
        "thirdparty_unbind      0 custom  -          A",
        "attentions             1 list    follows    where=user_id:$1 eq=target_type view=followed",
        "user_sign              0 custom  -          A",
        "fans                   0 list    follows    where=target_type:@create_type,target_id:@id view=follower",
        "protocol_html          0 page    protocol",
        "smscode                0 custom",
        "switch_attention       0 toggle  follows    A key=user_id:$me,target_type:@target_type,target_id:@target_id",
        "post_comment           0 create  comments   A set=src_id:$me,target_type:@target_type,target_id:@target_id,dest_id:@dest_id,parent_id:@parent_id,content:@comment,comment_time:$now",
        "get_comments           0 custom  comments   view=comment",
        "praise_comment         0 toggle  praises    A key=user_id:$me,comment_id:@comment_id",
        "report_comment         0 create  reports    A set=user_id:$me,comment_id:@comment_id,report_type:@report_type,time1:$now",
        "my_comments            0 list    comments   A where=src_id:$me eq=target_type view=mycomment",
        "courses                0 list    courses    search=name eq=type_id rank view=course",
        "course_item            1 custom",
        "course_item_desc       1 custom",
        "learn_course           1 toggle  learners   A key=user_id:$me,course_id:$1",
        "learning_course        2 upsert  progress   A key=user_id:$me,course_id:$1,chapter_id:$2 set=time1:$now",
        "course_chapter_html    2 page    chapter",
        "my_learning_courses    0 list    learners   A where=user_id:$me view=learned",
        "course_types           0 custom",
        "exchange_info          0 custom  -          A",
        "exchange               0 custom  -          A",
        "make_recharge_order    0 custom  -          A",
        "favorites              0 list    favorites  A where=user_id:$me eq=favorite_type view=favorite",
        "delete_favorite        1 remove  favorites  A own=user_id",
        "switch_favorite        0 toggle  favorites  A key=user_id:$me,favorite_type:@favorite_type,target_id:@target_id reply=收藏成功|已取消收藏",
        "post_feedback          0 create  feedbacks  set=user_id:$me,content:@content,time1:$now",
        "user_friends           0 list    friends    A where=user_id:$me view=friend",
        "add_friend             0 custom  -          A",
        "delete_friend          0 custom  -          A",
        "friend_applys          0 custom  -          A",
        "apply_friend           0 custom  -          A",
        "user_groups            0 list    members    A where=user_id:$me view=membergroup",
        "groups                 0 list    groups     search=nickname view=group",
        "create_group           0 custom  -          A",
        "my_groups              0 list    groups     A where=user_id:$me view=group",
        "group_info             1 get     groups     view=group",
        "update_group           1 update  groups     A own=user_id fields=logo_url,address,desc1,show1,nickname",
        "group_friends          1 list    members    where=group_id:$1 asis view=memberuser",
        "add_group_friend       1 custom  -          A",
        "delete_group_friend    1 custom  -          A",
        "help_types             0 list    help_types asis",
        "helps                  0 list    helps      eq=type_id",
        "help_item_html         1 page    help",
        "imagesets              0 list    imagesets  eq=create_type,act_id vis view=imageset",
        "delete_imageset        1 update  imagesets  A own=act_id,belong_id set=deleted:1",
        "imageset_change_power  1 update  imagesets  A own=act_id,belong_id fields=power",
        "imageset_item          1 get     imagesets  vis",
        "trend_item             1 get     imagesets  vis click view=imageset",
        "create_imageset        0 custom  -          A",
        "trends                 0 custom  imagesets  view=imageset",
        "trend_tags             0 custom",
        "like_imageset          0 toggle  likes      A key=user_id:$me,set_id:@set_id",
        "user_gps               0 upsert  gps        A key=user_id:$me set=fit_item:@fit_item,longitude:@longitude,latitude:@latitude,address:@address,update_time:$now",
        "nearby_users           0 custom",
        "newss                  0 list    newss      eq=type_id hot=1",
        "news_item              1 get     newss      click",
        "news_html              1 page    news",
        "news_types             0 list    news_types asis",
        "notifys                0 list    notifys    A where=user_id:$me",
        "propagates             0 list    propagates where=closed:0 view=propagate",
        "create_propagate       0 custom  -          A",
        "my_propagates          0 list    propagates A where=act_id:$me view=propagate",
        "my_attended_propagates 0 list    records    A where=user_id:$me distinct=propagate_id view=recordpropagate",
        "propagate_members      1 list    records    where=propagate_id:$1 distinct=user_id view=recorduser",
        "propagate_records      1 list    records    where=propagate_id:$1 view=record",
        "my_propagate_records   1 list    records    A where=propagate_id:$1,user_id:$me view=record",
        "propagate_item         1 get     propagates click view=propagate",
        "close_propagate        1 custom  propagates A own=act_id",
        "create_propagate_record 1 custom -          A",
        "propagate_assistants_item_html 1 page propagate",
        "subjects               0 list    subjects   where=power:2,deleted:0 eq=type_id hot=7 view=subject",
        "my_subjects            0 list    subjects   eq=create_type,act_id vis view=subject",
        "subject_item           1 custom  subjects   vis click view=subject",
        "delete_subject         1 update  subjects   A own=act_id,belong_id set=deleted:1",
        "change_subject_power   1 update  subjects   A own=act_id,belong_id fields=power",
        "create_subject         0 custom  -          A",
        "subject_types          0 list    subject_types asis",
        "search_tag             0 list    tags       search=name",
        "click_tag              1 counter tags       field=clicks",
        "use_tag                1 counter tags       field=uses",
        "create_tag             0 custom  -          A",
        "upload_token           0 custom  -          A",
        "log                    0 create  logs       set=time:@time,message:@message,time1:$now",
        "messages               0 custom  -          A",
        "user_space             1 custom",
        "group_space            1 custom",
    };

    /** Comment and favorite target types to the collection of the target. */
    static final Map<String, String> TARGETS = Map.of("1", "newss", "3", "courses", "4", "course_chapters",
            "7", "subjects", "8", "imagesets");

    /**
     * One parsed TABLE row. opt maps each option name to the text after its '=', or to "" for a
     * bare flag such as A, vis, asis, rank or click, so flags are tested with containsKey rather
     * than by their value.
     */
    static final class Route {
        String name, op, coll;
        int args;
        final Map<String, String> opt = new HashMap<>();
    }

    /** One call: its route, path args, merged parameters and the signed-in user (null when none). */
    static final class Req {
        Route route;
        String[] args;
        final Map<String, String> params = new HashMap<>();
        String me;
        /**
         * Set-Cookie values queued while the call runs. handle writes them after the try block, so
         * they are sent even when the call fails.
         */
        final List<String> cookies = new ArrayList<>();

        /** A parameter, null when absent or empty. */
        String p(String k) {
            // An empty value counts as absent, so "?search=" means no search, and "@param" specs
            // resolve to null for it.
            String v = params.get(k);
            return v == null || v.isEmpty() ? null : v;
        }

        String arg(int i) {
            // Gives null past the path args that were given. For example, a call to /api/user_info
            // with no id gives arg(0) == null.
            return i < args.length ? args[i] : null;
        }
    }

    /** An error answer: the status and the message the app shows. */
    static final class Fail extends RuntimeException {
        /**
         * The HTTP status sent with the message, such as 401 for a call that needs a session when
         * none is signed in.
         */
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** A text answer that is not JSON (a bare number, a token, a page). */
    static final class Text {
        /**
         * type becomes the Content-Type header; handle sends body as UTF-8 without wrapping it in
         * JSON.
         */
        final String type, body;

        Text(String type, String body) {
            this.type = type;
            this.body = body;
        }
    }

    /**
     * Insertion order follows TABLE, so apiInfos lists the names in table order. A repeated name
     * would replace the earlier route.
     */
    final Map<String, Route> routes = new LinkedHashMap<>();
    final Store st;
    final Custom custom;
    final Uploads uploads;
    /**
     * Not set by the constructor, so it stays null until something outside assigns it.
     */
    ChatHub hub;

    Api(Store st, Uploads uploads) {
        this.st = st;
        this.uploads = uploads;
        this.custom = new Custom(this);
        for (String line : TABLE) {
            // Splits on runs of whitespace: field 0 is the name, 1 the arg count, 2 the operation,
            // 3 the collection and the rest options. An option value can therefore hold no spaces.
            // "learn_course 1 toggle learners A key=user_id:$me,course_id:$1" gives args 1, coll
            // learners and opt {A:"", key:"user_id:$me,course_id:$1"}.
            String[] f = line.trim().split("\\s+");
            Route r = new Route();
            r.name = f[0];
            r.args = Integer.parseInt(f[1]);
            r.op = f[2];
            // Rows with only name, arg count and operation (most custom rows) get the placeholder
            // collection "-".
            r.coll = f.length > 3 ? f[3] : "-";
            for (int i = 4; i < f.length; i++) {
                int eq = f[i].indexOf('=');
                // Splits only at the first '=', so a value may itself hold ':' , ',' or '|'
                // characters, as key=, set= and reply= values do.
                r.opt.put(eq < 0 ? f[i] : f[i].substring(0, eq), eq < 0 ? "" : f[i].substring(eq + 1));
            }
            routes.put(r.name, r);
        }
    }

    /** The api table: paths of the api names (pages relative to the mobile base URL), e = 0 so nothing is cached. */
    JsonObject apiInfos() {
        JsonObject out = new JsonObject();
        for (Route r : routes.values()) {
            JsonObject info = new JsonObject();
            // Each path arg becomes a %s. learning_course (2 args) gives
            // "/api/learning_course/%s/%s", and the page route news_html gives "/news_html/%s",
            // which is relative to the mobile base that handle serves under /m/.
            info.addProperty("p", (r.op.equals("page") ? "/" : "/api/") + r.name + "/%s".repeat(r.args));
            info.addProperty("e", 0);
            out.add(r.name, info);
        }
        return out;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Object answer;
        int status = 200;
        // The Req is made before the try so that its queued cookies are still reachable after a
        // Fail.
        Req r = new Req();
        try {
            String path = ex.getRequestURI().getRawPath();
            // The body is read in full before routing, even for routes that never use it.
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.equals("/apiinfos")) {
                answer = apiInfos();
            } else if (path.startsWith("/files/")) {
                // Drops the 7 characters of "/files/". serve writes its own response, so the
                // method returns here and skips the JSON answer below.
                uploads.serve(ex, path.substring(7));
                return;
            } else if (path.equals("/upload")) {
                answer = uploads.formUpload(ex, body);
            } else {
                boolean page = path.startsWith("/m/");
                // Strips "/m/" (3 chars) or "/api/" (5 chars). "/api/user_info/42" gives seg
                // ["user_info","42"]. Any other path keeps its leading '/', so seg[0] is "" and no
                // route matches. split also drops trailing empty segments, so "/api/users/" gives
                // ["users"].
                String[] seg = path.substring(page ? 3 : path.startsWith("/api/") ? 5 : 0).split("/");
                Route route = routes.get(seg[0]);
                // Page routes answer only under /m/ and the others only outside it. For example,
                // /api/news_html/3 is a 404.
                if (route == null || page != route.op.equals("page")) {
                    throw new Fail(404, "接口不存在");
                }
                r.route = route;
                // The segment count is not checked against route.args: extra segments are kept,
                // and missing ones read as null through arg().
                r.args = new String[seg.length - 1];
                for (int i = 1; i < seg.length; i++) {
                    // URLDecoder also turns '+' into a space, so a path arg such as "a+b" arrives
                    // as "a b".
                    r.args[i - 1] = URLDecoder.decode(seg[i], StandardCharsets.UTF_8);
                }
                readParams(r, ex.getRequestURI().getRawQuery(), body);
                // Everything from the session lookup to the end of the operation runs while
                // holding the Store's lock, so api calls that use the store run one at a time. A
                // toggle's look-up-then-add or a counter's read-then-write cannot interleave with
                // another call. The /apiinfos, /files and /upload paths run outside this lock.
                synchronized (st) {
                    // All Cookie header lines are joined with ';' into one string for the session
                    // lookup.
                    r.me = st.sessionUser(String.join(";", ex.getRequestHeaders().getOrDefault("Cookie", Collections.emptyList())));
                    // A route marked A is refused before it runs, so the operations that follow
                    // can rely on r.me being set for those routes.
                    if (route.opt.containsKey("A") && r.me == null) {
                        throw new Fail(401, "请先登录");
                    }
                    answer = run(r);
                }
            }
        } catch (Fail f) {
            // A Fail's status and message go out as a bare JSON string, such as "请先登录" with status
            // 401.
            status = f.status;
            answer = new JsonPrimitive(f.getMessage());
        } catch (RuntimeException e) {
            // Any other runtime failure, including a body that starts with '{' but is not valid
            // JSON, becomes a 500 with the exception's text. An IOException is not caught here and
            // leaves handle.
            e.printStackTrace();
            status = 500;
            answer = new JsonPrimitive("服务器错误: " + e);
        }
        for (String c : r.cookies) {
            ex.getResponseHeaders().add("Set-Cookie", c);
        }
        // A Text goes out verbatim with its own type. A JsonElement is serialized directly, and
        // any other answer object goes through toJsonTree first.
        Text text = answer instanceof Text ? (Text) answer : new Text("application/json; charset=utf-8",
                GSON.toJson(answer instanceof JsonElement ? (JsonElement) answer : GSON.toJsonTree(answer)));
        send(ex, status, text.type, text.body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // For sendResponseHeaders, -1 means no body. A length of 0 would instead start a chunked
        // response.
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Query pairs (empty segments skipped) and a JSON object body, merged. */
    static void readParams(Req r, String query, byte[] body) {
        if (query != null) {
            // "a=1&&b" gives a = "1" and b = "": the empty segment is skipped and a key without
            // '=' maps to "".
            for (String pair : query.split("&")) {
                if (!pair.isEmpty()) {
                    String[] kv = pair.split("=", 2);
                    r.params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                            kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
                }
            }
        }
        // Only a body that starts with '{' after trimming is read. A form body or a JSON array
        // adds no parameters.
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (text.startsWith("{")) {
            for (Map.Entry<String, JsonElement> e : new JsonParser().parse(text).getAsJsonObject().entrySet()) {
                if (!e.getValue().isJsonNull()) {
                    // Body values overwrite query values with the same name, and a JSON null is
                    // skipped, so it leaves a query value in place. Primitives become their string
                    // form (3 becomes "3", true becomes "true"). Nested objects and arrays are
                    // stored as JSON text, so {"tags":[1,2]} gives tags = "[1,2]".
                    r.params.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
                }
            }
        }
    }

    Object run(Req r) {
        // The op names come from TABLE. "custom" and any other name without a case here go to
        // Custom.run.
        switch (r.route.op) {
            case "list": return list(r, select(r));
            case "get": return get(r);
            case "create": return create(r);
            case "update": return update(r);
            case "remove": return remove(r);
            case "toggle": return toggle(r);
            case "counter": return counter(r);
            case "upsert": return upsert(r);
            case "page": return new Text("text/html; charset=utf-8", Pages.render(this, r));
            default: return custom.run(r);
        }
    }

    // ---- values and options

    String opt(Req r, String name) {
        return r.route.opt.get(name);
    }

    /** $me, $1, $2, $now, @param or a literal. */
    String val(Req r, String spec) {
        // The order matters: $me and $now are checked before the "$digit" pattern. "$1" maps to
        // arg(0) and "$2" to arg(1). "@dest_id" is a parameter, read through p() so that it is
        // null when absent or empty. Anything else, including "", is used as a literal.
        if (spec.equals("$me")) return r.me;
        if (spec.equals("$now")) return Store.now();
        if (spec.matches("\\$\\d")) return r.arg(spec.charAt(1) - '1');
        if (spec.startsWith("@")) return r.p(spec.substring(1));
        return spec;
    }

    /** "f:v,f:v" resolved; a null value stays null. */
    Map<String, String> pairs(Req r, String spec) {
        Map<String, String> out = new LinkedHashMap<>();
        if (spec != null && !spec.isEmpty()) {
            for (String item : spec.split(",")) {
                int c = item.indexOf(':');
                // An item without ':' reads the parameter of the same name, so
                // "fields=nickname,name" becomes nickname → p("nickname"). An item with ':'
                // resolves its value through val, so "_phone:" gives the literal "". The
                // LinkedHashMap keeps the spec's order, which flat passes on to the store.
                out.put(c < 0 ? item : item.substring(0, c), c < 0 ? r.p(item) : val(r, item.substring(c + 1)));
            }
        }
        return out;
    }

    /** Writes set= and fields= into the row: given values are stored, an empty literal removes the field. */
    void fill(Req r, JsonObject row) {
        Map<String, String> values = pairs(r, opt(r, "set"));
        // fields= is applied after set=, so a field named in both takes the request's value.
        values.putAll(pairs(r, opt(r, "fields")));
        for (Map.Entry<String, String> e : values.entrySet()) {
            // A null value (absent or empty parameter) leaves the stored field untouched, so a
            // client cannot clear a field through fields=.
            if (e.getValue() == null) {
                continue;
            }
            if (e.getValue().isEmpty()) {
                // Only an empty literal from set=, as in phone_unbind's "_phone:", reaches this
                // branch and removes the field.
                row.remove(e.getKey());
            } else {
                row.addProperty(e.getKey(), e.getValue());
            }
        }
    }

    // ---- generic operations

    List<JsonObject> select(Req r) {
        Map<String, String> where = pairs(r, opt(r, "where"));
        String eq = opt(r, "eq");
        String search = opt(r, "search");
        String distinct = opt(r, "distinct");
        Set<String> seen = new HashSet<>();
        List<JsonObject> out = new ArrayList<>();
        // The fixed where= pairs go to the store as alternating name/value strings. The optional
        // filters below are then applied row by row.
        for (JsonObject row : st.where(r.route.coll, flat(where))) {
            boolean ok = true;
            if (eq != null) {
                for (String f : eq.split(",")) {
                    String v = r.p(f);
                    // Each eq= parameter is ignored when absent or "0". Otherwise the row's field
                    // must equal it as a string, so courses?type_id=3 keeps only rows whose
                    // type_id reads "3".
                    ok &= v == null || v.equals("0") || v.equals(s(row, f));
                }
            }
            if (search != null && r.p("search") != null) {
                // A case-sensitive substring test of the named field against the "search"
                // parameter. It applies only when the route has search= and the parameter is
                // given.
                ok &= s(row, search).contains(r.p("search"));
            }
            if (ok && r.route.opt.containsKey("vis")) {
                // Visibility is checked only for rows that passed the other filters, since it can
                // cost store lookups.
                ok = visible(r, row);
            }
            if (ok) {
                out.add(row);
            }
        }
        // Sorting comes before the distinct pass, so distinct keeps the first row of each value in
        // sorted order. For my_attended_propagates, that is the newest record per propagate_id.
        newest(r, out);
        if (distinct != null) {
            out.removeIf(row -> !seen.add(s(row, distinct)));
        }
        return out;
    }

    /** Newest first, unless asis; hot= and rank sort by the sort and rank parameters. */
    void newest(Req r, List<JsonObject> rows) {
        if (r.route.opt.containsKey("asis")) {
            return;
        }
        // Rows are ordered by time1, or by comment_time when time1 is empty, compared as strings
        // and then by numeric id. reversed() flips the whole chain, so both the times and the id
        // tie-break run descending.
        Comparator<JsonObject> byTime = Comparator.comparing((JsonObject o) -> s(o, s(o, "time1").isEmpty() ? "comment_time" : "time1"))
                .thenComparingLong(o -> n(o, "id")).reversed();
        String hot = opt(r, "hot");
        String sort = r.p("sort");
        if (hot != null && sort != null && sort.startsWith("hot")) {
            // Turns the digits of sort into a number of days. "hot7" counts comments from the last
            // 7 days and "hot30" from the last 30. The "0" prefix keeps a bare "hot" parseable as
            // 0, which sets the window start to the current moment.
            long since = System.currentTimeMillis() - 86400000L * Long.parseLong("0" + sort.replaceAll("\\D", ""));
            Map<String, Integer> score = new HashMap<>();
            // Counts the comments per target_id whose target_type matches the route's hot= type (1
            // for newss, 7 for subjects) and that fall inside the window. Rows with more comments
            // come first, and ties fall back to byTime.
            for (JsonObject c : st.where("comments", "target_type", hot)) {
                if (Store.millis(s(c, "comment_time")) >= since) {
                    score.merge(s(c, "target_id"), 1, Integer::sum);
                }
            }
            rows.sort(Comparator.comparingInt((JsonObject o) -> -score.getOrDefault(s(o, "id"), 0)).thenComparing(byTime));
        } else if (r.route.opt.containsKey("rank") && "1".equals(r.p("rank"))) {
            // With rank=1, courses with more learner rows come first. The comparator calls
            // st.count on each comparison rather than caching the counts.
            rows.sort(Comparator.comparingInt((JsonObject o) -> -st.count("learners", "course_id", s(o, "id"))).thenComparing(byTime));
        } else {
            rows.sort(byTime);
        }
    }

    /** One page of the rows (page 1-based, rows = size; all rows when no size is given), each through the view. */
    JsonArray list(Req r, List<JsonObject> rows) {
        // A missing or non-numeric rows parameter gives size 0, which returns every row from the
        // start and ignores page. rows=10&page=3 gives from = 20 and items 20–29. A page of 0 or
        // below is clamped to the first page.
        int size = (int) Math.max(0, parse(r.p("rows"), 0));
        int from = size == 0 ? 0 : (int) Math.max(0, (parse(r.p("page"), 1) - 1) * size);
        JsonArray out = new JsonArray();
        for (int i = from; i < rows.size() && (size == 0 || i < from + size); i++) {
            out.add(view(r, opt(r, "view"), rows.get(i)));
        }
        return out;
    }

    static long parse(String v, long dflt) {
        try {
            // The value is trimmed before parsing. A missing or non-numeric value gives the
            // default instead of failing the call.
            return v == null ? dflt : Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    JsonObject target(Req r) {
        // An id= option (update_user's $me, for example) names the row. Otherwise the first path
        // arg does.
        String id = opt(r, "id") != null ? val(r, opt(r, "id")) : r.arg(0);
        JsonObject row = st.get(r.route.coll, id);
        // A row hidden by vis answers the same 404 as a missing one, so the caller cannot tell the
        // two apart.
        if (row == null || (r.route.opt.containsKey("vis") && !visible(r, row))) {
            throw new Fail(404, "内容不存在或已删除");
        }
        String own = opt(r, "own");
        // Any one of the own= fields matching the signed-in user is enough. delete_imageset, for
        // example, allows act_id or belong_id. With no session, owns is always false, so the call
        // gets a 403.
        if (own != null && !owns(r.me, row, own.split(","))) {
            throw new Fail(403, "无权操作");
        }
        return row;
    }

    static boolean owns(String me, JsonObject row, String... fields) {
        for (String f : fields) {
            if (me != null && me.equals(s(row, f))) {
                return true;
            }
        }
        return false;
    }

    JsonObject get(Req r) {
        JsonObject row = target(r);
        if (r.route.opt.containsKey("click")) {
            // The count is raised before view runs, so the answer already shows the new value, for
            // example 4 becoming 5.
            row.addProperty("clicks", n(row, "clicks") + 1);
        }
        return view(r, opt(r, "view"), row);
    }

    Object create(Req r) {
        JsonObject row = new JsonObject();
        fill(r, row);
        // pub strips the "_" fields from the row returned by st.add before it is answered.
        return pub(st.add(r.route.coll, row));
    }

    Object update(Req r) {
        JsonObject row = target(r);
        fill(r, row);
        return pub(row);
    }

    Object remove(Req r) {
        // The row is found through target, so the route's own= check applies before anything is
        // removed.
        st.remove(r.route.coll, target(r));
        return new JsonObject();
    }

    Object toggle(Req r) {
        Map<String, String> key = pairs(r, opt(r, "key"));
        // If any key part failed to resolve (a missing parameter, or no session behind $me), the
        // call fails with 400 before any lookup.
        if (key.containsValue(null)) {
            throw new Fail(400, "参数错误");
        }
        String[] flat = flat(key);
        JsonObject row = st.first(r.route.coll, flat);
        String[] replies = opt(r, "reply") == null ? null : opt(r, "reply").split("\\|");
        // An existing key row is removed and answers 0, or the second reply text. A new row
        // answers 1, or the first reply text, so the client learns the new state from the answer.
        if (row != null) {
            st.remove(r.route.coll, row);
            return replies == null ? new JsonPrimitive(0) : new JsonPrimitive(replies[1]);
        }
        row = new JsonObject();
        for (Map.Entry<String, String> e : key.entrySet()) {
            row.addProperty(e.getKey(), e.getValue());
        }
        // time1 gives toggled rows a timestamp that newest() can order them by.
        row.addProperty("time1", Store.now());
        st.add(r.route.coll, row);
        return replies == null ? new JsonPrimitive(1) : new JsonPrimitive(replies[0]);
    }

    Object counter(Req r) {
        JsonObject row = target(r);
        // The field= option names the counter. click_tag and use_tag add 1 to clicks and uses,
        // with a missing field counting from n()'s reading of it.
        row.addProperty(opt(r, "field"), n(row, opt(r, "field")) + 1);
        return pub(row);
    }

    Object upsert(Req r) {
        Map<String, String> key = pairs(r, opt(r, "key"));
        // A row matching all key pairs is updated. Otherwise a new row is built from the key pairs
        // and added, and fill then writes the set= values onto it.
        JsonObject row = st.first(r.route.coll, flat(key));
        if (row == null) {
            row = new JsonObject();
            for (Map.Entry<String, String> e : key.entrySet()) {
                row.addProperty(e.getKey(), e.getValue());
            }
            st.add(r.route.coll, row);
        }
        fill(r, row);
        return pub(row);
    }

    /**
     * {"user_id":"5","course_id":"9"} becomes ["user_id","5","course_id","9"], the alternating
     * name/value form that st.where and st.first take here.
     */
    static String[] flat(Map<String, String> pairs) {
        List<String> out = new ArrayList<>();
        pairs.forEach((k, v) -> {
            out.add(k);
            out.add(v);
        });
        return out.toArray(new String[0]);
    }

    // ---- relations and visibility

    boolean follows(String me, String type, String id) {
        // The type is the follow target type as stored: "2" for a user and "3" for a group, as the
        // views here use it.
        return me != null && st.first("follows", "user_id", me, "target_type", type, "target_id", id) != null;
    }

    /** Image sets and subjects: the owner's management list shows all; others see what power allows, never deleted rows. */
    boolean visible(Req r, JsonObject row) {
        // An owner is a user matching act_id or belong_id. With manage=1, an owner sees every row,
        // deleted ones included. Without it, deleted rows are hidden from everyone.
        boolean owner = owns(r.me, row, "act_id", "belong_id");
        if (owner && "1".equals(r.p("manage"))) {
            return true;
        }
        if (n(row, "deleted") == 1) {
            return false;
        }
        long power = n(row, "power");
        // A power of 2 or more is public. The owner sees their own rows at any power that is not
        // deleted.
        if (power >= 2 || owner) {
            return true;
        }
        // A power of 1 opens a row to members of the owning group when create_type is "3", and to
        // friends of the act_id user otherwise. Power 0 stays private to the owner.
        return power == 1 && ("3".equals(s(row, "create_type")) ? st.member(s(row, "act_id"), r.me) : st.friends(s(row, "act_id"), r.me));
    }

    // ---- views: what a row reads as, with names, counts and the viewer's flags joined in

    /** A copy without the private fields (names starting with "_"). */
    static JsonObject pub(JsonObject row) {
        // The values are deep-copied, so views can add to the result without changing the row. A
        // null row gives an empty object.
        JsonObject out = new JsonObject();
        if (row != null) {
            for (Map.Entry<String, JsonElement> e : row.entrySet()) {
                if (!e.getKey().startsWith("_")) {
                    out.add(e.getKey(), e.getValue().deepCopy());
                }
            }
        }
        return out;
    }

    /** The user or group that owns a row with create_type/act_id. */
    JsonObject owner(JsonObject row) {
        // create_type "3" means the act_id names a group. Any other create_type is looked up among
        // users.
        return st.get("3".equals(s(row, "create_type")) ? "groups" : "users", s(row, "act_id"));
    }

    JsonObject user(Req r, JsonObject u) {
        JsonObject out = pub(u);
        // follows counts the follow rows this user made, and followeds counts follows that target
        // the user (type "2"). password reports only whether a _pw exists, as "1" or "0", so the
        // stored value itself stays private.
        out.addProperty("follows", st.count("follows", "user_id", s(u, "id")));
        out.addProperty("followeds", st.count("follows", "target_type", "2", "target_id", s(u, "id")));
        out.addProperty("password", u != null && u.has("_pw") ? "1" : "0");
        return out;
    }

    JsonObject group(JsonObject g) {
        JsonObject out = pub(g);
        out.addProperty("friends", st.count("members", "group_id", s(g, "id")));
        out.addProperty("followeds", st.count("follows", "target_type", "3", "target_id", s(g, "id")));
        return out;
    }

    /** A user or a group as MemberEntity. */
    JsonObject member(JsonObject row, String createType) {
        JsonObject out = new JsonObject();
        // Only these fields are copied, and absent ones are left out. create_type is set
        // afterwards: "2" for a user, "3" for a group.
        for (String f : new String[] {"id", "v", "user_type", "user_id", "nickname", "logo_url", "desc1", "show1"}) {
            if (row != null && row.has(f)) {
                out.add(f, row.get(f));
            }
        }
        out.addProperty("create_type", createType);
        return out;
    }

    JsonObject view(Req r, String name, JsonObject row) {
        // This public copy of the row is the base for views that extend the row. Views that answer
        // another entity, such as user or member, build their own object instead.
        JsonObject out = pub(row);
        if (name == null) {
            return out;
        }
        String id = s(row, "id");
        switch (name) {
            case "user": return user(r, row);
            case "group": return group(row);
            case "member": return member(row, "2");
            case "followed": {
                // target_type "3" shows a followed group. Anything else is read as a user.
                boolean g = "3".equals(s(row, "target_type"));
                return member(st.get(g ? "groups" : "users", s(row, "target_id")), g ? "3" : "2");
            }
            case "follower": return member(st.get("users", s(row, "user_id")), "2");
            case "friend":
                out.add("friend", user(r, st.get("users", s(row, "friend_id"))));
                return out;
            case "membergroup": return group(st.get("groups", s(row, "group_id")));
            case "memberuser": return user(r, st.get("users", s(row, "user_id")));
            // The learner row is answered as its course, with the same counts and flag as the
            // course view.
            case "learned": return view(r, "course", st.get("courses", s(row, "course_id")));
            case "course":
                out.addProperty("chapters", st.count("course_chapters", "course_id", id));
                out.addProperty("learnings", st.count("learners", "course_id", id));
                out.addProperty("learning", r.me != null && st.first("learners", "user_id", r.me, "course_id", id) != null ? 1 : 0);
                return out;
            case "mycomment":
            case "favorite": {
                // favorite reads favorite_type and mycomment reads target_type. Both map the type
                // through TARGETS, and an unknown type leaves t null. For a chapter (type "4"),
                // course_id is the chapter's course. For other types, it is the target's own id.
                String type = s(row, name.equals("favorite") ? "favorite_type" : "target_type");
                JsonObject t = TARGETS.containsKey(type) ? st.get(TARGETS.get(type), s(row, "target_id")) : null;
                out.addProperty("name", s(t, "name"));
                out.addProperty("news_type", n(t, "news_type"));
                out.addProperty("course_id", type.equals("4") ? s(t, "course_id") : s(t, "id"));
                if (name.equals("mycomment")) {
                    out.addProperty("time1", s(row, "comment_time"));
                }
                return out;
            }
            case "imageset": {
                JsonObject o = owner(row);
                out.addProperty("likes", st.count("likes", "set_id", id));
                out.addProperty("liked", r.me != null && st.first("likes", "user_id", r.me, "set_id", id) != null ? 1 : 0);
                out.addProperty("comments", st.count("comments", "target_type", "8", "target_id", id));
                // Writes act_id_nickname, act_id_logo_url and act_id_v from the owning user or
                // group.
                author(out, "act_id_", o);
                out.addProperty("act_id_user_type", n(o, "user_type"));
                out.addProperty("act_id_attention", follows(r.me, s(row, "create_type"), s(row, "act_id")) ? 1 : 0);
                JsonArray urls = new JsonArray();
                // The stored content is a FileEntity array. The answer replaces it with JSON text
                // of bare URLs, so [{"url":"a.jpg"}] becomes the string ["a.jpg"].
                for (JsonElement f : files(s(row, "content"))) {
                    urls.add(s(f.getAsJsonObject(), "url"));
                }
                out.addProperty("content", urls.toString());
                return out;
            }
            case "subject":
                out.addProperty("replys", st.count("comments", "target_type", "7", "target_id", id));
                author(out, "act_id_", owner(row));
                return out;
            case "propagate": {
                JsonObject author = st.get("users", s(row, "act_id"));
                author(out, "author_", author);
                // author_show1 is added only here, on top of the three fields that author()
                // writes.
                out.addProperty("author_show1", s(author, "show1"));
                return out;
            }
            case "record": {
                JsonObject u = st.get("users", s(row, "user_id"));
                out.addProperty("user_nickname", s(u, "nickname"));
                out.addProperty("user_logo_url", s(u, "logo_url"));
                return out;
            }
            // A record answers as its propagate, through the propagate view.
            case "recordpropagate": return view(r, "propagate", st.get("propagates", s(row, "propagate_id")));
            case "recorduser": return member(st.get("users", s(row, "user_id")), "2");
            case "comment": {
                JsonObject src = st.get("users", s(row, "src_id"));
                out.addProperty("src_id_label", s(src, "nickname"));
                out.addProperty("logo_url", s(src, "logo_url"));
                out.addProperty("dest_id_label", s(st.get("users", s(row, "dest_id")), "nickname"));
                out.addProperty("praises", st.count("praises", "comment_id", id));
                out.addProperty("praised", r.me != null && st.first("praises", "user_id", r.me, "comment_id", id) != null ? 1 : 0);
                out.addProperty("replys", st.count("comments", "parent_id", id));
                return out;
            }
            // A view= name in TABLE without a case here throws, and handle turns that into a 500.
            default: throw new IllegalStateException("no view " + name);
        }
    }

    /**
     * Writes <prefix>nickname, <prefix>logo_url and <prefix>v from the owner row.
     */
    static void author(JsonObject out, String prefix, JsonObject owner) {
        out.addProperty(prefix + "nickname", s(owner, "nickname"));
        out.addProperty(prefix + "logo_url", s(owner, "logo_url"));
        out.addProperty(prefix + "v", n(owner, "v"));
    }

    /** The FileEntity array held as JSON text in a content field ([] when it is not one). */
    static JsonArray files(String content) {
        try {
            JsonArray out = new JsonArray();
            for (JsonElement e : new JsonParser().parse(content).getAsJsonArray()) {
                // Plain string items are turned into {"url": item}, so ["a.jpg"] gives
                // [{"url":"a.jpg"}]. Text that does not parse as an array, or an item that is
                // neither an object nor a string, makes the catch return [].
                out.add(e.isJsonObject() ? e : GSON.toJsonTree(Map.of("url", e.getAsString())));
            }
            return out;
        } catch (RuntimeException e) {
            return new JsonArray();
        }
    }
}
