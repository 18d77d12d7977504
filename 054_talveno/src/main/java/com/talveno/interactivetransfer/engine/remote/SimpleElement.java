/*
 * Builds small element trees and renders them as tagged text, with static helpers that assemble
 * member, name, value, struct and int nodes. An element holds either text content or child
 * elements, not both: addElement refuses children once content is set. asString walks the tree
 * recursively to produce the markup. formatPayload is separate and turns a string map into a
 * key=value line.
 */
package com.talveno.interactivetransfer.engine.remote;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Vector;

public class SimpleElement {
	private String tag;
	private String content;
	private Vector<SimpleElement> otherElments;

	/**
	 * Returns null for a null or empty array; otherwise wraps the leaves as
	 * <value><struct>…</struct></value>. Null leaves are refused by addElement, so an array of
	 * only nulls also gives null.
	 */
	public static SimpleElement addMember(SimpleElement[] leaves) {
		SimpleElement value = null;
		if ((leaves == null) || (leaves.length < 1)) return value;

		// the leaves are wrapped in a struct, which is wrapped in a value
		SimpleElement struct = new SimpleElement("struct");
		for (SimpleElement leaf : leaves) {
			struct.addElement(leaf);
		}
		if (struct.getElementCount() > 0) {
			value = new SimpleElement("value");
			value.addElement(struct);
		}
		return value;
	}

	/**
	 * Yields <member><name>name</name>value</member>, or null when either argument is null.
	 */
	public static SimpleElement addMember(String name, SimpleElement value) {
		SimpleElement member = null;
		if ((name == null) || (value == null)) return member;
		member = new SimpleElement("member");
		member.addElement(new SimpleElement("name", name));
		member.addElement(value);
		return member;
	}

	/**
	 * Wraps the string in its own value tag, so ("port", "22") renders
	 * <member><name>port</name><value>22</value></member>; a null name or value gives null.
	 */
	public static SimpleElement addMember(String name, String value) {
		SimpleElement member = null;
		if ((name == null) || (value == null)) return member;
		member = new SimpleElement("member");
		member.addElement(new SimpleElement("name", name));
		member.addElement(new SimpleElement("value", value));
		return member;
	}

	/**
	 * An int cannot be null, so only a null name returns null; the value 5 renders as
	 * <value><int>5</int></value>.
	 */
	public static SimpleElement addMember(String name, int value) {
		SimpleElement member = null;
		if (name == null) return member;
		member = new SimpleElement("member");
		member.addElement(new SimpleElement("name", name));
		SimpleElement val = new SimpleElement("value");
		member.addElement(val);
		val.addElement(new SimpleElement("int", Integer.toString(value)));
		return member;
	}

	/**
	 * Joins non-null entries as key=value, quoting values when quotable, in HashMap iteration
	 * order. Returns null when nothing is written, as for an empty map or all-null values; a null
	 * map throws NullPointerException at isEmpty.
	 */
	public static String formatPayload(HashMap<String, String> payload, boolean quotable) {
		StringWriter out = new StringWriter();

		if (!payload.isEmpty()) {
			String delimiter = "";
			for (String key : payload.keySet()) {
				String value = payload.get(key);
				if (value != null) {
					if (quotable) {
						out.write(delimiter + key + "=\"" + value + "\"");
					} else {
						out.write(delimiter + key + "=" + value);
					}
					// subsequent entries are space delimited
					if (payload.size() > 1) {
						// With two or more entries, e.g. {a=1, b=2}, every entry after the first
						// written one gets a leading space, giving a=1 b=2.
						delimiter = " ";
					}
				}
			}
		}
		String result = out.toString();
		if (result.length() == 0) {
			result = null;
		}
		return result;
	}

	public SimpleElement(String name, String value) {
		// tag names must be 1 to 30 word characters, otherwise a default tag is used
		if ((name != null) && (name.matches("\\w{1,30}")))
			this.tag = name;
		else
			this.tag = "ddsSimpleElement";
		// Null content marks this element as a container that accepts children.
		this.content = value;
		this.otherElments = new Vector<SimpleElement>();
	}

	public SimpleElement(String name) {
		this(name, null);
	}

	public String getElementName() {
		return this.tag;
	}

	public String getElementContent() {
		return this.content;
	}

	public int getElementCount() {
		return this.otherElments.size();
	}

	/**
	 * Rejects null, the element itself, and any child when this element has text content;
	 * otherwise returns the Vector add result.
	 */
	public boolean addElement(SimpleElement e) {
		if ((e == null) || (this == e)) return false;
		if (this.content != null) {
			return false;
		} else {
			return this.otherElments.add(e);
		}
	}

	/**
	 * Writes the opening tag, then the content or each child's asString in insertion order, then
	 * the closing tag; an empty container renders <tag></tag>.
	 */
	public String asString() {
		StringWriter out = new StringWriter();

		out.write("<" + tag + ">");
		if (this.content != null) {
			out.write(this.content);
		} else {
			Object[] tokens = this.otherElments.toArray();
			for (Object c : tokens) {
				SimpleElement token = (SimpleElement) c;
				out.write(token.asString());
			}
		}
		out.write("</" + this.tag + ">");
		return out.toString();
	}
}
