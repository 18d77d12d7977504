/*
 * Logs structured messages by wrapping a payload and a message type in a JSON object and passing
 * the text, with a "JSON:" prefix, to the matching Logger level. Each public method is a thin
 * pass-through that differs only in which level it uses.
 */
package com.apple.transporter.util;

import com.apple.transporter.core.log.Logger;
import com.apple.transporter.log.LogMessageType;

import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;

public class JSONMessageLogger {
	private JSONMessageLogger(){}
	
	/**
	 * Builds {"messageType": type, "msg": payload} and returns it as "JSON:" followed by the JSON
	 * text. Because the keys sit in a HashMap, their order in the output is not fixed.
	 */
	private static String sendMessage(LogMessageType messageType, Map<String,Object> payload){
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("messageType", messageType.type);
		map.put("msg", payload);
		JSONObject j = new JSONObject(map);
		String jsonString = j.toJSONString();
		jsonString = new StringBuilder().append("JSON:").append(jsonString).toString();
		return jsonString;
	}
	
	public static void debug(LogMessageType messageType, Map<String,Object> payload){
		Logger.debug(sendMessage(messageType, payload));
	}
	
	public static void info(LogMessageType messageType, Map<String,Object> payload){
		Logger.info(sendMessage(messageType, payload));
	}

	public static void warn(LogMessageType messageType, Map<String,Object> payload){
		Logger.warn(sendMessage(messageType, payload));
	}
	
	public static void error(LogMessageType messageType, Map<String,Object> payload){
		Logger.error(sendMessage(messageType, payload));
	}
	
	public static void essential(LogMessageType messageType, Map<String,Object> payload){
		Logger.essential(sendMessage(messageType, payload));
	}
	
	public static void extreme(LogMessageType messageType, Map<String,Object> payload){
		Logger.extreme(sendMessage(messageType, payload));
	}
	
	public static void fatal(LogMessageType messageType, Map<String,Object> payload){
		Logger.fatal(sendMessage(messageType, payload));
	}
}
