/*
 * Parses a semicolon-separated payment result string of name={value} fields. resultStatus and memo
 * are kept as strings, and a result field's &-joined URL-encoded pairs go into a map. The input is
 * also kept verbatim for toString.
 */
package cn.cyvetia.api;

import android.text.TextUtils;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class PayResult {
    private String rawResult;

    private String resultStatus;
    private Map<String, String> resultMap;
    private String memo;

    public PayResult(String packetData) {
        this.rawResult = packetData;
        this.resultStatus = null;
        this.resultMap = new HashMap<String, String>();
        this.memo = null;

        // Null or empty input leaves the status and memo null and the map empty.
        if (TextUtils.isEmpty(rawResult))
            return;

        // Each field is checked against every prefix separately, so a single field can feed more
        // than one parser.
        String[] fields = packetData.split(";");
        for (String field : fields) {
            if (field.startsWith("resultStatus")) {
                resultStatus = parseField(field, "resultStatus");
            }
            if (field.startsWith("result")) {
                parseResultMap(field);
            }
            if (field.startsWith("memo")) {
                memo = parseField(field, "memo");
            }
        }
    }

    /**
     * Takes the text after "name={" up to the last "}", so "memo={done}" gives "done". A field
     * with no "}" makes substring throw out of the constructor.
     */
    private String parseField(String fullText, String fieldName) {
        String key = fieldName + "={";
        int keyIndex = fullText.indexOf(key);
        int start = keyIndex + key.length();
        int end = fullText.lastIndexOf("}");
        return fullText.substring(start, end);
    }

    private void parseResultMap(String fullText) {
        String key = "result={";
        int keyIndex = fullText.indexOf(key);
        int start = keyIndex + key.length();
        int end = fullText.lastIndexOf("}");
        // The text between the braces is split on "&"; for example "a=1&b=%20x" puts a→"1" and b→"
        // x".
        String[] pairs = fullText.substring(start, end).split("&");
        for (String pair : pairs) {
            String key1, value1;
            if ("".equals(pair)) continue;
            // A pair without "=" gives index -1, so substring throws and the catch skips that
            // pair. A repeated key keeps its last value.
            int equIndex1 = pair.indexOf("=");
            try {
                key1 = URLDecoder.decode(pair.substring(0, equIndex1), "UTF-8");
                value1 = URLDecoder.decode(pair.substring(equIndex1 + 1), "UTF-8");
                resultMap.put(key1, value1);
            } catch (Exception exc) {
            }
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public Map<String,String> getResultMap() {
        // The internal map itself is returned, not a copy.
        return resultMap;
    }

    @Override
    public String toString() {
        return rawResult;
    }
}
