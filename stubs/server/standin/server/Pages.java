/*
 * Stand-in for the mobile page host whose HTML pages the app's WebViews open (ApiUrls.mobileBaseUrl()): the user
 * agreement, a help item, a news article, a course chapter and a propagate task, made from the stored data. Text
 * from the catalogue is the server's own HTML; text that users wrote is escaped.
 */
package standin.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import standin.server.Api.Req;

import static standin.server.Custom.found;
import static standin.server.Store.n;
import static standin.server.Store.s;

final class Pages {
    private Pages() {
    }

    static String render(Api api, Req r) {
        Store st = api.st;
        switch (r.route.coll) {
            case "protocol":
                return page("用户协议", s(st.catalogue, "protocol"));
            case "help": {
                JsonObject help = found(st.get("helps", r.arg(0)));
                return page(s(help, "question"), s(help, "answer"));
            }
            case "news": {
                JsonObject news = found(st.get("newss", r.arg(0)));
                StringBuilder body = new StringBuilder("<p>" + s(news, "time1") + "</p>");
                if (n(news, "news_type") == 1) {
                    for (JsonElement f : Api.files(s(news, "content"))) {
                        body.append("<p><img src=\"").append(escape(s(f.getAsJsonObject(), "url"))).append("\"><br>")
                                .append(escape(s(f.getAsJsonObject(), "desc1"))).append("</p>");
                    }
                } else {
                    body.append(s(news, "content"));
                }
                return page(s(news, "name"), body.toString());
            }
            case "chapter": {
                JsonObject chapter = found(st.first("course_chapters", "course_id", r.arg(0), "id", r.arg(1)));
                return page(s(chapter, "name"), s(chapter, "content"));
            }
            case "propagate": {
                JsonObject p = found(st.get("propagates", r.arg(0)));
                String image = s(p, "image_url").isEmpty() ? "" : "<p><img src=\"" + escape(s(p, "image_url")) + "\"></p>";
                String link = s(p, "url").isEmpty() ? "" : "<p><a href=\"" + escape(s(p, "url")) + "\">" + escape(s(p, "url")) + "</a></p>";
                return page(s(p, "name"), image + "<p>" + escape(s(p, "desc1")) + "</p><p>" + escape(s(p, "content")) + "</p>" + link);
            }
            default:
                throw new IllegalStateException("no page " + r.route.coll);
        }
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + escape(title) + "</title></head><body><h1>" + escape(title) + "</h1>" + body + "</body></html>";
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
