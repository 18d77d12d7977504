package com.apple.transporter.mediatoolkit;

import com.apple.jingle.leghorn.media.MediaDescriptionResult;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes a media description result as the UTF-8 XML document sent to the service: the tool, the
 * asset, then the description text (or the server path of the streamed description file) and any
 * errors.
 */
public final class MediaToolkitUtils {

    private MediaToolkitUtils() {
    }

    /**
     * The stream is flushed, not closed.
     */
    public static void toXML(MediaDescriptionResult result, OutputStream out) throws IOException {
        try {
            // The stream is encoded as UTF-8 to match the declaration written next.
            XMLStreamWriter writer = XMLOutputFactory.newFactory().createXMLStreamWriter(out, StandardCharsets.UTF_8.name());
            writer.writeStartDocument(StandardCharsets.UTF_8.name(), "1.0");
            writer.writeStartElement("media_description_result");
            // Attributes must be written straight after their start tag, so these come before the
            // asset element.
            writeAttribute(writer, "tool_name", result.getToolName());
            writeAttribute(writer, "tool_version", result.getToolVersion());
            writer.writeAttribute("description_not_sent", String.valueOf(result.isMediaDescriptionNotSent()));

            MediaDescriptionResult.Asset asset = result.getAsset();
            // An empty element still takes attributes until the next write, so the asset
            // attributes follow it directly.
            writer.writeEmptyElement("asset");
            writeAttribute(writer, "file", asset.getFile());
            writeAttribute(writer, "uti", asset.getUti());
            writeAttribute(writer, "role", asset.getRole());

            // A description text wins over a description file; with neither, no element is
            // written.
            if (null != result.getDescription()) {
                writer.writeStartElement("description");
                writer.writeCharacters(result.getDescription());
                writer.writeEndElement();
            } else if (null != result.getDescriptionFile()) {
                File file = result.getDescriptionFile();
                writer.writeStartElement("description_file");
                // Separators become '/' so a Windows path is sent in the same form as any other.
                writer.writeCharacters(file.getPath().replace(File.separatorChar, '/'));
                writer.writeEndElement();
            }

            if (!result.getExceptions().isEmpty()) {
                writer.writeStartElement("errors");
                for (Exception ex : result.getExceptions()) {
                    writer.writeStartElement("error");
                    writer.writeAttribute("type", ex.getClass().getName());
                    // A null message is written as the text "null"; writeCharacters escapes markup
                    // characters.
                    writer.writeCharacters(String.valueOf(ex.getMessage()));
                    writer.writeEndElement();
                }
                writer.writeEndElement();
            }

            // Closes media_description_result; writeEndDocument then ends the document.
            writer.writeEndElement();
            writer.writeEndDocument();
            // The writer may buffer, so it is flushed before the stream; closing out is left to
            // the caller.
            writer.flush();
            out.flush();
        } catch (XMLStreamException ex) {
            // XMLStreamException is wrapped so callers handle only IOException.
            throw new IOException("Could not write the media description", ex);
        }
    }

    /**
     * A null value leaves the attribute out rather than writing it empty.
     */
    private static void writeAttribute(XMLStreamWriter writer, String name, String value) throws XMLStreamException {
        if (null != value) {
            writer.writeAttribute(name, value);
        }
    }
}
