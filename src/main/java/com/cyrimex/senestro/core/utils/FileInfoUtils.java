/*
 * Wraps one absolute path string and builds a fresh File on each call, so answers reflect the file
 * system at call time rather than at construction. Name, size, date and content come straight from
 * File or StaticFileUtils. The type is guessed either from the whole path through the platform
 * file name map or from the extension through StaticMiscUtils. The nested comparator puts
 * directories first, then orders by name ignoring case.
 */
package com.cyrimex.senestro.core.utils;

import com.cyrimex.senestro.core.utils.statics.StaticFileUtils;
import com.cyrimex.senestro.core.utils.statics.StaticMiscUtils;

import java.io.File;
import java.net.URLConnection;
import java.util.Comparator;

public class FileInfoUtils {

    private final String m_absolutePath;

    public FileInfoUtils(String absolutePath) {
        m_absolutePath = absolutePath;
    }

    public long dateModified() {
        return getFile().lastModified();
    }

    public String getContent() {
        return StaticFileUtils.getFileContent(getFilePath());
    }

    public String getExtension() {
        // Returns null for directories and missing paths, since validFile() is false for both.
        return validFile() ? StaticMiscUtils.getFileExtension(getFilePath()) : null;
    }

    public File getFile() {
        return new File(m_absolutePath);
    }

    public String getFilePath() {
        return getFile().getAbsolutePath();
    }

    public long getLength() {
        return getFile().length();
    }

    public String getMime() {
        return URLConnection.getFileNameMap().getContentTypeFor(m_absolutePath);
    }

    public String getMimeFromFileExtension() {
        // toLowerCase is called on getExtension(), so a path that is not an existing regular file
        // throws NullPointerException here.
        return StaticMiscUtils.getMimeFromFileExtension(getExtension().toLowerCase());
    }

    public String getName() {
        return getFile().getName();
    }

    public long getSize() {
        return getLength();
    }

    public boolean validDirectory() {
        return getFile().isDirectory();
    }

    public boolean validFile() {
        return getFile().isFile();
    }

    public static class FileInfoUtilsComparator implements Comparator<FileInfoUtils> {
        @Override
        public int compare(FileInfoUtils lhs, FileInfoUtils rhs) {
            // Example: directory "b" against file "a" gives -1, so "b" sorts first; files "Zed"
            // and "apple" fall through to the name comparison, putting "apple" first.
            if (lhs.validDirectory() && !rhs.validDirectory()) {
                return -1;
            } else if (!lhs.validDirectory() && rhs.validDirectory()) {
                return 1;
            } else {
                return (lhs.getName().compareToIgnoreCase(rhs.getName()));
            }
        }
    }
}
