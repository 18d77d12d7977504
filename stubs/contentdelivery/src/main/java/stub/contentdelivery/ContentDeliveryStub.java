// Stands in for the remote content-delivery web service: JSON-RPC 2.0 over HTTP POST on 127.0.0.1 at the
// paths the program's JSON-RPC endpoints name, a GET of the same paths answering the JSON schema the
// program's diagnostic expects, and the object store that takes the HTTP transport's part uploads.
//
//   java -jar contentdelivery-stub.jar --port N --data DIR [--hold-part P]    (port 0 picks a free port)
//   --hold-part P: every PUT of part P to the object store is held unanswered (an upload cut off midway).
//
// The data folder DIR (JSON lists; missing files are empty lists, the stand-in writes the ones it keeps):
//   providers.json  [{longName, shortName, publicId, type?: "software", applications?: [...], encodingHouse?: true,
//                     preferredTransports?: ["HTTP"]}]
//   users.json      [{username, password, providers: [shortName...]}]
//   apikeys.json    [{keyId, issuerId, publicKey: "-----BEGIN PUBLIC KEY-----...", providers: [...], audience?}]
//   items.json      [{provider, vendorId, appleId, kind: "video"..., title, releaseDate, type, airDate, status?}]
//   artists.json    [{artistName, appleId, type, genre, locale, isCurated, whenCreated, titles: [{name, adamId, contentProvider}]}]
//   schemas/NAME-TYPE.rng, schemas/STATIC.*   the schemas generateSchema hands out
//   kept by the stand-in: uploads.json, reservations.json, tickets.json, tokens.json (generateAppleConnectToken), reports.json (+ reports/), ehusers.json,
//   artist-tokens.json, artist-bindings.json, packages/PROVIDER/VENDORID.itmsp/ (the last package received),
//   incoming/NEWPACKAGENAME/ (HTTP parts and committed files), transport-area/PROVIDER/incoming/ (DirectSANMove).
package stub.contentdelivery;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public final class ContentDeliveryStub {
    /** The path prefix of the program's three JSON-RPC endpoints (encoding house, producer, software). */
    static final String RPC_PATH = "/WebObjects/MZLabelService.woa/json/";
    static final String OBJECT_STORE_PATH = "/objectstore/";
    /** Where the Aspera transport's files arrive (the FASP manager stand-in PUTs each file here). */
    static final String ASPERA_PATH = "/aspera/";
    /** Where the Talveno transports' files arrive (the transfer engine stand-in PUTs each file here). */
    static final String TALVENO_PATH = "/talveno/";

    private final HttpServer server;
    private final Service service;

    public ContentDeliveryStub(int port, Path data) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        service = new Service(new Store(data), "http://127.0.0.1:" + server.getAddress().getPort());
        server.createContext(RPC_PATH, this::rpc);
        server.createContext(OBJECT_STORE_PATH, ex -> {
            try {
                service.objectStore(ex);
            } catch (RuntimeException e) {
                e.printStackTrace();
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext(ASPERA_PATH, ex -> {
            try {
                service.aspera(ex);
            } catch (RuntimeException e) {
                e.printStackTrace();
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext(TALVENO_PATH, ex -> {
            try {
                service.talveno(ex);
            } catch (RuntimeException e) {
                e.printStackTrace();
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void start() {
        server.start();
    }

    /** Holds the object store's PUTs of part {@code partNumber} (0: none); held PUTs are then answered 503, unstored. */
    public void holdPart(long partNumber) {
        service.holdPart = partNumber;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        int port = 0;
        Path data = null;
        long holdPart = 0;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[++i]);
                case "--data" -> data = Path.of(args[++i]);
                case "--hold-part" -> holdPart = Long.parseLong(args[++i]);
                default -> {
                    System.err.println("usage: java -jar contentdelivery-stub.jar --port N --data DIR [--hold-part P]");
                    System.exit(2);
                }
            }
        }
        if (data == null) {
            System.err.println("usage: java -jar contentdelivery-stub.jar --port N --data DIR [--hold-part P]");
            System.exit(2);
        }
        ContentDeliveryStub stub = new ContentDeliveryStub(port, data);
        stub.holdPart(holdPart);
        stub.start();
        System.out.println("content-delivery stand-in listening on http://127.0.0.1:" + stub.port() + RPC_PATH
                + " (data " + data.toAbsolutePath() + ")");
        System.out.flush();
    }

    private void rpc(HttpExchange ex) throws IOException {
        try {
            if ("GET".equals(ex.getRequestMethod())) {
                // The program's web-service test: a JSON schema of the methods served here.
                Map<String, Object> schema = new LinkedHashMap<>();
                schema.put("$schema", "http://json-schema.org/draft-07/schema#");
                schema.put("title", "JSON-RPC 2.0 request");
                schema.put("type", "object");
                schema.put("required", List.of("jsonrpc", "method", "id"));
                schema.put("properties", Map.of("jsonrpc", Map.of("const", "2.0"),
                        "method", Map.of("enum", service.methodNames()), "params", Map.of("type", "object")));
                send(ex, 200, "application/schema+json", Store.JSON.writeValueAsBytes(schema));
                return;
            }
            if (!"POST".equals(ex.getRequestMethod())) {
                send(ex, 405, "text/plain", "only POST and GET".getBytes(StandardCharsets.UTF_8));
                return;
            }
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, Object> response = service.handle(ex, body);
            // One line per call on standard output: the method and how it ended.
            Object outcome = response.containsKey("error") ? response.get("error")
                    : response.get("result") instanceof Map<?, ?> r && Boolean.FALSE.equals(r.get(Service.responseMember("successKey")))
                    ? r.get(Service.responseMember("errorMessageKey")) : "ok";
            System.out.println(java.time.Instant.now() + " " + ex.getRequestURI().getPath() + " " + service.lastMethod.get() + ": " + outcome);
            send(ex, 200, "application/json; charset=UTF-8", Store.JSON.writeValueAsBytes(response));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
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
