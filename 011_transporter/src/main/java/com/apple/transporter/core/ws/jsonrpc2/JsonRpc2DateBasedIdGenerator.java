/*
 * Produces ids made of a yyyyMMddHHmmss local timestamp, a dash, and a random number zero-padded
 * to three digits, 000 to 999.
 */
package com.apple.transporter.core.ws.jsonrpc2;

import java.text.SimpleDateFormat;
import java.util.Date;

public class JsonRpc2DateBasedIdGenerator implements JsonRpc2IdGenerator {
	private static final SimpleDateFormat ID_DATE_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss");

	@Override
	public Object generateId() {
		String datePortion = ID_DATE_FORMAT.format(new Date());
		return String.format("%s-%03d", datePortion, (int) (Math.random() * 1000.0));
	}

}
