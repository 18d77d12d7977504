// Stands in for the remote content-delivery service's storage: the data folder it keeps (JSON files for
// providers, users, API keys, items, uploads and the rest, plus the packages it received).
package stub.contentdelivery;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

final class Store {
    static final ObjectMapper JSON = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);
    private static final TypeReference<List<Map<String, Object>>> LIST = new TypeReference<>() { };

    final Path dir;

    Store(Path dir) throws IOException {
        this.dir = dir.toAbsolutePath();
        Files.createDirectories(this.dir);
    }

    /** The records of DIR/name.json (an empty list when the file does not exist yet). */
    synchronized List<Map<String, Object>> list(String name) {
        Path file = dir.resolve(name + ".json");
        try {
            return Files.exists(file) ? JSON.readValue(file.toFile(), LIST) : new ArrayList<>();
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read " + file, e);
        }
    }

    synchronized void save(String name, List<Map<String, Object>> records) {
        Path file = dir.resolve(name + ".json");
        try {
            Path tmp = dir.resolve(name + ".json.tmp");
            JSON.writeValue(tmp.toFile(), records);
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot write " + file, e);
        }
    }

    synchronized Optional<Map<String, Object>> find(String name, Predicate<Map<String, Object>> test) {
        return list(name).stream().filter(test).findFirst();
    }

    /** Adds a record, or replaces the first one that matches. */
    synchronized void put(String name, Predicate<Map<String, Object>> same, Map<String, Object> record) {
        List<Map<String, Object>> records = list(name);
        int i = 0;
        while (i < records.size() && !same.test(records.get(i))) {
            i++;
        }
        if (i < records.size()) {
            records.set(i, record);
        } else {
            records.add(record);
        }
        save(name, records);
    }

    synchronized boolean remove(String name, Predicate<Map<String, Object>> test) {
        List<Map<String, Object>> records = list(name);
        boolean removed = records.removeIf(test);
        if (removed) {
            save(name, records);
        }
        return removed;
    }

    // ---- helpers shared by the service

    static String str(Map<String, ?> m, String key) {
        Object v = m == null ? null : m.get(key);
        return v == null ? null : String.valueOf(v);
    }

    @SuppressWarnings("unchecked")
    static List<String> strings(Map<String, ?> m, String key) {
        Object v = m == null ? null : m.get(key);
        List<String> out = new ArrayList<>();
        if (v instanceof List<?> l) {
            l.forEach(o -> out.add(String.valueOf(o)));
        }
        return out;
    }

    static String md5Hex(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String md5Hex(Path file) throws IOException {
        try (var in = Files.newInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) {
                md.update(buf, 0, n);
            }
            return HexFormat.of().formatHex(md.digest());
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String gzipBase64(String text) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(bytes)) {
            gz.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    static String gunzipBase64(String base64) throws IOException {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64)))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static String xmlEscape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
