// Stands in for the storage of the remote REST services: JSON files in a data folder (the records each
// service keeps), shared with the content-delivery stand-in for users, API keys and providers.
package stub.rest;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

final class Data {
    static final ObjectMapper JSON = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);
    private static final TypeReference<List<Map<String, Object>>> LIST = new TypeReference<>() { };

    final Path dir;

    Data(Path dir) throws IOException {
        this.dir = dir.toAbsolutePath();
        Files.createDirectories(this.dir);
    }

    /** The records of DIR/name.json; none when the file does not exist. */
    synchronized List<Map<String, Object>> list(String name) {
        Path file = dir.resolve(name + ".json");
        try {
            return Files.exists(file) ? JSON.readValue(file.toFile(), LIST) : new ArrayList<>();
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read " + file, e);
        }
    }

    synchronized Optional<Map<String, Object>> find(String name, Predicate<Map<String, Object>> test) {
        return list(name).stream().filter(test).findFirst();
    }

    synchronized Optional<Map<String, Object>> byId(String name, String id) {
        return find(name, r -> id.equals(str(r, "id")));
    }

    /** Adds the record, or replaces the one with its id. */
    synchronized void put(String name, Map<String, Object> record) {
        List<Map<String, Object>> records = list(name);
        records.removeIf(r -> str(record, "id").equals(str(r, "id")));
        records.add(record);
        Path file = dir.resolve(name + ".json");
        try {
            Path tmp = dir.resolve(name + ".json.tmp");
            JSON.writeValue(tmp.toFile(), records);
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot write " + file, e);
        }
    }

    static String str(Map<String, ?> m, String key) {
        Object v = m == null ? null : m.get(key);
        return v == null ? null : String.valueOf(v);
    }

    static List<String> strings(Map<String, ?> m, String key) {
        List<String> out = new ArrayList<>();
        if (m != null && m.get(key) instanceof List<?> l) {
            l.forEach(o -> out.add(String.valueOf(o)));
        }
        return out;
    }
}
