package com.apple.transporter.util;

import com.apple.transporter.core.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Useful utility methods for dealing with XML.
 *
 */
public class XMLUtil {
    
    /**
     * Converts the given character to an XML escape string.
     * @return A string to print for the given character.
     */
    public static String convertCharacterToXML(char ch) {

        if (ch == '<') {
            return "&lt;";
        } else if (ch == '>') {
            return "&gt;";
        } else if (ch == '&') {
            return "&amp;";
        } else if (ch == '\'') {
            return "&apos;";
        } else if (ch >= 128) {
            int conversion = ch;
            return "&#" + conversion + ';';
        } else if (ch == '"') {
            return "&quot;";
        } else {
            return String.valueOf(ch);
        }
    }

    /**
     * Converts the given string to an XML escape string.
     * @param s The string to be escaped.
     * @return An escaped version of the given string.
     */

    public static String convertStringToXML(final String s) {

        final StringBuilder sb = new StringBuilder();
        
        // An empty string gives an empty result; a null string throws NullPointerException here.
        final int len = s.length();
        for (int i = 0; i < len; i++) {
            
            final char ch = s.charAt(i);
            if (Character.isHighSurrogate(ch) && i + 1 < len && Character.isLowSurrogate(s.charAt(i + 1))) {
                sb.append("&#").append(Character.toCodePoint(ch, s.charAt(++i))).append(';');
                continue;
            }
            final String str = convertCharacterToXML(ch);
            sb.append(str);
        }
        
        return sb.toString();
    }

    /**
     * Generates a human-readable XML document representation of the
     * given map which is printed to the given <code>PrintStream</code>.
     * @param m The map to generate an XML document representation of.
     * @param s The stream which receives the XML document.
     */
    public static void generateXML(final Map<String, ? extends Object> m, final PrintStream s) {
        generateXML(m, s, "");
    }

    /**
     * Generate the XML for a Map, Array, or a printable element
     * that would be a value in the dict.
     * @param e The element to generate an XML representation of.
     * @param s The stream which receives the XML document.
     * @param prefix The prefix (usually tabs) to prepend to each line.
     */
    public static void generateXMLElement(final Object e, final PrintStream s, final String prefix) {
        // Maps and lists recurse with the same prefix, since the map and list writers add their
        // own tab for children.
        if(e instanceof Map<?,?>) {
            generateXML((Map<String, Object>) e, s, prefix);
        } else if(e instanceof List<?>) {
            generateXML((List<Object>) e, s, prefix);
        } else {
            // Every other value, including numbers and booleans, is written as an escaped
            // <string>; a null element throws NullPointerException.
            final String output = convertStringToXML(e.toString());
            s.println(prefix + "<string>" + output + "</string>");
        }
    }
    
    /**
     * Generates a human-readable XML document representation of the
     * given map which is printed to the given <code>PrintStream</code>.
     * @param m The map to generate an XML document representation of.
     * @param s The stream which receives the XML document.
     * @param prefix The prefix (usually tabs) to prepend to each line.
     */
    public static void generateXML(final Map<String, ? extends Object> m, final PrintStream s, final String prefix) {
        s.println(prefix + "<dict>");
        
        // Keys are copied and sorted so output order is stable whatever the map's iteration order;
        // keys must be mutually comparable Strings.
        final List<String> keys = new ArrayList<>(m.keySet());
        Collections.sort(keys);
            
        for (final Object key : keys) {
            // Values are fetched by the sorted key, so a map whose get disagrees with its keySet
            // could yield null here.
            final Object value = m.get(key);
            s.println(prefix + "\t<key>" + convertStringToXML(key.toString()) + "</key>");
            generateXMLElement(value, s, prefix + "\t");
        }
        
        s.println(prefix + "</dict>");
    }

    /**
     * Generates a human-readable XML document representation of the
     * given list which is printed to the given <code>PrintStream</code>.
     * @param list The array to generate an XML document representation of.
     * @param s The stream which receives the XML document.
     * @param prefix The prefix (usually tabs) to prepend to each line.
     */
    public static void generateXML(final List<? extends Object> list, final PrintStream s, final String prefix) {
        s.println(prefix + "<array>");
        
        for (final Object value : list) {
            generateXMLElement(value, s, prefix + "\t");
        }
        
        s.println(prefix + "</array>");
    }
    
    
    /**
     * Generates an XML formatted log and adds it to the given parent.
     * @param level The log level.
     * @param message The message to add to the log.
     * @param parentElement The parent element that the log element will
     * be a child of.
     */
    public static XMLTag generateLogTagAndAddToParent(Logger.Level level, String message, XMLTag parentElement) {
        if( parentElement == null ) throw new IllegalArgumentException("The parent argument cannot be null.");
        // Indent -1 is only a placeholder; addChildTag(XMLTag) below resets it to the parent's
        // level plus one.
        final XMLTag logElement = logTag(-1, level, message, 0, null);
        parentElement.addChildTag(logElement);
        return logElement;
    }
    
    /**
     * Generates an XML formatted log.
     * @param level The log level.
     * @param message The message to add to the log.
     */
    public static XMLTag generateLogTag(int indentLevel, Logger.Level level, String message) {
        return logTag(indentLevel, level, message, 0, null);
    }
    
    /**
     * Generates an XML formatted log tag.
     */
    public static XMLTag logTag(int indentLevel, Logger.Level level, String message, int errorCode, String errorString) {
        XMLTag tag = new XMLTag("log", indentLevel);
        // Level names are lower-cased for the attribute, e.g. WARN becomes "warn".
        if( level != null ) tag.addAttribute("level", level.toString().toLowerCase());
        if( message != null ) tag.addChildTag("message").setText(message);
        // An error code of 0 means no code, so no error_code element is written.
        if( errorCode != 0 ) tag.addChildTag("error_code").setText(String.valueOf(errorCode));
        if( errorString != null ) tag.addChildTag("exception").setText(errorString);
        return tag;
    }
    
    /**
     * A class for simple XML output.
     */
    public static class XMLTag {
        /**
         * Twenty tabs cap the nesting depth; marshall throws StringIndexOutOfBoundsException for
         * an indent level above 20, or above 19 when the tag holds a map or list, and for any
         * negative level.
         */
        private static final String TABS = "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t";
        
        private String name;
        private int indentLevel;
        private Map<String,String> attributes = new LinkedHashMap<String,String>();
        /**
         * Children mix XMLTag, already-escaped String, Map and List; marshall dispatches on the
         * runtime type.
         */
        private List children = new ArrayList();
        
        public XMLTag(String name) {
            this(name, 0);
        }
        public XMLTag(String name, int indentLevel) {
            this.name = name;
            this.indentLevel = indentLevel;
        }
        
        /**
         * Sets the indent level for this XML tag and propagates it to child tags.
         * @param indentLevel The indent level for the tag.
         * @return The current XMLTag instance.
         */
        public XMLTag setIndentLevel(int indentLevel) {
            this.indentLevel = indentLevel;
            for( Object child : children ) {
                // Only nested tags are re-indented; strings, maps and lists take their indent from
                // this tag at marshall time.
                if( child instanceof XMLTag ) ((XMLTag)child).setIndentLevel(indentLevel+1);
            }
            return this;
        }
        
        /**
         * Adds an attribute to the XML tag.
         * @param key The key for the attribute
         * @param value The value for the attribute
         * @return The current XMLTag instance.
         */
        public XMLTag addAttribute(String key, String value) {
            this.attributes.put(key, value);
            return this;
        }
        
        /**
         * Adds a child tag to this XML tag.
         * @param name The name of the child XML tag.
         * @return The newly created child tag.
         */
        public XMLTag addChildTag(String name) {
            // The child's indent is fixed from the parent's current level; a later setIndentLevel
            // on the parent realigns it.
            XMLTag child = new XMLTag(name, indentLevel+1);
            this.children.add(child);
            return child;
        }
        
        /**
         * Adds an existing child tag to this XML Tag.
         * @param tag The XMLTag instance to add.
         * @return The XMLTag instance that was added.
         */
        public XMLTag addChildTag(XMLTag tag) {
            this.children.add(tag);
            // Indenting the added tag keeps its subtree one level below this tag wherever it was
            // built.
            tag.setIndentLevel(indentLevel+1);
            return tag;
        }
        
        /**
         * Sets the value for this XML tag, escaping the string if necessary.
         * @param text The string value of the XML tag.
         */
        public void setText(String text) {
            // Text is escaped on entry, so marshall appends String children unchanged.
            this.children.add(XMLUtil.convertStringToXML(text));
        }
        
        /**
         * Adds CDATA content as a child of this XML tag.
         * @param text The data to place inside the CDATA tags.
         */
        public void setCDATA(String text) {
            // The text is not escaped; text holding "]]>" would end the CDATA section early.
            this.children.add("<![CDATA[" + text + "]]>");
        }
        
        /**
         * Adds a list as a child of this XMLTag.
         * @param list The list of elements to add to this XMLTag.
         */
        public void addList(List list) {
            this.children.add(list);
        }
        
        /**
         * Adds a map as a child of this XMLTag.
         * @param map The map of elements to add to this XMLTag.
         */
        public void addMap(Map map) {
            this.children.add(map);
        }
        
        /**
         * Prints out the contents of this XML tag with all its attributes and children.
         * @return The string representation of this XML tag.
         */
        public String marshall() {
            StringBuilder buf = new StringBuilder();
            String tab = TABS.substring(0, indentLevel);
            buf.append(tab).append("<").append(name);
            for( String key : attributes.keySet() ) {
                // Attribute values are written unescaped and in insertion order, because
                // attributes is a LinkedHashMap.
                buf.append(" ").append(key).append("=\"").append(attributes.get(key)).append("\"");
            }
            if( children.isEmpty() ) {
                // A tag with no children, including no text, is written self-closed, e.g. <log
                // level="info"/>.
                buf.append("/>\n");
            } else {
                buf.append(">\n");
                for( Object child : children ) {
                    if( child instanceof XMLTag ) {
                        buf.append(((XMLTag)child).marshall());
                    } else if( child instanceof String ) {
                        buf.append(tab).append("\t").append(child.toString()).append("\n");
                    } else if( child instanceof Map ) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        generateXML((Map)child, new PrintStream(baos), TABS.substring(0, indentLevel+1));
                        // The bytes are decoded with the platform default charset, the same one
                        // the PrintStream used to encode them.
                        buf.append(new String(baos.toByteArray()));
                    } else if( child instanceof java.util.List ) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        generateXML((java.util.List)child, new PrintStream(baos), TABS.substring(0, indentLevel+1));
                        buf.append(new String(baos.toByteArray()));
                    } else {
                        // Unsupported child types are logged and dropped, so marshall never fails
                        // on them.
                        Logger.warn("cannot process xml child object " + child + "; skipping");
                    }
                }
                buf.append(tab).append("</").append(name).append(">\n");
            }
           
            return buf.toString();
        }
    }
    
}
