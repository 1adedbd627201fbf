/*
 * Resolves server base URLs and builds endpoint URLs from a lazily loaded map of API names to
 * entities. System properties override the base URLs, and the entity for an API name supplies the
 * suffix appended to the base. Until setApiInfos installs the map, lookups return null, and each
 * lookup made while the map is null posts another LoadApiInfoTask, so early callers get null URLs.
 */
package cn.cyvetia.config;

import cn.cyvetia.entities.ApiInfoEntity;
import cn.cyvetia.task.LoadApiInfoTask;
import cn.cyvetia.task.TaskManager;

import java.util.Map;

public class ApiUrls {
    private static String apiUrl = "https://api.app.example";
    private static String mobileUrl = "https://m.app.example";
    private static String chatUrl = "wss://chat.app.example:7070";

    private static String apiUrlAlt = "https://api.app.example";
    private static String mobileUrlAlt = "https://m.app.example";
    private static String chatUrlAlt = "wss://chat.app.example:7070";

    /**
     * Volatile so that a map installed by setApiInfos on one thread is seen by lookups on other
     * threads; null means the map has not been loaded yet.
     */
    private static volatile Map<String,ApiInfoEntity> apiInfos = null;

    public static String baseUrlFor(String module,int index)
    {
        // index 0 selects the second set of base URLs
        if(index == 0)
        {
            // Module "common", "m" or "chat" picks the API, mobile or chat base; when none of them
            // matches, the result is an empty string.
            return module == "common" ? apiUrlAlt : module == "m" ? mobileUrlAlt : module == "chat" ? chatUrlAlt : "";
        }
        else
        {
            return module == "common" ? apiUrl : module == "m" ? mobileUrl : module == "chat" ? chatUrl : "";
        }
    }

    /**
     * The system properties ph.api.url, ph.mobile.url and ph.chat.url, when set, replace these addresses (they point
     * at the stand-ins).
     */
    public static String commonBaseUrl()
    {
        return System.getProperty("ph.api.url", baseUrlFor("common",0));
    }

    public static String mobileBaseUrl()
    {
        return System.getProperty("ph.mobile.url", baseUrlFor("m",0));
    }

    public static String chatBaseUrl(){

        return System.getProperty("ph.chat.url", baseUrlFor("chat",0));
    }

    public static String buildApiUrl(String apiName){
        ApiInfoEntity entity = findApiInfo(apiName);
        // Yields null when the map is not loaded or has no entry for apiName; otherwise it is the
        // base followed by getP(), so base B and getP() "/x" give B + "/x".
        return entity != null ? (commonBaseUrl() + entity.getP()) : null;
    }

    public static String buildMobileUrl(String apiName){
        ApiInfoEntity entity = findApiInfo(apiName);
        return entity != null ? (mobileBaseUrl() + entity.getP()) : null;
    }

    public static ApiInfoEntity findApiInfo(String apiName)
    {
        if(apiInfos == null)
        {
            TaskManager.getInstance().getHandler().post(new LoadApiInfoTask());
            return null;
        }
        else
        {
            return apiInfos.get(apiName);
        }
    }

    public static boolean hasApiInfos() {
        return apiInfos != null;
    }

    public static void setApiInfos(Map<String, ApiInfoEntity> apiInfos) {
        ApiUrls.apiInfos = apiInfos;
    }
}
