package com.mivolia.base.util;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.Comparator;

/**
 * Methods for file operations
 */
public class FileUtils {

    /** Comparator for comparing the names of two Files */
    public static Comparator<File> fileNameComparator = new Comparator<File>() {
        @Override
        public int compare(File file1, File file2) {
            // Both names are lower-cased with the default locale before comparing, so "b.txt" and
            // "A.txt" order as A before b.
            return file1.getName().toLowerCase().compareTo(file2.getName().toLowerCase());
        }
    };

    /** FileFilter accepting only files that are not hidden */
    public static FileFilter visibleFileFilter = new FileFilter() {
        @Override
        public boolean accept(File file) {
            final String name = file.getName();
            // A leading dot is the hidden-file convention; directories are rejected even when
            // visible.
            return file.isFile() && !name.startsWith(".");
        }
    };

    /** FileFilter for excluding files (just directories that are not hidden) */
    public static FileFilter visibleDirFilter = new FileFilter() {
        @Override
        public boolean accept(File file) {
            final String name = file.getName();
            // Only directories pass; plain files are rejected whatever their name.
            return file.isDirectory() && !name.startsWith(".");
        }
    };

    /**
     * Returns the extension of a file.
     * 
     * @param filename
     *            The file's name whose extension is requested
     * @return Extension of the file including the dot, or
     *         an empty string if there is no extension. Can return
     *         null if a null String is used to call the method
     */
    public static String getExtension(String filename) {
        if (filename == null)
            return null;
        // Only the last dot counts, so "a.tar.gz" gives ".gz" and ".bashrc" gives the whole name.
        final int index = filename.lastIndexOf(".");
        return index >= 0 ? filename.substring(index) : "";
    }

    /**
     * Checks for a URL without protocol "http://" or "https://"
     * 
     * @param url
     *            URL to check
     * @return true, if it is a URL without 'http://' or 'https://'
     */
    public static boolean isNonHttpUrl(String url) {
        return (url != null && !url.startsWith("http://") && !url.startsWith("https://"));
    }

    /**
     * Gets the mime type of a file.
     * 
     * @param file
     *            File whose mime type is being returned
     * @return Mime type as a string
     */
    public static String getMimeType(File file) {
        return getMimeTypeFromPath(file.getAbsolutePath());
    }

    /**
     * Returns the mime type of the file at the given path, based on file extension.
     * If the path has no extension, returns "application/octet-stream".
     * 
     * @param path Path of the file.
     * @return The mime type.
     */
    public static String getMimeTypeFromPath(String path) {
        String extension = getExtension(getName(path));
        // A null path throws here, because getExtension returns null for it.
        if (extension.length() <= 0) {
            return "application/octet-stream";
        } else {
            // Drops the leading dot, since the map expects "png", not ".png". An unknown extension
            // returns null, not the octet-stream fallback.
            extension = extension.substring(1);
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            return mime.getMimeTypeFromExtension(extension);
        }
    }

    /**
     * Writes a string to a file
     * 
     * @param filePath
     *            Path to the file
     * @param str
     *            String to write to file
     * @return true if successful, otherwise false
     */
    public static boolean writeString(String filePath, String str) {
        final File file = new File(filePath);
        // getParentFile() is null for a bare file name such as "a.txt", so no folder is made for
        // such a path.
        if (file.getParentFile() != null && !file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        DataOutputStream output = null;
        boolean result;
        try {
            output = new DataOutputStream(new FileOutputStream(file));
            // Encodes with the platform default charset and replaces any existing content.
            output.write(str.getBytes());
            result = true;
        } catch (final IOException e) {
            result = false;
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (final IOException e) {
                    // no op
                }
            }
        }
        return result;
    }

    /**
     * Reads a file into a string
     * 
     * @param filePath
     *            Path to the file
     * @return the file's lines joined without line breaks, or null on error
     */
    public static String readFile(String filePath) {
        String response = null;
        if (!StringUtils.isEmpty(filePath)) {
            final StringBuilder builder = new StringBuilder();
            final File file = new File(filePath);
            BufferedReader in = null;
            try {
                in = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
                String str;
                while ((str = in.readLine()) != null) {
                    // readLine strips line terminators, so "a\nb" reads back as "ab".
                    builder.append(str);
                }
            } catch (final Exception e) {
                // Any failure, including a missing file, returns null, not a partial string.
                return response;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (final IOException e) {
                        // no op
                    }
                }
            }
            response = builder.toString();
        }
        return response;
    }

    /**
     * Removes a single file from the file system
     * 
     * @param file
     *            File to be deleted
     * @return true if file no longer exists
     */
    public static boolean deleteSingleFile(File file) {
        // Directories are refused here; deleteDirectory removes them.
        if (file.isDirectory()) {
            return false;
        }
        return file.delete();
    }

    /**
     * Remove the file at the given file path
     * 
     * @param path Path to the file to delete
     * @return true if file successfully removed
     */
    public static boolean deleteFile(String path) {
        if (path == null || path.length() == 0) {
            return false;
        }
        return deleteSingleFile(new File(path));
    }

    /**
     * Removes a directory recursively
     * 
     * @param folder Directory to be deleted
     * @return true if the directory no longer exists
     */
    public static boolean deleteDirectory(File folder) {
        boolean result = false;
        // Only a path that exists and is not a file reaches the recursive walk, otherwise false.
        if (folder != null && folder.exists() && !folder.isFile()) {
            // listFiles returns null when the directory cannot be read, and false is then
            // returned.
            final File[] children = folder.listFiles();
            if (children == null) {
                return false;
            }
            for (final File child : children) {
                if (child.isFile()) {
                    // A failed child delete is ignored, and the final folder.delete() then fails
                    // because the folder is not empty.
                    child.delete();
                } else if (child.isDirectory()) {
                    deleteDirectory(child);
                }
            }
            result = folder.delete();
        }
        return result;
    }

    /**
     * Removes a directory recursively
     * 
     * @param folder Directory Path of directory to be deleted
     * @return true if file/directory no longer exists
     */
    public static boolean deleteDirectoryPath(String folder) {
        if (folder == null || folder.length() == 0) {
            return false;
        }
        return deleteDirectory(new File(folder));
    }

    /**
     * Retrieve the name of the file/directory from the end of a file path
     * 
     * Example: /sdcard/DownloadCache returns DownloadCache
     * 
     * @param path File path to extract name from
     * @return name extracted from the file path
     */
    public static String getName(String path) {
        return path != null ? new File(path).getName() : null;
    }

    /**
     * Gets the file size in bytes of the given path.
     * 
     * @param file_path
     *            Path to get the file size
     * @return The file size in bytes
     */
    public static int getFileSize(String file_path) {
        // -1 means a null path, a missing file or an open failure.
        int file_size = -1;
        if (file_path != null) {
            final File file = new File(file_path);
            if (file.exists()) {
                try {
                    final FileInputStream in = new FileInputStream(file);
                    // available() is an estimate held in an int, so files of 2 GB or more cannot
                    // be reported exactly.
                    try {
                        file_size = in.available();
                    } finally {
                        in.close();
                    }
                } catch (final Exception e) {
                    // no op
                }
            }
        }
        return file_size;
    }

    /**
     * Checks to see if the file path exists.
     * 
     * @param file_path
     *            Path to check
     * @return True if the file exists, otherwise false.
     */
    public static boolean fileExists(final String file_path) {
        return TextUtils.isEmpty(file_path) ? false : new File(file_path).exists();
    }

    /**
     * Formats a file size into a human readable form.
     * 
     * @param size
     *            File size
     * @return A formatted string with a descriptive size
     */
    public static String formatFileSize(long size) {
        final DecimalFormat formatter = new DecimalFormat("0.00");
        // Units step by 1024, e.g. 1536 gives "1.50K" and 500 gives "500.00B".
        if (size < 1024) {
            return formatter.format((double) size) + "B";
        } else if (size < 1024 * 1024) {
            return formatter.format((double) size / 1024) + "K";
        } else if (size < 1024 * 1024 * 1024) {
            return formatter.format((double) size / (1024 * 1024)) + "M";
        } else {
            // Byte counts of 1024 G and more stay in G, e.g. "2048.00G".
            return formatter.format((double) size / (1024 * 1024 * 1024)) + "G";
        }
    }
}
