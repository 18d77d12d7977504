// Stand-in for the maker's mudhorn media describer library (com.apple.amp.mudhorn), which cannot be
// had: the describers the transporter reaches through the "mudhorn" verifier of leghorn and the
// capabilities service; each reads the media file's own header.
package com.apple.amp.mudhorn.impl;

import com.apple.amp.mudhorn.MudhornExecutionException;
import com.apple.amp.mudhorn.api.MudhornDescriberCapabilities;
import com.apple.jingle.leghorn.fileformat.ContainerDescriber;
import com.apple.jingle.leghorn.fileformat.ContainerDescription;
import com.apple.jingle.leghorn.fileformat.ContainerType;
import com.apple.jingle.leghorn.fileformat.ContainerTypeFactory;
import com.apple.jingle.leghorn.fileformat.Verifier;
import com.apple.jingle.leghorn.fileformat.exceptions.DescriptionException;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;

/**
 * The mudhorn describers (PNG and JPEG images, WAVE audio), installed as leghorn's "mudhorn" verifier
 * while this component is active. A file they cannot describe (unreadable, or not of its type) fails
 * with a MudhornExecutionException inside the DescriptionException, so the caller falls back to the
 * legacy describers.
 */
@Component(service = MudhornDescriberCapabilities.class, immediate = true)
public class MudhornDescribers implements MudhornDescriberCapabilities {
    static final String TOOL_NAME = "mudhorn";
    static final String TOOL_VERSION = "1.0";

    private static final Map<String, Function<ByteBuffer, Map<String, Object>>> READERS = Map.of(
            "public.png", MudhornDescribers::png,
            "public.jpeg", MudhornDescribers::jpeg,
            "com.microsoft.waveform-audio", MudhornDescribers::wave);

    @Activate
    void activate() {
        Map<String, ContainerType> types = new HashMap<>();
        READERS.forEach((uti, reader) -> types.put(uti, new ContainerType(new Describer(uti, reader))));
        Verifier.setVerifier(TOOL_NAME, new Verifier(new ContainerTypeFactory(types)));
    }

    @Deactivate
    void deactivate() {
        Verifier.setVerifier(TOOL_NAME, null);
    }

    @Override
    public boolean canDescribeUti(String uti) {
        return READERS.containsKey(uti);
    }

    /** Thrown by a reader when the bytes are not of its type. */
    private static final class NotOfType extends RuntimeException {
        private static final long serialVersionUID = 1L;

        NotOfType(String message) {
            super(message);
        }
    }

    private record Describer(String uti, Function<ByteBuffer, Map<String, Object>> reader) implements ContainerDescriber {
        @Override
        public String getToolName() {
            return TOOL_NAME;
        }

        @Override
        public String getToolVersion() {
            return TOOL_VERSION;
        }

        @Override
        public ContainerDescription describe(File file) throws Exception {
            byte[] bytes;
            try {
                bytes = Files.readAllBytes(file.toPath());
            } catch (IOException e) {
                throw new DescriptionException(new MudhornExecutionException("mudhorn could not read " + file + ": " + e, e));
            }
            Map<String, Object> track;
            try {
                track = reader.apply(ByteBuffer.wrap(bytes));
            } catch (NotOfType | java.nio.BufferUnderflowException | IndexOutOfBoundsException e) {
                throw new DescriptionException(new MudhornExecutionException(file.getName() + " is not a valid " + uti + " file"
                        + (e instanceof NotOfType ? ": " + e.getMessage() : ": it ends too early"), e));
            }
            StringBuilder xml = new StringBuilder("<mudhorn_description tool=\"" + TOOL_NAME + "\" version=\"" + TOOL_VERSION
                    + "\" uti=\"" + uti + "\" size=\"" + bytes.length + "\"><track");
            track.forEach((k, v) -> xml.append(' ').append(k).append("=\"").append(v).append('"'));
            return new ContainerDescription(xml.append("/></mudhorn_description>").toString(), null);
        }
    }

    /** PNG: the signature, then the IHDR chunk (width, height, bit depth, colour type). */
    static Map<String, Object> png(ByteBuffer b) {
        byte[] signature = new byte[8];
        b.get(signature);
        if (!Arrays.equals(signature, new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'})) {
            throw new NotOfType("no PNG signature");
        }
        b.getInt();
        if (!"IHDR".equals(fourCC(b))) {
            throw new NotOfType("the first chunk is not IHDR");
        }
        Map<String, Object> t = new LinkedHashMap<>();
        t.put("type", "image");
        t.put("width", b.getInt());
        t.put("height", b.getInt());
        t.put("bit_depth", b.get() & 0xff);
        t.put("color_type", b.get() & 0xff);
        return t;
    }

    /** JPEG: the start-of-image marker, then the segments up to the first start-of-frame. */
    static Map<String, Object> jpeg(ByteBuffer b) {
        if ((b.get() & 0xff) != 0xff || (b.get() & 0xff) != 0xd8) {
            throw new NotOfType("no JPEG start-of-image marker");
        }
        while (true) {
            if ((b.get() & 0xff) != 0xff) {
                throw new NotOfType("a segment does not start with a marker");
            }
            int marker = b.get() & 0xff;
            int length = b.getShort() & 0xffff;
            if (marker >= 0xc0 && marker <= 0xcf && marker != 0xc4 && marker != 0xc8 && marker != 0xcc) {
                Map<String, Object> t = new LinkedHashMap<>();
                t.put("type", "image");
                t.put("bit_depth", b.get() & 0xff);
                t.put("height", b.getShort() & 0xffff);
                t.put("width", b.getShort() & 0xffff);
                t.put("components", b.get() & 0xff);
                return t;
            }
            b.position(b.position() + length - 2);
        }
    }

    /** WAVE: the RIFF header, the fmt chunk (format, channels, rate, bits) and the data chunk's length. */
    static Map<String, Object> wave(ByteBuffer b) {
        b.order(ByteOrder.LITTLE_ENDIAN);
        if (!"RIFF".equals(fourCC(b))) {
            throw new NotOfType("no RIFF header");
        }
        b.getInt();
        if (!"WAVE".equals(fourCC(b))) {
            throw new NotOfType("the RIFF form is not WAVE");
        }
        Map<String, Object> t = new LinkedHashMap<>();
        t.put("type", "audio");
        int byteRate = 0;
        while (b.remaining() >= 8) {
            String id = fourCC(b);
            int size = b.getInt();
            if ("fmt ".equals(id)) {
                int start = b.position();
                t.put("format", b.getShort() & 0xffff);
                t.put("channels", b.getShort() & 0xffff);
                t.put("sample_rate", b.getInt());
                byteRate = b.getInt();
                b.getShort();
                t.put("bits_per_sample", b.getShort() & 0xffff);
                b.position(start + size);
            } else if ("data".equals(id)) {
                if (byteRate == 0) {
                    throw new NotOfType("the data chunk comes before the fmt chunk");
                }
                t.put("duration_seconds", String.format(java.util.Locale.ROOT, "%.3f", size / (double) byteRate));
                return t;
            } else {
                b.position(b.position() + size + (size & 1));
            }
        }
        throw new NotOfType("no data chunk");
    }

    private static String fourCC(ByteBuffer b) {
        byte[] id = new byte[4];
        b.get(id);
        return new String(id, StandardCharsets.US_ASCII);
    }
}
