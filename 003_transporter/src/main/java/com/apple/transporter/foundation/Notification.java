/*
 * Holds a notification's name, sender object and optional context, each set once in the
 * constructor. It also holds a user-info map that starts empty and is handed out directly, so
 * callers can add entries to it.
 */
package com.apple.transporter.foundation;

import java.util.HashMap;
import java.util.Map;

public class Notification {

    private String _name;
    private Object _object;
    private Object _context;
    private Map<String, Object> _userInfo;

    public Notification(String name, Object object) {
        this(name, object, null);
    }

    public Notification(String name, Object object, Object context) {
        _name = name;
        _object = object;
        _context = context;
        // Each instance gets its own map, so entries added through getUserInfo never leak into
        // other notifications.
        _userInfo = new HashMap<String, Object>();
    }

    public String getName() {
        return _name;
    }

    public Object getObject() {
        return _object;
    }

    public Object getContext() {
        return _context;
    }

    public Map<String, Object> getUserInfo() {
        return _userInfo;
    }

}
