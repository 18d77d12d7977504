// Stands in for the remote REST services the software uploads and asset packs use: App Store Connect
// (apps, background assets, their versions and upload files), Content Delivery (builds, build delivery
// files, metrics and logging) and the session service (actors), JSON:API over HTTP on 127.0.0.1, with
// the part uploads their upload operations point at. It keeps what it is given in its data folder
// (apps.json is the catalogue it serves: [{"id", "bundleId", "name", "sku", "provider" (short name), "platform"?
// (IOS when not given, MAC_OS, TV_OS, VISION_OS)}];
// users.json, apikeys.json, providers.json and tokens.json are the accounts, shared with the
// content-delivery stand-in) and processes an upload file when it is committed: the
// parts are joined and checked against the size and MD5 the client declared.
//
//   java -jar rest-stub.jar --port N --data DIR [--part-size BYTES] [--forward URL]   (port 0: a free port)
//
// With --forward, every other path is passed on to that server (the content-delivery stand-in), so the
// program's data-center settings can point all its services at one address.
package stub.rest;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * Serves JSON:API resources out of the JSON files kept by Data. handle turns an /iris/provider/ or
 * /provider/ prefix into a team id, passes resources not served here to the forward server,
 * authenticates the caller, narrows the caller's providers to that team, and lets route dispatch
 * on the method plus a path pattern such as "GET builds/{id}". Upload files offer PUT operations
 * on /restupload/<id>/<part> of this server, and uploadPart stores each part under uploads/<id>. A
 * PATCH with uploaded=true on a file still awaiting upload joins the parts into received/<id> and
 * marks it COMPLETE or FAILED, which the build and version views then report.
 */
public final class RestStub {
    static final String UPLOAD_PATH = "/restupload/";
    static final String BUILD_FILES = "buildDeliveryFiles";
    static final String ASSET_FILES = "backgroundAssetUploadFiles";

    /** An answer other than 200: status, error code and detail, as a JSON:API error document. */
    static final class Http extends RuntimeException {
        final int status;
        final String code;

        Http(int status, String code, String detail) {
            super(detail);
            this.status = status;
            this.code = code;
        }
    }

    record Account(String name, List<String> providers) { }

    /** The resources served here; calls for others go to the forward server, when there is one. */
    static final Set<String> RESOURCES = Set.of("actors", "apps", "backgroundAssets", "backgroundAssetVersions",
            ASSET_FILES, "builds", BUILD_FILES, "metricsAndLogging");

    private final Data data;
    private final long partSize;
    private final Forward forward;

    RestStub(Path dir, long partSize, Forward forward) throws IOException {
        this.data = new Data(dir);
        this.partSize = partSize;
        this.forward = forward;
    }

    /**
     * Adds the REST endpoints and the part uploads to a server; with a forward URL, every other path
     * (and REST resources not served here) goes to that server.
     */
    public static void install(HttpServer server, Path dir, long partSize, String forwardUrl) throws IOException {
        Forward forward = forwardUrl == null ? null : new Forward(URI.create(forwardUrl));
        RestStub stub = new RestStub(dir, partSize, forward);
        if (forward != null) {
            server.createContext("/", forward);
        }
        server.createContext("/v1/", stub::handle);
        server.createContext("/iris/", stub::handle);
        server.createContext("/provider/", stub::handle);
        server.createContext(UPLOAD_PATH, stub::handle);
    }

    public static void main(String[] args) throws Exception {
        int port = 0;
        Path dir = null;
        long partSize = 5L * 1024 * 1024;
        String forward = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[++i]);
                case "--data" -> dir = Path.of(args[++i]);
                case "--part-size" -> partSize = Long.parseLong(args[++i]);
                case "--forward" -> forward = args[++i];
                default -> dir = null;
            }
        }
        if (dir == null || partSize <= 0) {
            System.err.println("usage: java -jar rest-stub.jar --port N --data DIR [--part-size BYTES] [--forward URL]");
            System.exit(2);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        install(server, dir, partSize, forward);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("REST stand-in listening on http://127.0.0.1:" + server.getAddress().getPort()
                + "/v1/ (data " + dir.toAbsolutePath() + ")");
        System.out.flush();
    }

    // ------------------------------------------------------------------ request handling

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            if (path.startsWith(UPLOAD_PATH)) {
                uploadPart(ex, path.substring(UPLOAD_PATH.length()).split("/"));
                return;
            }
            String team = ex.getRequestHeaders().getFirst("x-connect-team-id");
            // App Store Connect scopes a call to a provider with /iris/provider/<id>, Content Delivery with /provider/<id>.
            String scope = path.startsWith("/iris/provider/") ? "/iris/provider/" : path.startsWith("/provider/") ? "/provider/" : null;
            if (scope != null) {
                String[] p = path.substring(scope.length()).split("/", 2);
                team = p[0];
                path = "/" + (p.length > 1 ? p[1] : "");
            }
            if (!path.startsWith("/v1/")) {
                throw new Http(404, "NOT_FOUND", "The path " + path + " does not exist.");
            }
            if (forward != null && !RESOURCES.contains(path.substring("/v1/".length()).split("/")[0])) {
                forward.handle(ex);
                return;
            }
            Account account = authenticate(ex);
            List<String> providers = providers(account, team);
            Map<String, List<String>> query = query(ex.getRequestURI().getRawQuery());
            String[] s = path.substring("/v1/".length()).split("/");
            String method = ex.getRequestMethod();
            Map<String, Object> body = "POST".equals(method) || "PATCH".equals(method) ? body(ex) : Map.of();
            Object answer = route(method, s, query, body, providers, account, base(ex));
            send(ex, "POST".equals(method) ? 201 : 200, answer);
        } catch (Http h) {
            send(ex, h.status, Map.of("errors", List.of(error(h.status, h.code, h.getMessage()))));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, Map.of("errors", List.of(error(500, "UNEXPECTED_ERROR", String.valueOf(e)))));
        }
    }

    private Object route(String method, String[] s, Map<String, List<String>> q, Map<String, Object> body,
            List<String> providers, Account account, String base) {
        String res = s[0];
        String id = s.length > 1 ? s[1] : null;
        String rel = s.length > 2 ? s[2] : null;
        switch (method + " " + res + (id == null ? "" : "/{id}") + (rel == null ? "" : "/" + rel)) {
            case "GET actors":
                return actors(account, providers);
            case "GET apps":
                return doc(apps(providers).stream().filter(a -> matches(q, "filter[bundleId]", Data.str(a, "bundleId"), true))
                        .map(this::app).toList());
            case "GET apps/{id}":
                return doc(app(app(id, providers)));
            case "GET apps/{id}/backgroundAssets": {
                app(id, providers);
                List<Map<String, Object>> assets = data.list("backgroundAssets").stream()
                        .filter(a -> id.equals(Data.str(a, "appId")))
                        .filter(a -> matches(q, "filter[assetPackIdentifier]", Data.str(a, "assetPackIdentifier"), false))
                        .map(this::asset).toList();
                return paged(assets);
            }
            case "POST backgroundAssets":
                return doc(asset(createAsset(body, providers)));
            case "GET backgroundAssets/{id}/versions":
                return paged(versions(id, q, providers));
            case "POST backgroundAssetVersions":
                return doc(version(createVersion(body, providers)));
            case "GET backgroundAssetVersions/{id}":
                return doc(version(version(id, providers)));
            case "GET backgroundAssetVersions/{id}/backgroundAssetUploadFiles":
                version(id, providers);
                return doc(data.list(ASSET_FILES).stream().filter(f -> id.equals(Data.str(f, "versionId")))
                        .map(f -> uploadFile(f, base)).toList());
            case "POST backgroundAssetUploadFiles":
                return doc(uploadFile(createAssetFile(body, providers), base));
            case "GET backgroundAssetUploadFiles/{id}":
                return doc(uploadFile(assetFile(id, providers), base));
            case "PATCH backgroundAssetUploadFiles/{id}":
                return doc(uploadFile(update(ASSET_FILES, assetFile(id, providers), body), base));
            case "GET builds":
                return doc(data.list("builds").stream()
                        .filter(b -> visible(Data.str(b, "appId"), providers))
                        .filter(b -> matches(q, "filter[app]", Data.str(b, "appId"), false))
                        .filter(b -> matches(q, "filter[version]", Data.str(b, "version"), false))
                        .filter(b -> matches(q, "filter[preReleaseVersion.platform]", Data.str(b, "platform"), false))
                        .map(this::build).toList());
            case "POST builds":
                return doc(build(createBuild(body, providers)));
            case "GET builds/{id}":
                return doc(build(build(id, providers)));
            case "GET builds/{id}/buildDeliveryFiles":
                build(id, providers);
                return doc(data.list(BUILD_FILES).stream().filter(f -> id.equals(Data.str(f, "buildId")))
                        .map(f -> uploadFile(f, base)).toList());
            case "POST buildDeliveryFiles":
                return doc(uploadFile(createBuildFile(body, providers), base));
            case "PATCH buildDeliveryFiles/{id}":
                return doc(uploadFile(update(BUILD_FILES, buildFile(id, providers), body), base));
            case "POST metricsAndLogging": {
                Map<String, Object> record = new LinkedHashMap<>(attributes(body));
                record.put("id", UUID.randomUUID().toString());
                data.put("metricsAndLogging", record);
                return doc(Map.of("type", "metricsAndLogging", "id", record.get("id")));
            }
            default:
                throw new Http(404, "NOT_FOUND", "The resource " + method + " /v1/" + String.join("/", s) + " does not exist.");
        }
    }

    // ------------------------------------------------------------------ accounts

    /** An API key's ES256 token (Authorization: Bearer), else the session cookie the cliff tool's token fills. */
    @SuppressWarnings("unchecked")
    private Account authenticate(HttpExchange ex) {
        String authorization = ex.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.startsWith("Bearer ")) {
            String[] parts = authorization.substring(7).trim().split("\\.");
            try {
                Base64.Decoder b64 = Base64.getUrlDecoder();
                Map<String, Object> header = Data.JSON.readValue(b64.decode(parts[0]), Map.class);
                Map<String, Object> claims = Data.JSON.readValue(b64.decode(parts[1]), Map.class);
                Map<String, Object> key = data.find("apikeys", k -> Objects.equals(Data.str(header, "kid"), Data.str(k, "keyId")))
                        .orElseThrow(() -> new Http(401, "NOT_AUTHORIZED", "The API key is not known."));
                String pem = Data.str(key, "publicKey").replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
                PublicKey publicKey = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(pem)));
                Signature verifier = Signature.getInstance("SHA256withECDSAinP1363Format");
                verifier.initVerify(publicKey);
                verifier.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
                long exp = claims.get("exp") instanceof Number n ? n.longValue() : 0;
                // The App Store Connect API also requires the aud claim appstoreconnect-v1 and
                // rejects tokens that expire more than 20 minutes ahead. This stub checks only the
                // signature, that iss matches the key's issuer and that exp is still in the
                // future.
                if (!verifier.verify(b64.decode(parts[2])) || !Objects.equals(Data.str(key, "issuerId"), Data.str(claims, "iss"))
                        || exp <= Instant.now().getEpochSecond()) {
                    throw new Http(401, "NOT_AUTHORIZED", "The API token is not valid.");
                }
                return new Account("apikey:" + Data.str(key, "keyId"), Data.strings(key, "providers"));
            } catch (Http h) {
                throw h;
            } catch (Exception e) {
                throw new Http(401, "NOT_AUTHORIZED", "The API token is malformed: " + e.getMessage());
            }
        }
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        if (cookie != null) {
            for (String c : cookie.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].startsWith("myacinfo")) {
                    return tokenAccount(kv[1]);
                }
            }
        }
        throw new Http(401, "NOT_AUTHORIZED", "Authentication credentials are missing or invalid.");
    }

    /**
     * A token issued for a user (tokens.json: {"token", "username"}), or one the cliff tool made,
     * "ENV.base64url(address).seconds": the user with that address.
     */
    private Account tokenAccount(String token) {
        String[] p = token.split("\\.");
        String address;
        try {
            address = p.length == 3 ? new String(Base64.getUrlDecoder().decode(p[1]), StandardCharsets.UTF_8) : "";
        } catch (IllegalArgumentException e) {
            address = "";
        }
        address = data.find("tokens", t -> token.equals(Data.str(t, "token"))).map(t -> Data.str(t, "username")).orElse(address);
        String user = address;
        Map<String, Object> record = data.find("users", u -> user.equalsIgnoreCase(Data.str(u, "username")))
                .orElseThrow(() -> new Http(401, "NOT_AUTHORIZED", "The session token is not valid."));
        return new Account(Data.str(record, "username"), Data.strings(record, "providers"));
    }

    /** The provider a provider-scoped call names (by public id), else all of the account's. */
    private List<String> providers(Account account, String team) {
        if (team == null) {
            return account.providers();
        }
        return account.providers().stream().filter(p -> team.equals(publicId(p))).findFirst().map(List::of)
                .orElseThrow(() -> new Http(403, "FORBIDDEN_ERROR", "The provider " + team + " is not associated with your account."));
    }

    private String publicId(String shortName) {
        return data.find("providers", p -> shortName.equals(Data.str(p, "shortName")))
                .map(p -> Data.str(p, "publicId"))
                .orElse(UUID.nameUUIDFromBytes(("provider:" + shortName).getBytes(StandardCharsets.UTF_8)).toString());
    }

    private Map<String, Object> actors(Account account, List<String> providers) {
        List<Object> included = new ArrayList<>();
        List<Object> links = new ArrayList<>();
        for (String shortName : providers) {
            Map<String, Object> record = data.find("providers", p -> shortName.equals(Data.str(p, "shortName"))).orElse(Map.of());
            Map<String, Object> attrs = new LinkedHashMap<>();
            attrs.put("shortName", shortName);
            attrs.put("developerTeamId", Objects.requireNonNullElse(Data.str(record, "developerTeamId"), shortName));
            attrs.put("name", Objects.requireNonNullElse(Data.str(record, "name"), shortName));
            included.add(Map.of("type", "providers", "id", publicId(shortName), "attributes", attrs));
            links.add(Map.of("type", "providers", "id", publicId(shortName)));
        }
        Map<String, Object> actor = Map.of("type", "actors", "id", account.name(),
                "relationships", Map.of("provider", Map.of("data", links.isEmpty() ? List.of() : links.get(0))));
        return Map.of("data", List.of(actor), "included", included);
    }

    // ------------------------------------------------------------------ apps and builds

    private List<Map<String, Object>> apps(List<String> providers) {
        return data.list("apps").stream().filter(a -> providers.contains(Data.str(a, "provider"))).toList();
    }

    private Map<String, Object> app(String id, List<String> providers) {
        return apps(providers).stream().filter(a -> id.equals(Data.str(a, "id"))).findFirst()
                .orElseThrow(() -> new Http(404, "NOT_FOUND", "There is no app with id " + id + "."));
    }

    private boolean visible(String appId, List<String> providers) {
        return apps(providers).stream().anyMatch(a -> Objects.equals(appId, Data.str(a, "id")));
    }

    private Map<String, Object> app(Map<String, Object> a) {
        Map<String, Object> attrs = new LinkedHashMap<>();
        attrs.put("name", Data.str(a, "name"));
        attrs.put("bundleId", Data.str(a, "bundleId"));
        attrs.put("sku", Data.str(a, "sku"));
        return resource("apps", Data.str(a, "id"), attrs, null);
    }

    private Map<String, Object> createBuild(Map<String, Object> body, List<String> providers) {
        Map<String, Object> attrs = attributes(body);
        String appId = relationshipId(body, "app");
        app(appId, providers);
        String version = required(attrs, "cfBundleVersion");
        String platform = required(attrs, "platform");
        if (data.find("builds", b -> appId.equals(Data.str(b, "appId")) && version.equals(Data.str(b, "version"))
                && platform.equals(Data.str(b, "platform"))).isPresent()) {
            throw new Http(409, "ENTITY_ERROR.ATTRIBUTE.INVALID.DUPLICATE", "A build with version " + version + " already exists.");
        }
        Map<String, Object> build = new LinkedHashMap<>();
        build.put("id", UUID.randomUUID().toString());
        build.put("appId", appId);
        build.put("version", version);
        build.put("shortVersion", Data.str(attrs, "cfBundleShortVersionString"));
        build.put("platform", platform);
        build.put("createdDate", Instant.now().toString());
        data.put("builds", build);
        return build;
    }

    private Map<String, Object> build(String id, List<String> providers) {
        return data.byId("builds", id).filter(b -> visible(Data.str(b, "appId"), providers))
                .orElseThrow(() -> new Http(404, "NOT_FOUND", "There is no build with id " + id + "."));
    }

    /** PROCESSING once the build's asset arrived whole, FAILED if it arrived broken, else waiting. */
    private Map<String, Object> build(Map<String, Object> b) {
        String id = Data.str(b, "id");
        List<String> assetStates = data.list(BUILD_FILES).stream()
                .filter(f -> id.equals(Data.str(f, "buildId")) && "ASSET".equals(Data.str(f, "assetType")))
                .map(f -> Data.str(f, "state")).toList();
        String state = assetStates.contains("COMPLETE") ? "PROCESSING" : assetStates.contains("FAILED") ? "FAILED" : "WAITING_FOR_UPLOAD";
        Map<String, Object> attrs = new LinkedHashMap<>();
        attrs.put("version", Data.str(b, "version"));
        attrs.put("cfBundleShortVersionString", Data.str(b, "shortVersion"));
        attrs.put("platform", Data.str(b, "platform"));
        attrs.put("processingState", state);
        attrs.put("uploadedDate", Data.str(b, "createdDate"));
        return resource("builds", id, attrs, Map.of("app", Map.of("data", Map.of("type", "apps", "id", Data.str(b, "appId")))));
    }

    private Map<String, Object> buildFile(String id, List<String> providers) {
        Map<String, Object> file = data.byId(BUILD_FILES, id)
                .orElseThrow(() -> new Http(404, "NOT_FOUND", "There is no build delivery file with id " + id + "."));
        build(Data.str(file, "buildId"), providers);
        return file;
    }

    private Map<String, Object> createBuildFile(Map<String, Object> body, List<String> providers) {
        String buildId = relationshipId(body, "build");
        build(buildId, providers);
        Map<String, Object> file = newFile(attributes(body));
        file.put("buildId", buildId);
        file.put("uti", Data.str(attributes(body), "uti"));
        data.put(BUILD_FILES, file);
        return file;
    }

    // ------------------------------------------------------------------ background assets

    private Map<String, Object> asset(String id, List<String> providers) {
        Map<String, Object> asset = data.byId("backgroundAssets", id)
                .orElseThrow(() -> new Http(404, "NOT_FOUND", "There is no background asset with id " + id + "."));
        app(Data.str(asset, "appId"), providers);
        return asset;
    }

    private Map<String, Object> asset(Map<String, Object> a) {
        Map<String, Object> attrs = new LinkedHashMap<>();
        attrs.put("assetPackIdentifier", Data.str(a, "assetPackIdentifier"));
        attrs.put("archived", Boolean.FALSE);
        attrs.put("createdDate", Data.str(a, "createdDate"));
        return resource("backgroundAssets", Data.str(a, "id"), attrs,
                Map.of("app", Map.of("data", Map.of("type", "apps", "id", Data.str(a, "appId")))));
    }

    private Map<String, Object> createAsset(Map<String, Object> body, List<String> providers) {
        String appId = relationshipId(body, "app");
        app(appId, providers);
        String packId = required(attributes(body), "assetPackIdentifier");
        if (data.find("backgroundAssets", a -> appId.equals(Data.str(a, "appId")) && packId.equals(Data.str(a, "assetPackIdentifier"))).isPresent()) {
            throw new Http(409, "ENTITY_ERROR.ATTRIBUTE.INVALID.DUPLICATE", "The asset pack " + packId + " already exists.");
        }
        Map<String, Object> asset = new LinkedHashMap<>();
        asset.put("id", UUID.randomUUID().toString());
        asset.put("appId", appId);
        asset.put("assetPackIdentifier", packId);
        asset.put("createdDate", Instant.now().toString());
        data.put("backgroundAssets", asset);
        return asset;
    }

    /** Newest first when sorted by -version. */
    private List<Map<String, Object>> versions(String assetId, Map<String, List<String>> q, List<String> providers) {
        asset(assetId, providers);
        Comparator<Map<String, Object>> byNumber = Comparator.comparingInt(v -> Integer.parseInt(Data.str(v, "version")));
        List<Map<String, Object>> versions = new ArrayList<>(data.list("backgroundAssetVersions").stream()
                .filter(v -> assetId.equals(Data.str(v, "assetId")))
                .filter(v -> matches(q, "filter[version]", Data.str(v, "version"), false)).toList());
        versions.sort(q.getOrDefault("sort", List.of("")).get(0).startsWith("-") ? byNumber.reversed() : byNumber);
        int limit = q.containsKey("limit") ? Integer.parseInt(q.get("limit").get(0)) : versions.size();
        return versions.stream().limit(limit).map(this::version).toList();
    }

    private Map<String, Object> version(String id, List<String> providers) {
        Map<String, Object> version = data.byId("backgroundAssetVersions", id)
                .orElseThrow(() -> new Http(404, "NOT_FOUND", "There is no background asset version with id " + id + "."));
        asset(Data.str(version, "assetId"), providers);
        return version;
    }

    /** COMPLETE once its asset file arrived whole, FAILED if broken, else awaiting the upload. */
    private Map<String, Object> version(Map<String, Object> v) {
        String id = Data.str(v, "id");
        List<String> assetStates = data.list(ASSET_FILES).stream()
                .filter(f -> id.equals(Data.str(f, "versionId")) && "ASSET".equals(Data.str(f, "assetType")))
                .map(f -> Data.str(f, "state")).toList();
        Map<String, Object> attrs = new LinkedHashMap<>();
        attrs.put("version", Data.str(v, "version"));
        attrs.put("state", assetStates.contains("COMPLETE") ? "COMPLETE" : assetStates.contains("FAILED") ? "FAILED" : "AWAITING_UPLOAD");
        attrs.put("createdDate", Data.str(v, "createdDate"));
        Map<String, Object> asset = data.byId("backgroundAssets", Data.str(v, "assetId")).orElse(Map.of());
        attrs.put("platforms", List.of(data.byId("apps", Data.str(asset, "appId")).map(a -> Data.str(a, "platform")).orElse("IOS")));
        return resource("backgroundAssetVersions", id, attrs,
                Map.of("backgroundAsset", Map.of("data", Map.of("type", "backgroundAssets", "id", Data.str(v, "assetId")))));
    }

    /** The next version number of the asset pack. */
    private Map<String, Object> createVersion(Map<String, Object> body, List<String> providers) {
        String assetId = relationshipId(body, "backgroundAsset");
        asset(assetId, providers);
        int next = data.list("backgroundAssetVersions").stream().filter(v -> assetId.equals(Data.str(v, "assetId")))
                .mapToInt(v -> Integer.parseInt(Data.str(v, "version"))).max().orElse(0) + 1;
        Map<String, Object> version = new LinkedHashMap<>();
        version.put("id", UUID.randomUUID().toString());
        version.put("assetId", assetId);
        version.put("version", String.valueOf(next));
        version.put("createdDate", Instant.now().toString());
        data.put("backgroundAssetVersions", version);
        return version;
    }

    private Map<String, Object> assetFile(String id, List<String> providers) {
        Map<String, Object> file = data.byId(ASSET_FILES, id)
                .orElseThrow(() -> new Http(404, "NOT_FOUND", "There is no background asset upload file with id " + id + "."));
        version(Data.str(file, "versionId"), providers);
        return file;
    }

    private Map<String, Object> createAssetFile(Map<String, Object> body, List<String> providers) {
        String versionId = relationshipId(body, "backgroundAssetVersion");
        version(versionId, providers);
        Map<String, Object> file = newFile(attributes(body));
        file.put("versionId", versionId);
        data.put(ASSET_FILES, file);
        return file;
    }

    // ------------------------------------------------------------------ upload files and parts

    private Map<String, Object> newFile(Map<String, Object> attrs) {
        Map<String, Object> file = new LinkedHashMap<>();
        file.put("id", UUID.randomUUID().toString());
        file.put("assetType", required(attrs, "assetType"));
        file.put("fileName", required(attrs, "fileName"));
        if (!(attrs.get("fileSize") instanceof Number size) || size.longValue() < 0) {
            throw new Http(409, "ENTITY_ERROR.ATTRIBUTE.INVALID", "fileSize is required.");
        }
        file.put("fileSize", ((Number) attrs.get("fileSize")).longValue());
        file.put("sourceFileChecksum", Data.str(attrs, "sourceFileChecksum"));
        file.put("state", "AWAITING_UPLOAD");
        return file;
    }

    /** sourceFileChecksum sets the checksum; uploaded=true commits: the parts are joined and checked. */
    private Map<String, Object> update(String kind, Map<String, Object> file, Map<String, Object> body) {
        Map<String, Object> attrs = attributes(body);
        if (attrs.containsKey("sourceFileChecksum")) {
            file.put("sourceFileChecksum", Data.str(attrs, "sourceFileChecksum"));
        }
        if (Boolean.TRUE.equals(attrs.get("uploaded")) && "AWAITING_UPLOAD".equals(Data.str(file, "state"))) {
            List<Object> errors = new ArrayList<>();
            try {
                Path received = join(file);
                String md5 = md5(received);
                if (Files.size(received) != ((Number) file.get("fileSize")).longValue()) {
                    errors.add(Map.of("code", "90010", "description", "The file " + Data.str(file, "fileName")
                            + " arrived with " + Files.size(received) + " bytes, not " + file.get("fileSize") + "."));
                } else if (!md5.equalsIgnoreCase(Objects.requireNonNullElse(Data.str(file, "sourceFileChecksum"), ""))) {
                    errors.add(Map.of("code", "90011", "description", "The checksum of " + Data.str(file, "fileName")
                            + " is " + md5 + ", not " + Data.str(file, "sourceFileChecksum") + "."));
                }
            } catch (IOException e) {
                errors.add(Map.of("code", "90012", "description", e.getMessage()));
            }
            file.put("state", errors.isEmpty() ? "COMPLETE" : "FAILED");
            file.put("errors", errors);
        }
        data.put(kind, file);
        return file;
    }

    private Path partsDir(String fileId) {
        return data.dir.resolve("uploads").resolve(fileId);
    }

    /** The parts in order, into received/<id>/<file name>; a missing part fails. */
    private Path join(Map<String, Object> file) throws IOException {
        String id = Data.str(file, "id");
        Path target = data.dir.resolve("received").resolve(id).resolve(Path.of(Data.str(file, "fileName")).getFileName());
        Files.createDirectories(target.getParent());
        long size = ((Number) file.get("fileSize")).longValue();
        try (OutputStream out = Files.newOutputStream(target)) {
            for (int part = 1; part <= parts(size); part++) {
                Path p = partsDir(id).resolve(String.valueOf(part));
                if (!Files.exists(p)) {
                    throw new IOException("Part " + part + " of " + Data.str(file, "fileName") + " was not uploaded.");
                }
                Files.copy(p, out);
            }
        }
        return target;
    }

    private long parts(long size) {
        return Math.max(1, (size + partSize - 1) / partSize);
    }

    private void uploadPart(HttpExchange ex, String[] s) throws IOException {
        if (!"PUT".equals(ex.getRequestMethod()) || s.length != 2) {
            throw new Http(405, "METHOD_NOT_ALLOWED", "Parts are uploaded with PUT /restupload/<file>/<part>.");
        }
        String id = s[0];
        Map<String, Object> file = data.byId(BUILD_FILES, id).or(() -> data.byId(ASSET_FILES, id))
                .orElseThrow(() -> new Http(404, "NOT_FOUND", "There is no upload file " + id + "."));
        if (!"AWAITING_UPLOAD".equals(Data.str(file, "state"))) {
            throw new Http(409, "STATE_ERROR", "The upload file " + id + " is not awaiting an upload.");
        }
        int part = Integer.parseInt(s[1]);
        long size = ((Number) file.get("fileSize")).longValue();
        if (part < 1 || part > parts(size)) {
            throw new Http(404, "NOT_FOUND", "The upload file " + id + " has no part " + part + ".");
        }
        byte[] bytes = ex.getRequestBody().readAllBytes();
        long expected = Math.min(partSize, size - (part - 1) * partSize);
        if (bytes.length != expected) {
            throw new Http(400, "PARAMETER_ERROR", "Part " + part + " must have " + expected + " bytes, not " + bytes.length + ".");
        }
        Files.createDirectories(partsDir(id));
        Files.write(partsDir(id).resolve(String.valueOf(part)), bytes, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        ex.getResponseHeaders().set("ETag", "\"" + md5(bytes) + "\"");
        ex.sendResponseHeaders(200, -1);
        ex.close();
    }

    /** The file as a resource with its upload operations, and the entity tag (MD5) of each part received. */
    private Map<String, Object> uploadFile(Map<String, Object> f, String base) {
        String id = Data.str(f, "id");
        long size = ((Number) f.get("fileSize")).longValue();
        Map<String, Object> state = new LinkedHashMap<>();
        state.put("state", Data.str(f, "state"));
        state.put("errors", f.getOrDefault("errors", List.of()));
        state.put("warnings", List.of());
        Map<String, Object> attrs = new LinkedHashMap<>();
        attrs.put("assetType", Data.str(f, "assetType"));
        attrs.put("fileName", Data.str(f, "fileName"));
        attrs.put("fileSize", size);
        attrs.put("sourceFileChecksum", Data.str(f, "sourceFileChecksum"));
        attrs.put("uti", Data.str(f, "uti"));
        attrs.put("assetDeliveryState", state);
        List<Object> operations = new ArrayList<>();
        for (int part = 1; part <= parts(size); part++) {
            long offset = (part - 1) * partSize;
            Map<String, Object> op = new LinkedHashMap<>();
            op.put("method", "PUT");
            // Real upload operations point at external storage URLs. Here every part goes back to
            // this server's /restupload/ path, under the host the client named in its Host header.
            op.put("url", base + UPLOAD_PATH + id + "/" + part);
            op.put("length", Math.min(partSize, size - offset));
            op.put("offset", offset);
            op.put("partNumber", part);
            op.put("requestHeaders", List.of(Map.of("name", "Content-Type", "value", "application/octet-stream")));
            Path uploaded = partsDir(id).resolve(String.valueOf(part));
            if (Files.exists(uploaded)) {
                try {
                    op.put("entityTag", md5(uploaded));
                } catch (IOException e) {
                    throw new java.io.UncheckedIOException(e);
                }
            }
            operations.add(op);
        }
        attrs.put("uploadOperations", operations);
        return resource(f.containsKey("buildId") ? BUILD_FILES : ASSET_FILES, id, attrs, null);
    }

    // ------------------------------------------------------------------ JSON:API helpers

    private static Map<String, Object> resource(String type, String id, Map<String, Object> attrs, Map<String, Object> relationships) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("type", type);
        r.put("id", id);
        r.put("attributes", attrs);
        if (relationships != null) {
            r.put("relationships", relationships);
        }
        return r;
    }

    private static Map<String, Object> doc(Object data) {
        return Map.of("data", data);
    }

    private static Map<String, Object> paged(List<?> data) {
        // Unlike the real API, which pages results and adds next links, this stub returns every
        // match in one page with no links and reports the match count as the limit.
        return Map.of("data", data, "meta", Map.of("paging", Map.of("total", data.size(), "limit", Math.max(1, data.size()))));
    }

    private static Map<String, Object> error(int status, String code, String detail) {
        return Map.of("id", UUID.randomUUID().toString(), "status", String.valueOf(status), "code", code,
                "title", status == 404 ? "The specified resource does not exist" : "The request could not be completed",
                "detail", detail);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> attributes(Map<String, Object> body) {
        Object d = body.get("data");
        Object a = d instanceof Map<?, ?> m ? m.get("attributes") : null;
        return a instanceof Map<?, ?> ? (Map<String, Object>) a : Map.of();
    }

    private static String relationshipId(Map<String, Object> body, String name) {
        Object d = body.get("data");
        Object r = d instanceof Map<?, ?> m ? m.get("relationships") : null;
        Object rel = r instanceof Map<?, ?> m ? m.get(name) : null;
        Object rd = rel instanceof Map<?, ?> m ? m.get("data") : null;
        Object id = rd instanceof Map<?, ?> m ? m.get("id") : null;
        if (id == null) {
            throw new Http(409, "ENTITY_ERROR.RELATIONSHIP.REQUIRED", "The relationship " + name + " is required.");
        }
        return String.valueOf(id);
    }

    private static String required(Map<String, Object> attrs, String name) {
        String v = Data.str(attrs, name);
        if (v == null || v.isBlank()) {
            throw new Http(409, "ENTITY_ERROR.ATTRIBUTE.REQUIRED", "The attribute " + name + " is required.");
        }
        return v;
    }

    /** A filter is a comma-separated list of values; no filter matches everything. */
    private static boolean matches(Map<String, List<String>> q, String filter, String value, boolean ignoreCase) {
        List<String> wanted = q.get(filter);
        if (wanted == null) {
            return true;
        }
        return wanted.stream().flatMap(w -> List.of(w.split(",")).stream())
                .anyMatch(w -> ignoreCase ? w.equalsIgnoreCase(value) : w.equals(value));
    }

    private static Map<String, List<String>> query(String raw) {
        Map<String, List<String>> q = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                q.computeIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), k -> new ArrayList<>())
                        .add(kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return q;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> body(HttpExchange ex) throws IOException {
        byte[] bytes = ex.getRequestBody().readAllBytes();
        try {
            return bytes.length == 0 ? Map.of() : Data.JSON.readValue(bytes, Map.class);
        } catch (IOException e) {
            throw new Http(400, "PARAMETER_ERROR.INVALID", "The request body is not JSON: " + e.getMessage());
        }
    }

    private static String base(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return "http://" + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort());
    }

    private static String md5(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String md5(Path file) throws IOException {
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

    private static void send(HttpExchange ex, int status, Object body) throws IOException {
        byte[] bytes = Data.JSON.writeValueAsBytes(body);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
