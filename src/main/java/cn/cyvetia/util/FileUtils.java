package cn.cyvetia.util;

import android.webkit.MimeTypeMap;

import java.util.Locale;

/**
 * Classifies chat files by their extension.
 */
public class FileUtils {

    /**
     * The MIME type for an extension such as ".png" (the leading dot is optional), or null when
     * the extension is empty or unknown.
     */
    public static String getFileType(String extension) {
        if (extension == null) {
            return null;
        }
        String ext = extension.startsWith(".") ? extension.substring(1) : extension;
        return ext.isEmpty() ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.US));
    }

    public static boolean isImageType(String fileType) {
        return fileType != null && fileType.startsWith("image/");
    }
}
