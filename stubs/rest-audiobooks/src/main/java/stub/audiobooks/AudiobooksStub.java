// Stands in for the content-delivery REST service's audiobook API (as 035's AudiobooksApi and
// AudiobookDownloadsApi call it) and for the installer channel of -Dasu.channels.root.url, on 127.0.0.1:
//   GET  [/provider/{publicProviderId}]/v1/audiobooks?filter[lastUpdatedDate]=START..[END]&filter[vendorId]=a,b&limit=N
//   GET  [/provider/{publicProviderId}]/v1/audiobooks/{id}    (Accept: application/vnd.apple.w3-audiobook+json
//                                                            gives the W3C audiobook manifest, application/json the resource)
//   POST [/provider/{publicProviderId}]/v1/audiobookDownloads  (the program's RSA public key in attributes.publicKey):
//        each file of the audiobook encrypted with a fresh AES-128 key (body = 16-byte IV + AES/CBC/PKCS5 cipher
//        text), the key wrapped with that RSA key (RSA/ECB/PKCS1Padding), MD5 sums of the encrypted and plain bytes,
//        a URL under /files/ and the x-download-token header that URL asks for
//   GET  /files/{token}
//   GET  /asu/{version}/installers/manifest.json and /asu/{version}/installers/{file}  (no authentication)
// The REST calls need the program's credentials, checked against the accounts the content-delivery
// stand-in keeps in the same data folder: an API key's ES256 token (Authorization: Bearer; apikeys.json)
// or the session cookie myacinfo from its generateAppleConnectToken (tokens.json, users.json). An account
// sees the audiobooks of its providers (providers.json gives the public id of the provider paths). Any
// other path goes to --forward URL when given (the JSON-RPC stand-in), since the program sends REST and
// JSON-RPC calls to one data-center host.
//
//   java -jar rest-audiobooks-stub.jar --port N --data DIR [--forward URL] [--page-size N]   (port 0: a free port)
// or AudiobooksStub.start(port, DIR, forwardUrl, pageSize) from a test.
//
// DIR/audiobooks.json: [{"id", "vendorId", "name", "provider" (short name), "lastUpdatedDate",
//   "readingOrder": [{"file" (relative to DIR), "encodingFormat", "name"}], "resources": [{"file", "encodingFormat", "rel"}]}]
// DIR/installers/{version}/*.sh|*.pkg|*.exe: the installers; the manifest (sizes, MD5 sums, platforms from the
//   extension and an arch word in the name) is made from the files present.
package stub.audiobooks;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AudiobooksStub {
    static final ObjectMapper JSON = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);
    static final String W3_TYPE = "application/vnd.apple.w3-audiobook+json";
    private static final Set<String> HOP_BY_HOP = Set.of("connection", "content-length", "host", "transfer-encoding",
            "keep-alive", "upgrade", "expect", "te", "trailer", "proxy-authorization", "proxy-authenticate");

    private final Path data;
    private final String forward;
    private final int pageSize;
    private final String base;
    private final SecureRandom random = new SecureRandom();
    private final HttpClient http = HttpClient.newHttpClient();
    /** The encrypted files handed out by audiobookDownloads, by URL token. */
    private final Map<String, Served> served = new ConcurrentHashMap<>();

    private record Served(String secret, byte[] body) {}

    /** An error the REST API answers with its status and a JSON:API errors document. */
    static final class ApiError extends RuntimeException {
        final int status;
        final String code;

        ApiError(int status, String code, String detail) {
            super(detail);
            this.status = status;
            this.code = code;
        }
    }

    private AudiobooksStub(HttpServer server, Path data, String forward, int pageSize) {
        this.data = data.toAbsolutePath();
        this.forward = forward == null ? null : forward.replaceAll("/+$", "");
        this.pageSize = pageSize;
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static void main(String[] args) throws Exception {
        int port = 0;
        int pageSize = 50;
        Path data = null;
        String forward = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[++i]);
                case "--data" -> data = Path.of(args[++i]);
                case "--forward" -> forward = args[++i];
                case "--page-size" -> pageSize = Integer.parseInt(args[++i]);
                default -> usage();
            }
        }
        if (data == null) {
            usage();
        }
        HttpServer server = start(port, data, forward, pageSize);
        int p = server.getAddress().getPort();
        System.out.println("audiobooks REST stand-in listening on http://127.0.0.1:" + p
                + " (installers: -Dasu.channels.root.url=http://127.0.0.1:" + p + "/asu, data "
                + data.toAbsolutePath() + (forward == null ? "" : ", other paths to " + forward) + ")");
        System.out.flush();
    }

    /** A started server on 127.0.0.1 (port 0: a free one) that passes other paths to forward when not null. */
    public static HttpServer start(int port, Path data, String forward, int pageSize) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new AudiobooksStub(server, data, forward, pageSize)::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    private static void usage() {
        System.err.println("usage: java -jar rest-audiobooks-stub.jar --port N --data DIR [--forward URL] [--page-size N]");
        System.exit(2);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            String method = ex.getRequestMethod();
            String rest = path;
            String provider = null;
            if (path.startsWith("/provider/")) {
                int slash = path.indexOf('/', "/provider/".length());
                if (slash > 0) {
                    provider = decode(path.substring("/provider/".length(), slash));
                    rest = path.substring(slash);
                }
            }
            if (rest.equals("/v1/audiobooks") || rest.startsWith("/v1/audiobooks/") || rest.equals("/v1/audiobookDownloads")) {
                Account account = authenticate(ex.getRequestHeaders());
                if (rest.equals("/v1/audiobooks") && method.equals("GET")) {
                    listAudiobooks(ex, catalog(account, provider));
                } else if (rest.startsWith("/v1/audiobooks/") && method.equals("GET")) {
                    getAudiobook(ex, catalog(account, provider), decode(rest.substring("/v1/audiobooks/".length())));
                } else if (rest.equals("/v1/audiobookDownloads") && method.equals("POST")) {
                    createDownload(ex, catalog(account, provider));
                } else {
                    throw new ApiError(405, "METHOD_NOT_ALLOWED", method + " is not allowed on " + rest);
                }
            } else if (path.startsWith("/files/") && method.equals("GET")) {
                serveFile(ex, path.substring("/files/".length()));
            } else if (path.startsWith("/asu/") && method.equals("GET")) {
                installers(ex, path.substring("/asu/".length()));
            } else if (forward != null) {
                forward(ex);
            } else {
                throw new ApiError(404, "NOT_FOUND", "no resource at " + path);
            }
        } catch (ApiError e) {
            Map<String, Object> error = new LinkedHashMap<>();
            error.put("id", java.util.UUID.randomUUID().toString());
            error.put("status", Integer.toString(e.status));
            error.put("code", e.code);
            error.put("title", e.status == 401 ? "Authentication credentials are missing or invalid." : "The request could not be served.");
            error.put("detail", e.getMessage());
            send(ex, e.status, "application/json", JSON.writeValueAsBytes(Map.of("errors", List.of(error))));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    record Account(String name, List<String> providers) {}

    /** The account of an API key's ES256 token (Authorization: Bearer) or of the session cookie myacinfo. */
    @SuppressWarnings("unchecked")
    private Account authenticate(Headers headers) {
        String authorization = headers.getFirst("Authorization");
        if (authorization != null && authorization.startsWith("Bearer ")) {
            String[] parts = authorization.substring(7).trim().split("\\.");
            try {
                Base64.Decoder b64 = Base64.getUrlDecoder();
                Map<String, Object> header = JSON.readValue(b64.decode(parts[0]), Map.class);
                Map<String, Object> claims = JSON.readValue(b64.decode(parts[1]), Map.class);
                Map<String, Object> key = records("apikeys").stream().filter(k -> Objects.equals(header.get("kid"), k.get("keyId")))
                        .findFirst().orElseThrow(() -> new ApiError(401, "NOT_AUTHORIZED", "The API key " + header.get("kid") + " is not known."));
                String pem = String.valueOf(key.get("publicKey")).replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
                PublicKey publicKey = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(pem)));
                Signature verifier = Signature.getInstance("SHA256withECDSAinP1363Format");
                verifier.initVerify(publicKey);
                verifier.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
                Object aud = claims.get("aud");
                long exp = claims.get("exp") instanceof Number n ? n.longValue() : 0;
                // Only alg, the signature, iss, aud and exp are checked here. An nbf or iat claim
                // is ignored, so a token whose nbf lies in the future is still accepted, whereas
                // JWT (RFC 7519) says such a token must not be accepted yet.
                if (!"ES256".equals(header.get("alg")) || !verifier.verify(b64.decode(parts[2]))
                        || !Objects.equals(key.get("issuerId"), claims.get("iss"))
                        || !("appstoreconnect-v1".equals(aud) || (aud instanceof List<?> l && l.contains("appstoreconnect-v1")))
                        || exp <= Instant.now().getEpochSecond()) {
                    throw new ApiError(401, "NOT_AUTHORIZED", "The API token is not valid.");
                }
                return new Account("apikey:" + key.get("keyId"), strings(key.get("providers")));
            } catch (ApiError e) {
                throw e;
            } catch (Exception e) {
                throw new ApiError(401, "NOT_AUTHORIZED", "The API token is malformed: " + e.getMessage());
            }
        }
        String cookie = headers.getFirst("Cookie");
        if (cookie != null) {
            for (String c : cookie.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("myacinfo")) {
                    String user = records("tokens").stream().filter(t -> kv[1].equals(t.get("token"))).map(t -> String.valueOf(t.get("username")))
                            .findFirst().orElseThrow(() -> new ApiError(401, "NOT_AUTHORIZED", "The session token is not valid."));
                    Map<String, Object> record = records("users").stream().filter(u -> user.equalsIgnoreCase(String.valueOf(u.get("username"))))
                            .findFirst().orElseThrow(() -> new ApiError(401, "NOT_AUTHORIZED", "The session token is not valid."));
                    return new Account(user, strings(record.get("providers")));
                }
            }
        }
        throw new ApiError(401, "NOT_AUTHORIZED", "Provide an API token or the session cookie.");
    }

    private static List<String> strings(Object list) {
        return list instanceof List<?> l ? l.stream().map(String::valueOf).toList() : List.of();
    }

    /** The records of DIR/name.json; none when the file does not exist. */
    private List<Map<String, Object>> records(String name) {
        Path file = data.resolve(name + ".json");
        if (!Files.exists(file)) {
            return List.of();
        }
        try {
            return JSON.readValue(file.toFile(), new TypeReference<List<Map<String, Object>>>() { });
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + file + ": " + e.getMessage(), e);
        }
    }

    // ---- audiobooks

    /**
     * The audiobooks the account may see: those of its providers, or of the one provider (by public id)
     * the path names, which must be one of them.
     */
    private List<Map<String, Object>> catalog(Account account, String providerPublicId) {
        List<String> providers = account.providers();
        if (providerPublicId != null) {
            String shortName = records("providers").stream().filter(p -> providerPublicId.equals(p.get("publicId")))
                    .map(p -> String.valueOf(p.get("shortName"))).findFirst()
                    .orElseThrow(() -> new ApiError(404, "NOT_FOUND", "There is no provider with the public id " + providerPublicId + "."));
            if (!providers.contains(shortName)) {
                throw new ApiError(403, "FORBIDDEN_ERROR", account.name() + " may not act for the provider " + shortName + ".");
            }
            providers = List.of(shortName);
        }
        List<String> allowed = providers;
        return records("audiobooks").stream().filter(a -> allowed.contains(String.valueOf(a.get("provider")))).toList();
    }

    private void listAudiobooks(HttpExchange ex, List<Map<String, Object>> catalog) throws IOException {
        Map<String, List<String>> query = query(ex.getRequestURI().getRawQuery());
        OffsetDateTime from = null;
        OffsetDateTime to = null;
        List<String> range = query.get("filter[lastUpdatedDate]");
        if (range != null) {
            if (range.size() != 1 || !range.getFirst().contains("..")) {
                throw new ApiError(400, "PARAMETER_ERROR.INVALID", "filter[lastUpdatedDate] is one range START..END or START..: " + range);
            }
            String[] ends = range.getFirst().split("\\.\\.", -1);
            from = date(ends[0]);
            to = ends[1].isEmpty() ? null : date(ends[1]);
        }
        List<String> vendorIds = query.get("filter[vendorId]");
        int limit = pageSize;
        if (query.containsKey("limit")) {
            try {
                limit = Integer.parseInt(query.get("limit").getFirst());
            } catch (NumberFormatException e) {
                throw new ApiError(400, "PARAMETER_ERROR.INVALID", "limit is a number: " + query.get("limit"));
            }
        }
        OffsetDateTime f = from;
        OffsetDateTime t = to;
        List<Map<String, Object>> page = catalog.stream()
                .filter(a -> vendorIds == null || vendorIds.contains(String.valueOf(a.get("vendorId"))))
                .filter(a -> {
                    if (f == null) {
                        return true;
                    }
                    OffsetDateTime updated = updated(a);
                    return !updated.isBefore(f) && (t == null || !updated.isAfter(t));
                })
                .sorted(Comparator.comparing(AudiobooksStub::updated).thenComparing(a -> String.valueOf(a.get("id"))))
                .limit(limit)
                .map(this::resource)
                .toList();
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("data", page);
        body.put("links", Map.of("self", base + ex.getRequestURI()));
        send(ex, 200, "application/json", JSON.writeValueAsBytes(body));
    }

    private static OffsetDateTime date(String text) {
        try {
            return OffsetDateTime.parse(text);
        } catch (DateTimeParseException e) {
            throw new ApiError(400, "PARAMETER_ERROR.INVALID", "not an ISO-8601 date and time with offset: " + text);
        }
    }

    private static OffsetDateTime updated(Map<String, Object> a) {
        return OffsetDateTime.parse(String.valueOf(a.get("lastUpdatedDate")));
    }

    private Map<String, Object> resource(Map<String, Object> a) {
        Map<String, Object> attributes = new LinkedHashMap<>();
        attributes.put("vendorId", a.get("vendorId"));
        attributes.put("name", a.get("name"));
        attributes.put("lastUpdatedDate", a.get("lastUpdatedDate"));
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("type", "audiobooks");
        r.put("id", a.get("id"));
        r.put("attributes", attributes);
        r.put("links", Map.of("self", base + "/v1/audiobooks/" + a.get("id")));
        return r;
    }

    private static Map<String, Object> find(List<Map<String, Object>> catalog, String id) {
        return catalog.stream().filter(a -> id.equals(a.get("id"))).findFirst()
                .orElseThrow(() -> new ApiError(404, "NOT_FOUND", "There is no audiobook with id " + id + "."));
    }

    private void getAudiobook(HttpExchange ex, List<Map<String, Object>> catalog, String id) throws IOException {
        Map<String, Object> a = find(catalog, id);
        String accept = ex.getRequestHeaders().getFirst("Accept");
        if (accept != null && accept.contains(W3_TYPE)) {
            Map<String, Object> w3 = new LinkedHashMap<>();
            w3.put("@context", List.of("https://schema.org", "https://www.w3.org/ns/pub-context"));
            w3.put("conformsTo", "https://www.w3.org/TR/audiobooks/");
            w3.put("type", "Audiobook");
            w3.put("id", "urn:" + a.get("vendorId"));
            w3.put("name", a.get("name"));
            w3.put("dateModified", a.get("lastUpdatedDate"));
            w3.put("readingOrder", entries(a, "readingOrder"));
            w3.put("resources", entries(a, "resources"));
            send(ex, 200, W3_TYPE, JSON.writeValueAsBytes(w3));
        } else {
            send(ex, 200, "application/json", JSON.writeValueAsBytes(Map.of("data", resource(a))));
        }
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> files(Map<String, Object> a, String key) {
        Object list = a.get(key);
        return list instanceof List<?> l ? (List<Map<String, Object>>) l : List.of();
    }

    /** The manifest entries of a file list: its fields but the local path, the name as URL, the size. */
    private List<Map<String, Object>> entries(Map<String, Object> a, String key) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> file : files(a, key)) {
            Path p = local(file);
            Map<String, Object> e = new LinkedHashMap<>(file);
            e.remove("file");
            e.put("url", p.getFileName().toString());
            try {
                e.put("fileSize", Files.size(p));
            } catch (IOException io) {
                throw new IllegalStateException("missing file " + p, io);
            }
            out.add(e);
        }
        return out;
    }

    private Path local(Map<String, Object> file) {
        Path p = data.resolve(String.valueOf(file.get("file"))).normalize();
        if (!p.startsWith(data)) {
            throw new IllegalStateException("file outside the data folder: " + file.get("file"));
        }
        return p;
    }

    private void createDownload(HttpExchange ex, List<Map<String, Object>> catalog) throws IOException {
        JsonNode body;
        try {
            body = JSON.readTree(ex.getRequestBody());
        } catch (IOException e) {
            throw new ApiError(400, "ENTITY_ERROR", "the body is not JSON: " + e.getMessage());
        }
        JsonNode d = body.path("data");
        if (!"audiobookDownloads".equals(d.path("type").asText())) {
            throw new ApiError(409, "ENTITY_ERROR.ATTRIBUTE.TYPE", "data.type must be audiobookDownloads");
        }
        String id = d.path("relationships").path("audiobook").path("data").path("id").asText(null);
        if (id == null) {
            throw new ApiError(409, "ENTITY_ERROR.RELATIONSHIP.REQUIRED", "relationships.audiobook.data.id is required");
        }
        PublicKey key;
        try {
            byte[] der = Base64.getDecoder().decode(d.path("attributes").path("publicKey").asText(""));
            key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
        } catch (Exception e) {
            throw new ApiError(409, "ENTITY_ERROR.ATTRIBUTE.INVALID", "attributes.publicKey is not a base64 X.509 RSA public key");
        }
        Map<String, Object> a = find(catalog, id);
        List<Map<String, Object>> fileDownloads = new ArrayList<>();
        for (Map<String, Object> file : Stream.concat(files(a, "readingOrder").stream(), files(a, "resources").stream()).toList()) {
            Path p = local(file);
            byte[] plain = Files.readAllBytes(p);
            byte[] aesKey = bytes(16);
            byte[] iv = bytes(16);
            byte[] encrypted;
            byte[] wrappedKey;
            try {
                Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
                aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(iv));
                byte[] cipherText = aes.doFinal(plain);
                encrypted = Arrays.copyOf(iv, 16 + cipherText.length);
                System.arraycopy(cipherText, 0, encrypted, 16, cipherText.length);
                Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                rsa.init(Cipher.ENCRYPT_MODE, key);
                wrappedKey = rsa.doFinal(aesKey);
            } catch (java.security.GeneralSecurityException e) {
                throw new ApiError(409, "ENTITY_ERROR.ATTRIBUTE.INVALID", "cannot encrypt for this public key: " + e.getMessage());
            }
            String token = HexFormat.of().formatHex(bytes(16));
            String secret = HexFormat.of().formatHex(bytes(16));
            served.put(token, new Served(secret, encrypted));
            Map<String, Object> fd = new LinkedHashMap<>();
            fd.put("fileName", p.getFileName().toString());
            fd.put("fileSize", (long) plain.length);
            fd.put("url", base + "/files/" + token);
            fd.put("requestHeaders", List.of(Map.of("name", "x-download-token", "value", secret)));
            fd.put("encryptedKey", Base64.getEncoder().encodeToString(wrappedKey));
            fd.put("encryptedFileChecksum", Map.of("value", md5(encrypted), "algorithm", "MD5"));
            fd.put("unencryptedFileChecksum", Map.of("value", md5(plain), "algorithm", "MD5"));
            fileDownloads.add(fd);
        }
        Map<String, Object> download = new LinkedHashMap<>();
        download.put("type", "audiobookDownloads");
        download.put("id", id);
        download.put("attributes", Map.of("files", fileDownloads));
        download.put("links", Map.of("self", base + "/v1/audiobookDownloads/" + id));
        send(ex, 201, "application/json", JSON.writeValueAsBytes(Map.of("data", download)));
    }

    private void serveFile(HttpExchange ex, String token) throws IOException {
        Served s = served.get(token);
        if (s == null) {
            throw new ApiError(404, "NOT_FOUND", "no file for this URL");
        }
        if (!s.secret.equals(ex.getRequestHeaders().getFirst("x-download-token"))) {
            throw new ApiError(403, "FORBIDDEN", "the x-download-token header of the download instructions is missing or wrong");
        }
        send(ex, 200, "application/octet-stream", s.body);
    }

    // ---- installers

    private void installers(HttpExchange ex, String rest) throws IOException {
        String[] parts = rest.split("/");
        if (parts.length != 3 || !parts[1].equals("installers")) {
            throw new ApiError(404, "NOT_FOUND", "no resource at /asu/" + rest);
        }
        String version = decode(parts[0]);
        Path dir = data.resolve("installers").resolve(version).normalize();
        if (!dir.startsWith(data.resolve("installers")) || !Files.isDirectory(dir)) {
            throw new ApiError(404, "NOT_FOUND", "no installers for version " + version);
        }
        String name = decode(parts[2]);
        if (name.equals("manifest.json")) {
            send(ex, 200, "application/json", JSON.writeValueAsBytes(manifest(version, dir)));
            return;
        }
        Path file = dir.resolve(name).normalize();
        if (!file.getParent().equals(dir) || !Files.isRegularFile(file) || platform(name) == null) {
            throw new ApiError(404, "NOT_FOUND", "no installer " + name + " for version " + version);
        }
        send(ex, 200, "application/octet-stream", Files.readAllBytes(file));
    }

    private Map<String, Object> manifest(String version, Path dir) throws IOException {
        List<Map<String, Object>> downloads = new ArrayList<>();
        try (Stream<Path> list = Files.list(dir)) {
            for (Path p : list.filter(Files::isRegularFile).sorted().toList()) {
                String name = p.getFileName().toString();
                Map<String, String> platform = platform(name);
                if (platform == null) {
                    continue;
                }
                Map<String, Object> d = new LinkedHashMap<>();
                d.put("id", name);
                d.put("fileName", name);
                d.put("fileSize", Files.size(p));
                d.put("plaintextChecksum", Map.of("algorithm", "MD5", "value", md5(Files.readAllBytes(p))));
                d.put("url", base + "/asu/" + version + "/installers/" + name);
                d.put("osArchPairs", List.of(platform));
                downloads.add(d);
            }
        }
        Map<String, Object> group = new LinkedHashMap<>();
        group.put("name", "itmstransporter.installer");
        group.put("downloads", downloads);
        Map<String, Object> manifest = new LinkedHashMap<>();
        manifest.put("version", version);
        manifest.put("dateGenerated", OffsetDateTime.now().withNano(0).toString());
        manifest.put("softwareGroups", List.of(group));
        return manifest;
    }

    /** The platform of an installer by its extension and an architecture word in its name; null if none. */
    static Map<String, String> platform(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        String os = lower.endsWith(".sh") ? "Linux" : lower.endsWith(".pkg") ? "Mac OS X" : lower.endsWith(".exe") ? "Windows" : null;
        if (os == null) {
            return null;
        }
        String arch = lower.matches(".*(x86_64|x86-64|amd64).*") ? "x86_64" : lower.matches(".*(arm64|aarch64).*") ? "arm64" : "any";
        return Map.of("osName", os, "arch", arch);
    }

    // ---- forwarding

    private void forward(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(forward + ex.getRequestURI()))
                .method(ex.getRequestMethod(), body.length == 0 ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
        ex.getRequestHeaders().forEach((name, values) -> {
            if (!HOP_BY_HOP.contains(name.toLowerCase(Locale.ROOT))) {
                values.forEach(v -> builder.header(name, v));
            }
        });
        HttpResponse<byte[]> response;
        try {
            response = http.send(builder.build(), HttpResponse.BodyHandlers.ofByteArray());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        } catch (IOException e) {
            send(ex, 502, "text/plain", ("cannot reach " + forward + ": " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
            return;
        }
        response.headers().map().forEach((name, values) -> {
            if (!HOP_BY_HOP.contains(name.toLowerCase(Locale.ROOT)) && !name.startsWith(":")) {
                ex.getResponseHeaders().put(name, values);
            }
        });
        send(ex, response.statusCode(), null, response.body());
    }

    // ---- helpers

    private byte[] bytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    static String md5(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** The query parameters, each value list split at commas (the csv form the client sends). */
    static Map<String, List<String>> query(String raw) {
        Map<String, List<String>> q = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return q;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            q.computeIfAbsent(name, k -> new ArrayList<>()).addAll(Arrays.asList(value.split(",")));
        }
        return q;
    }

    static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            ex.getResponseHeaders().set("Content-Type", contentType);
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
