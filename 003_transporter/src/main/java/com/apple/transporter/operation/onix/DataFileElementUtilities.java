package com.apple.transporter.operation.onix;

import com.apple.transporter.core.util.CoreFileUtil;
import com.apple.transporter.core.util.NSPathUtilities;

import java.io.File;

import org.jdom.Element;

/**
 * Utilities manipulation common JDOMElements with a &lt;data_file-based&gt; schema.
 */
public class DataFileElementUtilities {

    public static final String SCHEME_ATTRIBUTE_NAME = "scheme";
    public static final String BULK_DATA_FILES_ELEMENT = "bulk_data_files";
    public static final String DATA_FILE_ELEMENT = "data_file";
    public static final String DATA_FILE_XPATH = "//" + DATA_FILE_ELEMENT;

    public static final String NAME_ELEMENT = "file_name";
    public static final String SIZE_ELEMENT = "size";
    public static final String CHECKSUM_ELEMENT = "checksum";

    /**
     * Returns a string with the text of an element's child node with a specified name, if it has one. It will return <CODE>null</CODE> if
     * it doesn't, as in the case of a non-required but empty data_file element.
     */
    public static String textForElementByTagName(Element element, String name) {
        // The child is looked up in the parent's namespace, so a child in a different namespace is
        // not found.
        Element child = element.getChild(name, element.getNamespace());
        if (child == null) {
            return null;
        }
        // Surrounding whitespace is trimmed; an empty child yields an empty string, not null.
        String text = child.getTextTrim();
        return text;
    }

    /**
     * Returns the pathExtension, in lower-case, for a &lt;data_file&gt; element
     */
    public static String extensionForDataFileElement(Element dataFileElement) {
        // The filename may be null when file_name is absent, and the extension lookup receives it
        // as is.
        String filename = textForElementByTagName(dataFileElement, NAME_ELEMENT);
        String result = NSPathUtilities.pathExtension(filename);
        if (result == null) {
            return null;
        }
        return result.toLowerCase();
    }

    /**
     * Creates the XML &lt;data_file&gt; element given a file.
     */
    public static Element createElement(File file) {
        Element nameElement = new Element(NAME_ELEMENT);
        nameElement.setText(file.getName());

        Element sizeElement = new Element(SIZE_ELEMENT);
        // The size is the byte length at call time; a missing file reports 0.
        sizeElement.setText(Long.valueOf(file.length()).toString());

        Element md5Element = new Element(CHECKSUM_ELEMENT);
        md5Element.setAttribute("type", "md5");

        // MD5 computation reads the whole file; its checked failures are rethrown unchecked.
        try {
            md5Element.setText(CoreFileUtil.md5Hex(file));
        } catch (Exception ex) {
            // Rethrow as unchecked
            throw new RuntimeException(ex);
        }

        // Children are added in the order name, size, checksum, which the output keeps.
        Element dataFileElement = new Element(DATA_FILE_ELEMENT);
        dataFileElement.addContent(nameElement);
        dataFileElement.addContent(sizeElement);
        dataFileElement.addContent(md5Element);

        return dataFileElement;
    }
}
