// Stand-in for the maker's WebObjects foundation classes (com.webobjects.foundation), which cannot
// be had: only the members the transporter calls.
package com.webobjects.foundation;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

/**
 * Reads property lists into NSDictionary / NSArray trees whose leaves are Java values (String,
 * Number, Boolean, Date, byte[]).
 */
public final class NSPropertyListSerialization {

    private NSPropertyListSerialization() {
    }

    /**
     * Reads the binary (or XML) property list at the URL.
     */
    public static Object propertyListWithBinaryPropertyListURL(URL url) {
        try (InputStream in = url.openStream()) {
            return convert(PropertyListParser.parse(in));
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot read the property list at " + url + ": " + e.getMessage(), e);
        }
    }

    private static Object convert(NSObject object) {
        if (object instanceof com.dd.plist.NSDictionary dictionary) {
            Map<String, Object> map = new LinkedHashMap<>();
            dictionary.getHashMap().forEach((key, value) -> map.put(key, convert(value)));
            return new NSDictionary<>(map);
        }
        if (object instanceof com.dd.plist.NSArray array) {
            List<Object> list = new ArrayList<>();
            for (NSObject element : array.getArray()) {
                list.add(convert(element));
            }
            return new NSArray<>(list);
        }
        return object == null ? null : object.toJavaObject();
    }
}
