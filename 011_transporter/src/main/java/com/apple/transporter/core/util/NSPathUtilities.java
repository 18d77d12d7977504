package com.apple.transporter.core.util;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Path-string helpers in the NeXT style. Both '/' and the platform separator split components;
 * components are joined with the platform separator.
 */
public final class NSPathUtilities {

    private NSPathUtilities() {
    }

    /**
     * On systems whose separator is '/' both tests are the same, so only '/' splits there; on
     * Windows '\\' splits too.
     */
    private static boolean isSeparator(char c) {
        return c == '/' || c == File.separatorChar;
    }

    /**
     * -1 when no separator exists, so callers can add one and take the whole string.
     */
    private static int lastSeparatorIndex(String path) {
        for (int i = path.length() - 1; i >= 0; i--) {
            if (isSeparator(path.charAt(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Trailing separators are dropped, except a lone root separator.
     */
    private static String stripTrailingSeparators(String path) {
        int end = path.length();
        // end stops at 1, so "/" and "//" keep one root separator and never become empty.
        while (end > 1 && isSeparator(path.charAt(end - 1))) {
            end--;
        }
        return path.substring(0, end);
    }

    /**
     * "/a/b/" gives "b", "/" gives "/", "" gives "".
     */
    public static String lastPathComponent(String path) {
        String p = stripTrailingSeparators(path);
        // A root path has no component after its separator, so the root itself is returned.
        if (p.length() == 1 && isSeparator(p.charAt(0))) {
            return p;
        }
        return p.substring(lastSeparatorIndex(p) + 1);
    }

    /**
     * "dir/a.b.txt" gives "txt"; no extension gives "".
     */
    public static String pathExtension(String path) {
        String last = lastPathComponent(path);
        int dot = last.lastIndexOf('.');
        // dot > 0 gives ".profile" no extension, and "a." gives an empty one.
        return dot > 0 ? last.substring(dot + 1) : "";
    }

    /**
     * "dir/a.txt" gives "dir/a"; a path without an extension is returned without trailing
     * separators.
     */
    public static String stringByDeletingPathExtension(String path) {
        String p = stripTrailingSeparators(path);
        String ext = pathExtension(p);
        // The extra 1 removes the dot too; "a." has an empty extension and comes back unchanged.
        return ext.isEmpty() ? p : p.substring(0, p.length() - ext.length() - 1);
    }

    /**
     * "/a/b" gives "/a", "/a" gives "/", "a" gives "".
     */
    public static String stringByDeletingLastPathComponent(String path) {
        String p = stripTrailingSeparators(path);
        int index = lastSeparatorIndex(p);
        if (index < 0) {
            return "";
        }
        // The only separator is the leading root, so the parent is that root.
        if (index == 0) {
            return p.substring(0, 1);
        }
        // Stripping again collapses doubled separators before the cut, so "/a//b" gives "/a".
        return stripTrailingSeparators(p.substring(0, index));
    }

    /**
     * Joins with exactly one separator between path and component; an empty side gives the other.
     */
    public static String stringByAppendingPathComponent(String path, String component) {
        if (path == null || path.isEmpty()) {
            return component;
        }
        if (component == null || component.isEmpty()) {
            return path;
        }
        // Leading separators of the component are skipped so the join never doubles one.
        int start = 0;
        while (start < component.length() && isSeparator(component.charAt(start))) {
            start++;
        }
        // A path that already ends in a separator, such as a root, gets no second one.
        String head = isSeparator(path.charAt(path.length() - 1)) ? path : path + File.separator;
        return head + component.substring(start);
    }

    /**
     * Removes empty and "." components and resolves ".." against the component before it;
     * ".." at the start of a relative path is kept. "/a//b/./c/../d/" gives "/a/b/d".
     */
    public static String stringByNormalizingPath(String path) {
        if (path == null || path.isEmpty()) {
            return path;
        }
        // Taken before splitting, because the split turns the leading separator into an empty
        // component that is skipped.
        boolean absolute = isSeparator(path.charAt(0));
        Deque<String> components = new ArrayDeque<>();
        // The class holds '/' alone, or '/' and an escaped backslash where backslash is the
        // separator.
        for (String component : path.split("[/" + (File.separatorChar == '\\' ? "\\\\" : "") + "]")) {
            if (component.isEmpty() || component.equals(".")) {
                continue;
            }
            if (component.equals("..")) {
                // A ".." already kept at the front of a relative path cannot be cancelled, so
                // "../../a" stays as it is.
                if (!components.isEmpty() && !components.peekLast().equals("..")) {
                    components.removeLast();
                } else if (!absolute) {
                    components.addLast(component);
                }
            } else {
                components.addLast(component);
            }
        }
        // With every component gone, a relative path gives "" and an absolute one the lone
        // separator.
        String joined = String.join(File.separator, components);
        return absolute ? File.separator + joined : joined;
    }
}
