// Stands in for the vbtx native download tool that 010's VbtxRustRunner starts as
// "vbtx service -v --without-time" (extracted by core's native.tool.extractor from the tool bundle
// this module also builds). It speaks the runner's protocol: one JSON message a line, each wrapped
// in an object keyed by its type name.
//   stdin:  {"DownloadRequest":{...}}   {"ShutdownRequest":{"id":...}}
//   stdout: {"Message":{...}} (progress, complete, error), {"DownloadResponse":{...}} per request,
//           {"ShutdownResponse":{"request_id":...}} once every pending request is answered; then exit 0.
//   stderr: log lines "LEVEL message" with the level padded to five characters (a time stamp in
//           front unless --without-time); -v info, -vv debug, -vvv trace, none: warnings and errors.
// Each file is fetched with its headers, decrypted when the request names an encryption algorithm
// and key (AES-128: the first 16 bytes of the body are the IV, the rest AES/CBC/PKCS5 cipher text),
// checked against the encrypted and plaintext checksums the request carries, retried up to
// max_attempts times, and moved into root_path only when whole and correct.
package stub.vbtx;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Vbtx {
    static final ObjectMapper JSON = new ObjectMapper();
    /** Headers java.net.http sets itself and refuses from callers. */
    private static final Set<String> RESTRICTED = Set.of("connection", "content-length", "expect", "host", "upgrade");

    private final int verbosity;
    private final boolean withTime;
    private final PrintStream out;
    private final HttpClient http = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL).connectTimeout(Duration.ofSeconds(30)).build();
    private final ExecutorService requests = Executors.newCachedThreadPool();
    private final ExecutorService files = Executors.newFixedThreadPool(4);

    Vbtx(int verbosity, boolean withTime, PrintStream out) {
        this.verbosity = verbosity;
        this.withTime = withTime;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        int verbosity = 0;
        boolean withTime = true;
        boolean service = false;
        for (String a : args) {
            if (a.equals("service")) {
                service = true;
            } else if (a.equals("--without-time")) {
                withTime = false;
            } else if (a.matches("-v+")) {
                verbosity = a.length() - 1;
            } else {
                System.err.println("usage: vbtx service [-v|-vv|-vvv] [--without-time]");
                System.exit(2);
            }
        }
        if (!service) {
            System.err.println("usage: vbtx service [-v|-vv|-vvv] [--without-time]");
            System.exit(2);
        }
        PrintStream stdout = new PrintStream(System.out, false, StandardCharsets.UTF_8);
        System.exit(new Vbtx(verbosity, withTime, stdout).serve(System.in));
    }

    /** Reads messages until a shutdown request (or the end of input), answering each; the exit status. */
    int serve(InputStream in) throws IOException, InterruptedException {
        log(1, "INFO", "vbtx stand-in service started");
        List<Future<?>> pending = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String shutdownId = null;
        boolean shutdown = false;
        for (String line; !shutdown && (line = reader.readLine()) != null; ) {
            if (line.isBlank()) {
                continue;
            }
            log(3, "TRACE", "received: " + line);
            JsonNode message;
            try {
                message = JSON.readTree(line);
            } catch (IOException e) {
                log(0, "ERROR", "not a JSON message: " + e.getMessage());
                send("Message", message(null, "ERROR", "not a JSON message: " + e.getMessage(), null));
                continue;
            }
            if (!message.isObject() || message.size() != 1) {
                log(0, "ERROR", "a message is one object keyed by its type: " + line);
                continue;
            }
            String type = message.fieldNames().next();
            JsonNode body = message.get(type);
            switch (type) {
                case "DownloadRequest" -> pending.add(requests.submit(() -> download(body)));
                case "ShutdownRequest" -> {
                    shutdownId = body.path("id").asText(null);
                    shutdown = true;
                }
                default -> {
                    log(0, "ERROR", "unknown message type: " + type);
                    send("Message", message(null, "ERROR", "unknown message type: " + type, null));
                }
            }
        }
        if (!shutdown) {
            log(1, " WARN", "input closed before a shutdown request");
        }
        // Pending downloads finish before the shutdown is answered.
        for (Future<?> f : pending) {
            try {
                f.get();
            } catch (Exception e) {
                log(0, "ERROR", "download failed: " + e);
            }
        }
        requests.shutdown();
        files.shutdown();
        files.awaitTermination(1, TimeUnit.MINUTES);
        if (shutdown) {
            ObjectNode response = JSON.createObjectNode();
            response.put("request_id", shutdownId);
            send("ShutdownResponse", response);
            log(2, "DEBUG", "shutdown request " + shutdownId + " answered");
        }
        out.flush();
        return 0;
    }

    /** Answers one download request with the status of each of its files. */
    void download(JsonNode request) {
        long start = System.nanoTime();
        String id = request.path("id").asText(null);
        ArrayNode statuses = JSON.createArrayNode();
        String rootText = request.path("root_path").asText(null);
        JsonNode downloads = request.path("downloads");
        int maxAttempts = Math.max(1, request.path("max_attempts").asInt(1));
        String correlationKey = request.path("correlation_key").asText(null);
        log(1, "INFO", "download request " + id + ": " + downloads.size() + " file(s) to " + rootText);
        if (rootText == null || !Path.of(rootText).isAbsolute()) {
            String error = "root_path must be an absolute path: " + rootText;
            log(0, "ERROR", error);
            for (JsonNode d : downloads) {
                statuses.add(status(d.path("id").asText(null), List.of(error), 0, 0, 0, 0, null, null));
            }
        } else {
            Path root = Path.of(rootText).normalize();
            List<Future<ObjectNode>> results = new ArrayList<>();
            for (JsonNode d : downloads) {
                results.add(files.submit(() -> downloadFile(id, root, d, maxAttempts, correlationKey)));
            }
            for (Future<ObjectNode> r : results) {
                try {
                    statuses.add(r.get());
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        ObjectNode response = JSON.createObjectNode();
        response.put("request_id", id);
        response.put("duration_secs", (System.nanoTime() - start) / 1e9);
        response.set("file_statuses", statuses);
        send("DownloadResponse", response);
    }

    /** Fetches, decrypts and checks one file; its status (OK, or ERROR with the reasons). */
    ObjectNode downloadFile(String requestId, Path root, JsonNode d, int maxAttempts, String correlationKey) {
        long start = System.nanoTime();
        String fileId = d.path("id").asText(null);
        String url = d.path("url").asText(null);
        String fileName = d.path("file_name").asText(null);
        long transferred = 0;
        long lost = 0;
        int attempts = 0;
        List<String> errors = new ArrayList<>();
        ObjectNode encryptedSum = null;
        ObjectNode plainSum = null;
        try {
            if (fileId == null || url == null || fileName == null) {
                throw new Permanent("a download needs an id, a url and a file_name");
            }
            Path target = root.resolve(fileName).normalize();
            if (!target.startsWith(root) || target.equals(root)) {
                throw new Permanent("file_name leaves root_path: " + fileName);
            }
            Crypto crypto = Crypto.of(d.path("encryption_algorithm").asText(null), d.path("encryption_key_b64").asText(null));
            Expected encrypted = Expected.of(d.path("encryption_checksum"));
            Expected plain = Expected.of(d.path("plaintext_checksum"));
            if (encrypted != null && crypto == null) {
                throw new Permanent("an encryption_checksum needs an encryption_algorithm and key");
            }
            send("Message", message(requestId, "INFO", "downloading " + fileName, Map.of("file_id", fileId, "url", url)));
            Files.createDirectories(target.getParent());
            Path part = target.resolveSibling("." + target.getFileName() + ".part");
            while (true) {
                attempts++;
                long[] received = {0};
                try {
                    Result r = fetch(url, d.path("headers"), correlationKey, part, crypto, encrypted, plain, received);
                    transferred += received[0];
                    encryptedSum = r.encrypted;
                    plainSum = r.plain;
                    Files.move(part, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                    break;
                } catch (Retryable e) {
                    lost += received[0];
                    Files.deleteIfExists(part);
                    if (attempts >= maxAttempts) {
                        throw new Permanent(e.getMessage() + " (after " + attempts + " attempt(s))");
                    }
                    log(1, " WARN", fileName + ": " + e.getMessage() + "; trying again");
                } catch (Permanent e) {
                    lost += received[0];
                    Files.deleteIfExists(part);
                    throw e;
                }
            }
            log(1, "INFO", "downloaded " + fileName + " (" + transferred + " bytes)");
            send("Message", message(requestId, "INFO", "complete " + fileName, Map.of("file_id", fileId, "bytes", Long.toString(transferred))));
        } catch (Exception e) {
            String error = e instanceof Permanent ? e.getMessage() : e.getClass().getSimpleName() + ": " + e.getMessage();
            errors.add(error);
            log(0, "ERROR", fileName + ": " + error);
            send("Message", message(requestId, "ERROR", error, fileId == null ? null : Map.of("file_id", fileId)));
        }
        double secs = (System.nanoTime() - start) / 1e9;
        return status(fileId, errors, transferred, lost, attempts, secs, encryptedSum, plainSum);
    }

    private record Result(ObjectNode encrypted, ObjectNode plain) {}

    /** One attempt: the body goes through the encrypted digest, the cipher and the plaintext digest into part. */
    private Result fetch(String url, JsonNode headers, String correlationKey, Path part, Crypto crypto,
                         Expected encrypted, Expected plain, long[] received) throws Retryable, Permanent, IOException {
        HttpRequest.Builder builder;
        try {
            builder = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofMinutes(10)).GET();
        } catch (IllegalArgumentException e) {
            throw new Permanent("not a valid url: " + url);
        }
        boolean hasCorrelation = false;
        for (Iterator<Map.Entry<String, JsonNode>> it = headers.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> h = it.next();
            if (RESTRICTED.contains(h.getKey().toLowerCase())) {
                log(2, "DEBUG", "header left to the HTTP client: " + h.getKey());
                continue;
            }
            hasCorrelation |= h.getKey().equalsIgnoreCase("x-tx-correlation-key");
            for (JsonNode v : h.getValue()) {
                builder.header(h.getKey(), v.asText());
            }
        }
        if (correlationKey != null && !hasCorrelation) {
            builder.header("x-tx-correlation-key", correlationKey);
        }
        HttpResponse<InputStream> response;
        try {
            response = http.send(builder.build(), HttpResponse.BodyHandlers.ofInputStream());
        } catch (IOException e) {
            throw new Retryable("could not reach " + url + ": " + e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new Permanent("interrupted");
        }
        int code = response.statusCode();
        if (code != 200) {
            String text;
            try (InputStream body = response.body()) {
                text = new String(body.readNBytes(300), StandardCharsets.UTF_8).trim();
            }
            String error = "HTTP " + code + " from " + url + (text.isEmpty() ? "" : ": " + text);
            // Server errors, timeouts and throttling may pass; other answers will not change.
            if (code >= 500 || code == 408 || code == 429) {
                throw new Retryable(error);
            }
            throw new Permanent(error);
        }
        MessageDigest encryptedDigest = digest(encrypted == null ? null : encrypted.algorithm);
        MessageDigest plainDigest = digest(plain == null ? null : plain.algorithm);
        try (InputStream body = response.body();
             InputStream counted = new CountingInputStream(body, received);
             InputStream wire = new DigestInputStream(counted, encryptedDigest);
             InputStream clear = crypto == null ? wire : crypto.decrypting(wire);
             OutputStream file = new DigestOutputStream(Files.newOutputStream(part), plainDigest)) {
            clear.transferTo(file);
        } catch (IOException e) {
            // A broken connection may pass; a body that does not decrypt will not.
            if (e.getCause() instanceof java.security.GeneralSecurityException || e.getMessage() != null && e.getMessage().contains("BadPadding")) {
                throw new Permanent("could not decrypt " + url + ": " + e.getMessage());
            }
            throw new Retryable("transfer of " + url + " broke off: " + e.getMessage());
        }
        ObjectNode encryptedSum = crypto == null ? null : checksum(encrypted, encryptedDigest);
        ObjectNode plainSum = checksum(plain, plainDigest);
        if (encrypted != null && !encrypted.value.equalsIgnoreCase(encryptedSum.get("value").asText())) {
            throw new Retryable("encrypted checksum mismatch: expected " + encrypted.algorithm + " " + encrypted.value
                    + ", got " + encryptedSum.get("value").asText());
        }
        if (plain != null && !plain.value.equalsIgnoreCase(plainSum.get("value").asText())) {
            throw new Retryable("plaintext checksum mismatch: expected " + plain.algorithm + " " + plain.value
                    + ", got " + plainSum.get("value").asText());
        }
        return new Result(encryptedSum, plainSum);
    }

    private static ObjectNode checksum(Expected expected, MessageDigest digest) {
        ObjectNode sum = JSON.createObjectNode();
        sum.put("algorithm", expected == null ? "MD5" : expected.algorithm);
        sum.put("value", HexFormat.of().formatHex(digest.digest()));
        return sum;
    }

    private static MessageDigest digest(String algorithm) throws Permanent {
        String name = switch (algorithm == null ? "MD5" : algorithm) {
            case "MD5" -> "MD5";
            case "SHA1" -> "SHA-1";
            case "SHA256" -> "SHA-256";
            default -> throw new Permanent("unsupported checksum algorithm: " + algorithm);
        };
        try {
            return MessageDigest.getInstance(name);
        } catch (NoSuchAlgorithmException e) {
            throw new Permanent("checksum algorithm not available: " + name);
        }
    }

    private ObjectNode status(String fileId, List<String> errors, long transferred, long lost, int attempts,
                              double secs, ObjectNode encryptedSum, ObjectNode plainSum) {
        ObjectNode s = JSON.createObjectNode();
        s.put("id", fileId);
        s.put("status", errors.isEmpty() ? "OK" : "ERROR");
        ObjectNode stat = s.putObject("statistic");
        stat.put("duration_secs", secs);
        stat.put("bytes_transferred", transferred);
        stat.put("bytes_lost", lost);
        stat.put("attempts_made", attempts);
        stat.put("part_count", 1);
        stat.put("bytes_per_second", secs > 0 ? transferred / secs : 0);
        if (encryptedSum != null) {
            s.set("encrypted_checksum", encryptedSum);
        }
        if (plainSum != null) {
            s.set("plaintext_checksum", plainSum);
        }
        // The runner reads a present error list as failure, so an OK file has none.
        if (!errors.isEmpty()) {
            ArrayNode list = s.putArray("error_messages");
            errors.forEach(list::add);
        }
        return s;
    }

    private static ObjectNode message(String requestId, String level, String text, Map<String, String> otherInfo) {
        ObjectNode m = JSON.createObjectNode();
        m.put("request_id", requestId);
        m.put("level", level);
        m.put("message", text);
        if (otherInfo != null) {
            ObjectNode info = m.putObject("other_info");
            otherInfo.forEach(info::put);
        }
        return m;
    }

    private void send(String type, ObjectNode body) {
        ObjectNode wrapper = JSON.createObjectNode();
        wrapper.set(type, body);
        synchronized (out) {
            out.println(wrapper.toString());
            out.flush();
        }
    }

    /** Level 0 errors, 1 info and warnings, 2 debug, 3 trace; warnings and errors always show. */
    private void log(int level, String tag, String text) {
        if (level > verbosity && !(tag.trim().equals("WARN") || tag.equals("ERROR"))) {
            return;
        }
        String line = String.format("%5s %s", tag.trim(), text);
        synchronized (System.err) {
            System.err.println(withTime ? OffsetDateTime.now() + " " + line : line);
        }
    }

    /** A failure another attempt may cure. */
    static final class Retryable extends Exception {
        Retryable(String msg) {
            super(msg);
        }
    }

    /** A failure no further attempt cures. */
    static final class Permanent extends Exception {
        Permanent(String msg) {
            super(msg);
        }
    }

    /** An expected checksum from the request: algorithm MD5, SHA1 or SHA256 and a hex value. */
    record Expected(String algorithm, String value) {
        static Expected of(JsonNode node) {
            if (node == null || !node.isObject() || !node.hasNonNull("value")) {
                return null;
            }
            return new Expected(node.path("algorithm").asText("MD5"), node.get("value").asText());
        }
    }

    /** AES-128: the key from encryption_key_b64, the IV the first 16 bytes of the body. */
    record Crypto(byte[] key) {
        static Crypto of(String algorithm, String keyB64) throws Permanent {
            if (algorithm == null) {
                return null;
            }
            if (!algorithm.equals("AES-128")) {
                throw new Permanent("unsupported encryption algorithm: " + algorithm);
            }
            if (keyB64 == null) {
                throw new Permanent("encryption_algorithm " + algorithm + " without encryption_key_b64");
            }
            byte[] key;
            try {
                key = Base64.getMimeDecoder().decode(keyB64);
            } catch (IllegalArgumentException e) {
                throw new Permanent("encryption_key_b64 is not base64");
            }
            if (key.length != 16) {
                throw new Permanent("an AES-128 key has 16 bytes, not " + key.length);
            }
            return new Crypto(key);
        }

        InputStream decrypting(InputStream in) throws IOException {
            byte[] iv = in.readNBytes(16);
            if (iv.length != 16) {
                throw new IOException("the body is shorter than its IV");
            }
            try {
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
                return new CipherInputStream(in, cipher);
            } catch (java.security.GeneralSecurityException e) {
                throw new IOException(e);
            }
        }
    }

    /** Counts the bytes read from the network into received[0]. */
    static final class CountingInputStream extends java.io.FilterInputStream {
        private final long[] received;

        CountingInputStream(InputStream in, long[] received) {
            super(in);
            this.received = received;
        }

        @Override
        public int read() throws IOException {
            int b = super.read();
            if (b >= 0) {
                received[0]++;
            }
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int n = super.read(b, off, len);
            if (n > 0) {
                received[0] += n;
            }
            return n;
        }
    }
}
