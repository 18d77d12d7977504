/*
 * Extracts tag values from message text into a string map, using one regex per element kind,
 * chosen at construction by the mode string "dds" or "rpc", compared case-insensitively. Each
 * Elements subclass compiles its pattern once; parse runs every pattern over the input, and each
 * match stores its captured groups into the shared parseResult map, which parse copies and then
 * clears. Any other mode registers no patterns, so parse returns an empty map.
 */
package com.talveno.interactivetransfer.engine.remote;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SimpleElementParser {
	public static String DDS = "dds";
	public static String RPC = "rpc";

	abstract private class Elements {
		private Pattern pattern;

		protected Elements(String regex) {
			this.pattern = Pattern.compile(regex);
		}

		/**
		 * Calls perform once for each non-overlapping match, passing the captured groups in order;
		 * a later match for the same key overwrites the earlier one in the map.
		 */
		public void match(String s) {
			Matcher matcher = this.pattern.matcher(s);
			while (matcher.find()) {
				int n = matcher.groupCount();
				String[] args = new String[n];
				for (int i = 0; i < n; i++) {
					args[i] = matcher.group(i + 1);
				}
				this.perform(s, args);
			}
		}

		public abstract void perform(String cmd, String[] args);
	}

	/**
	 * Shared scratch map filled by the inner classes during parse and emptied at the end of each
	 * parse call.
	 */
	private HashMap<String, String> parseResult = new HashMap<String, String>();

	private class TypeElement extends Elements {
		public TypeElement() {
			super("<type>(\\d+)</type>");
		}

		@Override
		public void perform(String cmd, String[] args) {
			parseResult.put("type", args[0]);
		}
	}

	private class HeaderElement extends Elements {
		public HeaderElement() {
			// Greedy .* within a line means two header elements on one line capture everything
			// from the first opening tag to the last closing tag.
			super("<header>(.*)</header>");
		}

		@Override
		public void perform(String cmd, String[] args) {
			parseResult.put("header", args[0]);
		}
	}

	private class StatsElement extends Elements {
		public StatsElement() {
			super("<stats>(.*)</stats>");
		}

		@Override
		public void perform(String cmd, String[] args) {
			parseResult.put("stats", args[0]);
		}
	}

	private class OriginatorJIDElement extends Elements {
		public OriginatorJIDElement() {
			super("<originator_jid>(.*)</originator_jid>");
		}

		@Override
		public void perform(String cmd, String[] args) {
			parseResult.put("originator_jid", args[0]);
		}
	}

	private class RunReleasedElement extends Elements {
		public RunReleasedElement() {
			super("<run_released>(.*)</run_released>");
		}

		@Override
		public void perform(String cmd, String[] args) {
			parseResult.put("run_released", args[0]);
		}
	}

	private class MethodNameElement extends Elements {
		public MethodNameElement() {
			super("<methodName>(\\w*)</methodName>");
		}

		@Override
		public void perform(String cmd, String[] args) {
			parseResult.put("methodName", args[0]);
		}
	}

	private class NameValueElement extends Elements {
		public NameValueElement() {
			// Maps each adjacent name/value pair to an entry, e.g.
			// <name>port</name><value>22</value> gives port=22; the value class admits any
			// character except '<', so a value holding nested tags such as <int> does not match.
			super("<name>(\\w*)</name><value>([\\w[^<]]*)</value>");
		}

		@Override
		public void perform(String cmd, String[] args) {
			parseResult.put(args[0], args[1]);
		}
	}

	private Object[] tokens;

	/**
	 * Synchronized because all patterns write into the one parseResult map. A Throwable during
	 * matching leaves the result null; the finally block clears the scratch map either way, so the
	 * next call starts empty.
	 */
	public synchronized HashMap<String, String> parse(String s) {
		HashMap<String, String> resultSet = null;
		try {
			for (Object c : tokens) {
				Elements e = (Elements) c;
				e.match(s);
			}
			resultSet = new HashMap<String, String>(parseResult);
		} catch (Throwable e) {
		} finally {
			parseResult.clear();
		}

		return resultSet;
	}

	/**
	 * Each element is registered in its own try block, so a constructor that throws is skipped
	 * without stopping the others.
	 */
	public SimpleElementParser(String s) {
		ArrayList<Elements> list = new ArrayList<Elements>();

		if (DDS.equalsIgnoreCase(s)) {

			try {
				list.add(new TypeElement());
			} catch (Exception e) {
			}

			try {
				list.add(new HeaderElement());
			} catch (Exception e) {
			}

			try {
				list.add(new StatsElement());
			} catch (Exception e) {
			}
		} else if (RPC.equalsIgnoreCase(s)) {

			try {
				list.add(new OriginatorJIDElement());
			} catch (Exception e) {
			}

			try {
				list.add(new RunReleasedElement());
			} catch (Exception e) {
			}

			try {
				list.add(new MethodNameElement());
			} catch (Exception e) {
			}

			try {
				list.add(new NameValueElement());
			} catch (Exception e) {
			}
		}

		// The token array is fixed after construction, and parse applies its patterns in the order
		// they were added.
		this.tokens = list.toArray();
	}
}
