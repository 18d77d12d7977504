/*
 * Produces XML text in two ways. generateXML writes nested maps and lists as dict, key, array and
 * string elements to a PrintStream, while XMLTag builds element trees that marshall to
 * tab-indented strings and embed maps and lists through generateXML. Both escape text through
 * convertStringToXML. Two process-wide flags hold state: whether callers should produce XML log
 * output, and whether non-ASCII characters are escaped by default, which is on unless changed.
 * writeXML passes finished text to the logger at essential level.
 */
package com.apple.transporter.core.util;

import com.apple.transporter.core.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class XMLUtil {

    /**
     * Off until setGenerateXML turns it on; being atomic, a change is visible to all threads.
     */
    private static final AtomicBoolean GENERATE_XML = new AtomicBoolean(false);
    private static final AtomicBoolean ESCAPE_NON_ASCII = new AtomicBoolean(true);

    /**
     * Escapes the XML special characters, and characters from 128 up if asked, as decimal
     * character references; for example 'é' (233) gives "&#233;".
     */
    public static String convertCharacterToXML(char character, boolean escapeNonASCII) {
        if (character == '<') {
            return "&lt;";
        }

        if (character == '>') {
            return "&gt;";
        }

        if (character == '&') {
            return "&amp;";
        }

        if (character == '\'') {
            return "&apos;";
        }

        // A lone surrogate half is escaped by its own value here, so 0xD83D gives "&#55357;";
        // paired surrogates are joined in convertStringToXML instead. With escaping off, such
        // characters pass through unchanged.
        if (escapeNonASCII && (character >= 128)) {
            int conversion = character;
            return "&#" + conversion + ";";
        }

        if (character == '"') {
            return "&quot;";
        }

        return String.valueOf(character);
    }

    public static String convertCharacterToXML(char character) {
        return convertCharacterToXML(character, shouldEscapeNonASCII());
    }

    public static String convertStringToXML(String string, boolean escapeNonASCII) {
        StringBuilder builder = new StringBuilder();

        // A null string throws NullPointerException here.
        int length = string.length();
        for (int index = 0; index < length; ++index) {
            char character = string.charAt(index);
            // A surrogate pair becomes one reference to the full code point, so 0xD83D followed by
            // 0xDE00 gives "&#128512;"; the index is advanced past the low half.
            if (escapeNonASCII && Character.isHighSurrogate(character) && (index + 1 < length)
                    && Character.isLowSurrogate(string.charAt(index + 1))) {
                builder.append("&#").append(Character.toCodePoint(character, string.charAt(++index))).append(";");
                continue;
            }
            String convertedCharacter = convertCharacterToXML(character, escapeNonASCII);
            builder.append(convertedCharacter);
        }

        return builder.toString();
    }

    public static String convertStringToXML(String string) {
        return convertStringToXML(string, shouldEscapeNonASCII());
    }

    public static void generateXML(Map<String, ? extends Object> map, PrintStream printStream) {
        generateXML(map, printStream, "");
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void generateXMLElement(Object element, PrintStream printStream, String prefix) {
        if (element instanceof Map<?, ?>) {
            generateXML((Map) element, printStream, prefix);
        } else if (element instanceof List<?>) {
            generateXML((List<?>) element, printStream, prefix);
        } else {
            String output = convertStringToXML(element.toString());
            printStream.println(prefix + "<string>" + output + "</string>");
        }
    }

    public static void generateXML(Map<String, ? extends Object> map, PrintStream printStream, String prefix) {
        printStream.println(prefix + "<dict>");

        // Keys are sorted so that output order does not depend on the map's iteration order; a
        // null key makes the sort throw.
        List<String> sortedKeys = new ArrayList<String>(map.keySet());
        Collections.sort(sortedKeys);

        for (Object key : sortedKeys) {
            Object value = map.get(key);

            // Each entry writes its key line and then its value one tab deeper, so {"b": 1, "a":
            // ["x"]} prints dict, key a, array, string x, end array, key b, string 1, end dict.
            printStream.println(prefix + "\t<key>" + convertStringToXML(key.toString()) + "</key>");
            generateXMLElement(value, printStream, prefix + "\t");
        }

        printStream.println(prefix + "</dict>");
    }

    @SuppressWarnings("rawtypes")
    public static void generateXML(List<? extends Object> list, PrintStream printStream, String prefix) {
        printStream.println(prefix + "<array>");

        for (Object value : (List) list) {
            generateXMLElement(value, printStream, prefix + "\t");
        }

        printStream.println(prefix + "</array>");
    }

    /**
     * Factory utility (intended for static import) to generate
     * the log tag with the given level and message.
     *
     * @param level {@link Logger.LogLevel} for the created tag
     * @param message message for the created tag
     * @param parent parent tag to add the generated log tag to
     * @return the created XML tag
     */
    public static XMLTag generateLogTagAndAddToParent(Logger.LogLevel level, String message, XMLTag parent) {
        // The -1 indent is replaced by the parent's indent plus one when addChildTag adopts the
        // tag.
        if (parent == null) {
            throw new IllegalArgumentException("The parent argument cannot be null.");
        }

        XMLTag logTag = logTag(-1, level, message, 0, null);
        parent.addChildTag(logTag);
        return logTag;
    }

    /**
     * Utility factory to generate a log tag with the given level and message.
     *
     * @param indentLevel controls indentation of the tag
     * @param level {@link Logger.LogLevel} for the created tag
     * @param message message for the created tag
     * @return the created XML tag
     */
    public static XMLTag generateLogTag(int indentLevel, Logger.LogLevel level, String message) {
        return logTag(indentLevel, level, message, 0, null);
    }

    /**
     * An errorCode of 0 means none and adds no error_code child; the level becomes a lower-case
     * level attribute.
     */
    public static XMLTag logTag(int indentLevel, Logger.LogLevel level, String message, int errorCode,
            String stackTrace) {
        XMLTag tag = new XMLTag("log", indentLevel);
        if (level != null) {
            tag.addAttribute("level", level.toString().toLowerCase());
        }

        if (message != null) {
            tag.addChildTag("message").setText(message);
        }

        if (errorCode != 0) {
            tag.addChildTag("error_code").setText(String.valueOf(errorCode));
        }

        if (stackTrace != null) {
            tag.addChildTag("exception").setText(stackTrace);
        }

        return tag;
    }

    /**
     * Simple XML element builder that marshalls itself, with its attributes and children, to indented text.
     *
     */
    public static class XMLTag {
        /**
         * Indent prefixes are cut from these 20 tabs, so marshall needs an indentLevel from 0 to
         * 20, or from 0 to 19 when the tag holds a map or list child.
         */
        private static final String TABS = "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t";
        private String name;
        private int indentLevel;
        /**
         * Keeps attributes in insertion order; adding an existing key again replaces its value in
         * the same position.
         */
        private Map<String, String> attributes = new LinkedHashMap<>();
        /**
         * Holds nested XMLTags, text lines, maps and lists, each marshalled by its own branch.
         */
        private List<Object> children = new ArrayList<>();

        public XMLTag(String name) {
            this(name, 0);
        }

        public XMLTag(String name, int indentLevel) {
            this.name = name;
            this.indentLevel = indentLevel;
        }

        /**
         * Recurses so that the whole subtree shifts, each child one level deeper than its parent.
         */
        public XMLTag setIndentLevel(int indentLevel) {
            this.indentLevel = indentLevel;

            // Update any children :)
            for (Object child : children) {
                if (child instanceof XMLTag) {
                    ((XMLTag) child).setIndentLevel(indentLevel + 1);
                }
            }

            return this;
        }

        public XMLTag addAttribute(String key, String value) {
            attributes.put(key, value);

            return this;
        }

        public XMLTag addChildTag(String name) {
            XMLTag child = new XMLTag(name, indentLevel + 1);
            children.add(child);

            return child;
        }

        /**
         * Unlike the overload that takes a name, this adopts a tag built elsewhere and reindents
         * its subtree to fit below this tag.
         */
        public XMLTag addChildTag(XMLTag child) {
            children.add(child);
            child.setIndentLevel(indentLevel + 1);

            return child;
        }

        /**
         * Each call adds one more text line, so calling it twice gives two lines rather than
         * replacing the first.
         */
        public XMLTag setText(String text) {
            // We want to escape non-ASCII and other odd things like ampersands :)
            children.add(XMLUtil.convertStringToXML(text));

            return this;
        }

        public XMLTag setCDATA(String cdata) {
            // CDATA content is added without escaping.
            children.add("<![CDATA[" + cdata + "]]>");

            return this;
        }

        public XMLTag addList(List list) {
            children.add(list);

            return this;
        }

        public XMLTag addMap(Map map) {
            children.add(map);

            return this;
        }

        public String marshall() {
            StringBuilder buf = new StringBuilder();

            String tab = TABS.substring(0, indentLevel);
            buf.append(tab).append("<").append(name);

            for (String key : attributes.keySet()) {
                // Attribute values are written without escaping.
                buf.append(" ").append(key).append("=\"").append(attributes.get(key)).append("\"");
            }

            // A tag with no children closes itself, for example "<log/>".
            if (children.isEmpty()) {
                buf.append("/>\n");
            } else {
                buf.append(">\n");

                for (Object child : children) {
                    if (child instanceof XMLTag) {
                        buf.append(((XMLTag) child).marshall());
                    } else if (child instanceof String) {
                        // Text sits on its own line one tab deeper; a level-1 log tag holding
                        // message "hi" marshals to "\t<log>", "\t\t<message>", "\t\t\thi",
                        // "\t\t</message>", "\t</log>".
                        buf.append(tab).append("\t").append(child.toString()).append("\n");
                    } else if (child instanceof Map) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        XMLUtil.generateXML(UncheckedConversion.castAsObjectMap((Map) child), new PrintStream(baos),
                                TABS.substring(0, indentLevel + 1));

                        // Bytes are decoded with the platform default charset, the same charset
                        // the PrintStream used to encode them.
                        buf.append(new String(baos.toByteArray()));
                    } else if (child instanceof List) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        XMLUtil.generateXML((List) child, new PrintStream(baos), TABS.substring(0, indentLevel + 1));
                        buf.append(new String(baos.toByteArray()));
                    } else {
                        Logger.warn("cannot process xml child object " + child + "; skipping");
                    }
                }

                buf.append(tab).append("</").append(name).append(">\n");
            }

            return buf.toString();
        }
    }

    public static boolean shouldGenerateXML() {
        return GENERATE_XML.get();
    }

    public static void setGenerateXML(boolean value) {
        GENERATE_XML.set(value);
    }

    /**
     * Read by the one-argument conversion methods, so changing it alters escaping for every later
     * caller in the process.
     */
    public static boolean shouldEscapeNonASCII() {
        return ESCAPE_NON_ASCII.get();
    }

    public static void setEscapeNonAscii(boolean value) {
        ESCAPE_NON_ASCII.set(value);
    }

    public static String stripNonValidXMLCharacters(String in) {
        StringBuilder out = new StringBuilder();

        // Null and empty input both give an empty string.
        if (in == null || "".equals(in)) {
            return "";
        }

        // Each code point is checked, so unpaired surrogate halves are dropped and supplementary
        // characters pass.
        for (int i = 0; i < in.length(); ) {
            int current = in.codePointAt(i);
            i += Character.charCount(current);

            if ((current == 0x9) || (current == 0xA) || (current == 0xD)
                    || ((current >= 0x20) && (current <= 0xD7FF)) || ((current >= 0xE000) && (current <= 0xFFFD))
                    || ((current >= 0x10000) && (current <= 0x10FFFF))) {
                out.appendCodePoint(current);
            }
        }

        return out.toString();
    }

    public static void writeXML(String s) {
        Logger.essential(s);
    }
}
