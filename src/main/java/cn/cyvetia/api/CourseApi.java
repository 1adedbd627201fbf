package cn.cyvetia.api;

import cn.cyvetia.config.ApiUrls;
import cn.cyvetia.entities.ApiInfoEntity;
import cn.cyvetia.net.JsonRequestCallback;
import cn.cyvetia.util.HttpClient;

import java.util.HashMap;
import java.util.Map;

/**
 * 课程相关API
 */
public class CourseApi {

    /**
     * 章节类型：目录（根章节）
     */
    public static int CHAPTER_TYPE_DIRECTORY = 0;

    /**
     * 章节类型：普通网页章节，打开 HTML 章节页
     */
    public static int CHAPTER_TYPE_HTML = 1;

    /**
     * 章节类型：视频章节，打开视频章节页
     */
    public static int CHAPTER_TYPE_VIDEO = 2;

    /**
     * 搜索课程列表
     *
     * @param refresh   是否需要强制刷新
     * @param search    搜索字符
     * @param type_id   类型ID
     * @param rank      排序
     * @param page      页码
     * @param rows      行数
     * @param callback  回调
     * @return 唯一任务ID
     */
    @SuppressWarnings("unchecked")
    public static <T> long searchCourses(boolean refresh, String search, String type_id, String rank, int page, int rows, JsonRequestCallback<T> callback) {

        // Null search, type_id or rank values are still put into the query map.
        Map<String, String> query = new HashMap<>();
        query.put("search", search);
        query.put("type_id", type_id);
        query.put("rank", rank);
        query.put("page", String.valueOf(page));
        query.put("rows", String.valueOf(rows));

        HttpClient client = HttpClient.getInstance();
        return client.getApiRefresh(refresh, "courses", query, null, callback);
    }

    /**
     * 获取课程详情
     *
     * @param refresh   是否需要强制刷新
     * @param course_id 课程ID
     * @param callback  回调
     * @return 唯一任务ID
     */
    public static <T> long getCourseItem(boolean refresh, String course_id, JsonRequestCallback<T> callback) {

        // -1 means "course_item" has no API info and nothing was sent.
        long res = -1L;

        ApiInfoEntity api = ApiUrls.findApiInfo("course_item");
        if (api == null) {
            return res;
        }

        String url = String.format(ApiUrls.commonBaseUrl() + api.getP(), course_id);
        Map<String, String> header = new HashMap<>();
        header.put("data-expires", String.valueOf(api.getE()));
        if (refresh) {
            header.put("data-refresh", "1");
        }

        HttpClient client = HttpClient.getInstance();
        return client.getWithQuery(url, null, header, callback);
    }

    /**
     * 获取课程章节详情
     *
     * @param refresh       是否需要强制刷新
     * @param course_id     课程ID
     * @param chapter_id    章节ID
     * @param callbacker    回调
     * @return 唯一任务ID
     */
    public static <T> long getCourseItemDesc(boolean refresh, String course_id, String chapter_id, JsonRequestCallback<T> callbacker) {

        long res = -1L;

        ApiInfoEntity api = ApiUrls.findApiInfo("course_item_desc");
        if (api == null) {
            return res;
        }

        // Only course_id fills the path; chapter_id goes in the query string.
        String url = String.format(ApiUrls.commonBaseUrl() + api.getP(), course_id);
        Map<String, String> query = new HashMap<>();
        query.put("chapter_id", chapter_id);

        Map<String, String> header = new HashMap<>();
        header.put("data-expires", String.valueOf(api.getE()));
        if (refresh) {
            header.put("data-refresh", "1");
        }

        HttpClient client = HttpClient.getInstance();
        return client.getWithQuery(url, query, header, callbacker);
    }

    /**
     * 课程学习
     *
     * @param course_id 课程ID
     * @param callback  回调
     * @return 唯一任务ID
     */
    public static <T> long learnCourse(String course_id, JsonRequestCallback<T> callback) {

        // -1 means "learn_course" has no API info and nothing was sent.
        long res = -1L;

        ApiInfoEntity api = ApiUrls.findApiInfo("learn_course");
        if (api == null) {
            return res;
        }

        String url = String.format(ApiUrls.commonBaseUrl() + api.getP(), course_id);
        HttpClient client = HttpClient.getInstance();
        return client.putJson(url, null, null, callback);
    }

    /**
     * 汇报课程学习进度
     *
     * @param course_id  课程ID
     * @param chapter_id 课程章节
     * @param callBacker 回调器
     * @return  唯一任务ID
     */
    public static<T> long reportLearningCourse(String course_id, String chapter_id, JsonRequestCallback<T> callBacker) {

        long res = -1L;

        String url = ApiUrls.buildApiUrl("learning_course");
        if (url == null) {
            return res;
        }

        // This template takes two placeholders, filled in order by course_id then chapter_id.
        url = String.format(url, course_id, chapter_id);
        HttpClient client = HttpClient.getInstance();
        return client.putJson(url, null, null, callBacker);
    }

    /**
     * 获取课程章节HTML
     *
     * @param course_id  课程ID
     * @param chapter_id 课程章节ID
     * @return 课程章节HTML路径
     */
    public static String getCourseChapterHtml(String course_id, String chapter_id) {

        String html = ApiUrls.buildMobileUrl("course_chapter_html");
        if (html == null) {
            // An empty string when unconfigured, the same contract as the other HTML helpers.
            return "";
        } else {
            html = String.format(html, course_id, chapter_id);
        }
        return html;
    }

    /**
     * 获取我学习的课程列表
     *
     * @param refresh   是否需要强制刷新
     * @param page      页码
     * @param rows      行数
     * @param callback  回调
     * @return 唯一任务ID
     */
    @SuppressWarnings("unchecked")
    public static <T> long getMyLearningCourses(boolean refresh, int page, int rows, JsonRequestCallback<T> callback) {

        Map<String, String> query = new HashMap<>();
        query.put("page", String.valueOf(page));
        query.put("rows", String.valueOf(rows));

        HttpClient client = HttpClient.getInstance();
        return client.getApiRefresh(refresh, "my_learning_courses", query, null, callback);
    }
}
