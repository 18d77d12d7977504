package com.apple.transporter.core.log;

import com.apple.transporter.core.collections.ImmutableMapBuilder;

import java.util.Map;

import org.json.simple.JSONObject;

/** A helper class to create JSON payload objects before sending log message */
public class JSONMessageLogger {
    
    
    // Private default constructor to prevent instantiation
    private JSONMessageLogger() {}
    
    /**
     * Builds the JSON log message from the message type and its payload
     * @param aMessageType the type of the message
     * @param aMsgMap the message payload
     * @return the JSON text, prefixed with "JSON:"
     */
    private static String sendMessage(LogMessageType aMessageType, Map<String, Object> aMsgMap) {
        // The payload has the form {"messageType": <type>, "msg": <payload map>}.
        JSONObject json = new ImmutableMapBuilder<String, Object>()
                .put("messageType", aMessageType.type)
                .put("msg", aMsgMap)
                .map(JSONObject::new);
        String j  = json.toJSONString();
        // The "JSON:" prefix sets these lines apart from plain-text log messages.
        return "JSON:" + j;
    }
    
    /**
     * Each level method below builds the same prefixed JSON text and differs only in the Logger
     * level it uses.
     */
    public static void debug(LogMessageType aMessageType, Map<String, Object> aMsgMap) {
        Logger.debug(sendMessage(aMessageType, aMsgMap));
    }
    
    public static void info(LogMessageType aMessageType, Map<String, Object> aMsgMap) {
        Logger.info(sendMessage(aMessageType, aMsgMap));
    }

    public static void warn(LogMessageType aMessageType, Map<String, Object> aMsgMap) {
        Logger.warn(sendMessage(aMessageType, aMsgMap));
    }
    
    public static void error(LogMessageType aMessageType, Map<String, Object> aMsgMap) {
        Logger.error(sendMessage(aMessageType, aMsgMap));
    }

    public static void essential(LogMessageType aMessageType, Map<String, Object> aMsgMap) {
        Logger.essential(sendMessage(aMessageType, aMsgMap));
    }

    public static void extreme(LogMessageType aMessageType, Map<String, Object> aMsgMap) {
        Logger.extreme(sendMessage(aMessageType, aMsgMap));
    }
    
    public static void fatal(LogMessageType aMessageType, Map<String, Object> aMsgMap) {
        Logger.fatal(sendMessage(aMessageType, aMsgMap));
    }
}
