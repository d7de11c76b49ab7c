/*
 * Stand-in for the app's outside servers, which no machine here has: its playgrounds REST service
 * (server.example and playgroundsmap.example), its photo host (images.example) and the Overpass
 * interpreters (lz4.overpass-api.de, z.overpass-api.de, overpass.kumi.systems). One HTTPS server on
 * 127.0.0.1:443 answers for all of them and routes by path only. Clients resolve the names through
 * stubs/hosts (-Djdk.net.hosts.file) and trust the key made at the first start
 * (-Djavax.net.ssl.trustStore=<standin.keystore> -Djavax.net.ssl.trustStorePassword=<standin.password>).
 * Map data is read from standin/playgrounds.osm and server-side records from standin/seed.json on the
 * class path; everything else is kept in memory only.
 *
 * System properties: standin.keystore (default target/standin.jks), standin.password (default
 * changeit), standin.port (default 443).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.*;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

public final class StandInServer {
    /** The names the certificate is made for; stubs/hosts maps each of them to 127.0.0.1. */
    public static final String[] NAMES = {"localhost", "server.example", "playgroundsmap.example",
            "images.example", "lz4.overpass-api.de", "z.overpass-api.de", "overpass.kumi.systems"};
    private static final String REST = "/PlaygroundsServer/rest/playgrounds/";
    /** Set while a server runs in this JVM, so a second class loader (e.g. a Robolectric sandbox) reuses it. */
    private static final String RUNNING_PROPERTY = "standin.running";
    private static final Pattern PG_JSON = Pattern.compile("/pg/([^/]+)\\.json");
    private static final Pattern OVERPASS = Pattern.compile("\\s*(node|way)\\[leisure=playground\\]"
            + "\\(([^,()]+),([^,()]+),([^,()]+),([^,()]+)\\)\\s*;\\s*out\\s*;(\\s*>\\s*;\\s*out\\s*;)?\\s*");

    private static StandInServer running;

    private static final class OsmNode {
        String id, lat, lon;
        final Map<String, String> tags = new LinkedHashMap<>();
    }

    private static final class OsmWay {
        String id;
        final List<String> refs = new ArrayList<>();
        final Map<String, String> tags = new LinkedHashMap<>();
    }

    /** What the server knows of one playground beyond the map data. */
    private static final class Record {
        String displayName, description, features;
        final Map<String, Rating> ratings = new LinkedHashMap<>(); // by user id
        final List<Photo> photos = new ArrayList<>();
    }

    private static final class Rating {
        double rating;
        String description;
        long time;
    }

    private static final class Photo {
        int pk;
        String userId, filename, thumbnailFilename;
    }

    private static final class Reply {
        final int code;
        final String type;
        final byte[] body;

        Reply(int code, String type, byte[] body) { this.code = code; this.type = type; this.body = body; }
    }

    private final HttpsServer server; // null in a handle to a server that another class loader runs
    private final ExecutorService pool;
    private final ObjectMapper mapper = new ObjectMapper();
    private final Map<String, OsmNode> nodes = new LinkedHashMap<>();
    private final Map<String, OsmWay> ways = new LinkedHashMap<>();
    private final Map<String, Record> records = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final List<String[]> reports = new ArrayList<>();
    private int nextPk = 1;

    private StandInServer(boolean serve) throws Exception {
        if (!serve) {
            server = null;
            pool = null;
            return;
        }
        loadOsm();
        loadSeed();
        SSLContext ssl = sslContext(); // before binding, so a failure here leaves the port free
        int port = Integer.parseInt(System.getProperty("standin.port", "443"));
        InetAddress loopback = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
        server = HttpsServer.create(new InetSocketAddress(loopback, port), 32);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "standin-http");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server, or returns the one already running in this class loader. */
    public static synchronized StandInServer start() {
        // A handle to another class loader's server is dropped once that server has stopped.
        if (running != null && (running.server != null || System.getProperty(RUNNING_PROPERTY) != null)) return running;
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        try {
            if (System.getProperty(RUNNING_PROPERTY) != null) return running = new StandInServer(false);
            running = new StandInServer(true);
            System.setProperty(RUNNING_PROPERTY, "https://127.0.0.1:" + running.server.getAddress().getPort());
            return running;
        } catch (IOException e) {
            throw new UncheckedIOException("stand-in server failed to start: " + e, e);
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server failed to start: " + e, e);
        }
    }

    /** Stops the server and frees the port; a handle to another class loader's server only forgets it. */
    public void stop() {
        synchronized (StandInServer.class) {
            if (server != null && running == this) {
                server.stop(0);
                pool.shutdownNow();
                System.clearProperty(RUNNING_PROPERTY);
            }
            if (running == this) running = null;
        }
    }

    public static void main(String[] args) throws InterruptedException {
        StandInServer s = start();
        System.out.println("StandInServer ready on " + System.getProperty(RUNNING_PROPERTY)
                + " (keystore " + keystorePath() + ")" + (s.server == null ? " [reused]" : ""));
        new CountDownLatch(1).await();
    }

    // ---- TLS -------------------------------------------------------------------------------------

    private static String keystorePath() {
        return System.getProperty("standin.keystore", "target/standin.jks");
    }

    /**
     * Loads the key from standin.keystore, first making it with the JDK's keytool if the file is missing
     * (or holds a certificate that has expired, as the key is only made valid for a few days).
     */
    private static SSLContext sslContext() throws Exception {
        File file = new File(keystorePath());
        char[] password = System.getProperty("standin.password", "changeit").toCharArray();
        if (!file.exists()) makeKey(file, new String(password));
        KeyStore ks = loadKeyStore(file, password);
        try {
            ((X509Certificate) ks.getCertificate("standin")).checkValidity();
        } catch (CertificateException e) {
            if (!file.delete()) throw new IOException("cannot replace " + file, e);
            makeKey(file, new String(password));
            ks = loadKeyStore(file, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, password);
        SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE"); // the JDK's, even if Conscrypt is installed
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static KeyStore loadKeyStore(File file, char[] password) throws Exception {
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(file)) {
            ks.load(in, password);
        }
        return ks;
    }

    private static void makeKey(File file, String password) throws Exception {
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot make " + dir);
        StringBuilder san = new StringBuilder("SAN=");
        for (String name : NAMES) san.append("dns:").append(name).append(',');
        san.append("ip:127.0.0.1");
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "5", "-dname", "CN=standin.example", "-ext", san.toString(),
                "-storetype", "JKS", "-keystore", file.getPath(), "-storepass", password, "-keypass", password)
                .redirectErrorStream(true).start();
        String out = new String(readAll(p.getInputStream()), StandardCharsets.UTF_8);
        if (p.waitFor() != 0 || !file.exists()) throw new IOException("keytool failed: " + out);
    }

    // ---- data ------------------------------------------------------------------------------------

    private void loadOsm() throws Exception {
        try (InputStream in = resource("playgrounds.osm")) {
            org.w3c.dom.Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            for (Element e : elements(doc.getDocumentElement(), "node")) {
                OsmNode n = new OsmNode();
                n.id = e.getAttribute("id");
                n.lat = e.getAttribute("lat");
                n.lon = e.getAttribute("lon");
                readTags(e, n.tags);
                nodes.put(n.id, n);
            }
            for (Element e : elements(doc.getDocumentElement(), "way")) {
                OsmWay w = new OsmWay();
                w.id = e.getAttribute("id");
                for (Element nd : elements(e, "nd")) w.refs.add(nd.getAttribute("ref"));
                readTags(e, w.tags);
                ways.put(w.id, w);
            }
        }
    }

    private static void readTags(Element e, Map<String, String> tags) {
        for (Element t : elements(e, "tag")) tags.put(t.getAttribute("k"), t.getAttribute("v"));
    }

    private static List<Element> elements(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        NodeList all = parent.getElementsByTagName(name);
        for (int i = 0; i < all.getLength(); i++) list.add((Element) all.item(i));
        return list;
    }

    private void loadSeed() throws IOException {
        try (InputStream in = resource("seed.json")) {
            JsonNode root = mapper.readTree(in);
            for (Iterator<Map.Entry<String, JsonNode>> it = root.getFields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> e = it.next();
                Record r = recordOf(e.getKey());
                r.displayName = text(e.getValue(), "displayName");
                r.description = text(e.getValue(), "description");
                r.features = text(e.getValue(), "features");
            }
        }
    }

    private static InputStream resource(String name) throws IOException {
        InputStream in = StandInServer.class.getResourceAsStream("/standin/" + name);
        if (in == null) throw new IOException("standin/" + name + " is not on the class path");
        return in;
    }

    private Record recordOf(String playgroundId) {
        Record r = records.get(playgroundId);
        if (r == null) records.put(playgroundId, r = new Record());
        return r;
    }

    /** The OSM name tag of "node_<id>" or "way_<id>", or null. */
    private String osmName(String playgroundId) {
        Map<String, String> tags = null;
        if (playgroundId.startsWith("node_") && nodes.containsKey(playgroundId.substring(5))) {
            tags = nodes.get(playgroundId.substring(5)).tags;
        } else if (playgroundId.startsWith("way_") && ways.containsKey(playgroundId.substring(4))) {
            tags = ways.get(playgroundId.substring(4)).tags;
        }
        return tags == null ? null : tags.get("name");
    }

    /** As app.photo.UserIdentity.sha256Hex makes it. */
    static String sha256Hex(String data) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(data.getBytes(StandardCharsets.UTF_8));
            return String.format("%064x", new BigInteger(1, digest.digest()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- HTTP ------------------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            byte[] body = readAll(ex.getRequestBody());
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            synchronized (this) {
                reply = route(ex.getRequestMethod(), ex.getRequestURI().getPath(), query, body);
            }
        } catch (IllegalArgumentException | JsonProcessingException e) {
            reply = text(400, "bad request: " + e.getMessage());
        } catch (Exception e) {
            reply = text(500, "stand-in server error: " + e);
        }
        try {
            ex.getResponseHeaders().set("Content-Type", reply.type);
            ex.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
            ex.getResponseBody().write(reply.body);
        } finally {
            ex.close();
        }
    }

    private Reply route(String method, String path, Map<String, String> q, byte[] body) throws Exception {
        if (path.startsWith(REST)) {
            switch (method + " " + path.substring(REST.length())) {
                case "POST createuser":
                    return json(obj("id", UUID.randomUUID().toString()));
                case "PUT ratings":
                    return putRating(jsonBody(body));
                case "POST playground":
                    return editPlayground(jsonBody(body));
                case "POST photo":
                    return postPhoto(q.get("playgroundId"), q.get("userId"), body);
                case "DELETE photo":
                    return deletePhoto(q.get("pk"), q.get("userId"));
                case "GET report":
                    if (q.get("playgroundId") == null || q.get("type") == null) return text(400, "playgroundId and type needed");
                    reports.add(new String[]{q.get("playgroundId"), q.get("type"), q.get("userId")});
                    return json(obj());
                case "GET playgroundsWithPhotos":
                    return playgroundsWithPhotos();
                default:
                    return text(404, "no such call: " + method + " " + path);
            }
        }
        Matcher pg = PG_JSON.matcher(path);
        if (method.equals("GET") && pg.matches()) return playground(pg.group(1));
        if (method.equals("GET") && path.startsWith("/imgPg/")) {
            byte[] image = images.get(path.substring("/imgPg/".length()));
            return image == null ? text(404, "no such image") : new Reply(200, "image/jpeg", image);
        }
        // Real Overpass interpreters also take the query as a POST body. This one answers only a
        // GET with the query in the data parameter, so a POST falls through to the 404 below.
        if (method.equals("GET") && path.equals("/api/interpreter")) return overpass(q.get("data"));
        return text(404, "no such path: " + path);
    }

    private Reply putRating(JsonNode in) throws IOException {
        String userId = text(in, "userId"), playgroundId = text(in, "playgroundId");
        if (userId == null || playgroundId == null || in.get("rating") == null || !in.get("rating").isNumber()) {
            return text(400, "userId, playgroundId and a numeric rating needed");
        }
        Record r = recordOf(playgroundId);
        Rating rating = r.ratings.get(userId);
        if (rating == null) r.ratings.put(userId, rating = new Rating());
        rating.rating = in.get("rating").getDoubleValue();
        if (text(in, "description") != null) rating.description = text(in, "description");
        rating.time = System.currentTimeMillis();
        return json(obj());
    }

    private Reply editPlayground(JsonNode in) throws IOException {
        String playgroundId = text(in, "playgroundId");
        if (playgroundId == null || text(in, "userId") == null) return text(400, "userId and playgroundId needed");
        Record r = recordOf(playgroundId);
        if (in.has("displayName")) r.displayName = text(in, "displayName");
        if (in.has("description")) r.description = text(in, "description");
        return json(obj());
    }

    private Reply postPhoto(String playgroundId, String userId, byte[] body) throws IOException {
        if (playgroundId == null || playgroundId.isEmpty() || userId == null || userId.isEmpty()) {
            return text(400, "playgroundId and userId needed");
        }
        BufferedImage image;
        try {
            image = ImageIO.read(new ByteArrayInputStream(body));
        } catch (IOException e) {
            image = null;
        }
        if (image == null) return text(400, "the upload is not an image");
        Photo photo = new Photo();
        photo.pk = nextPk++;
        photo.userId = userId;
        String base = playgroundId + "_" + photo.pk + "_" + UUID.randomUUID().toString().substring(0, 8);
        photo.filename = base + ".jpg";
        photo.thumbnailFilename = base + "_thumb.jpg";
        images.put(photo.filename, body);
        images.put(photo.thumbnailFilename, thumbnail(image));
        recordOf(playgroundId).photos.add(photo);
        return json(obj("screenshotPk", photo.pk, "filename", photo.filename,
                "thumbnailFilename", photo.thumbnailFilename));
    }

    /** The image scaled down to at most 200 px on its longer side, as JPEG. */
    private static byte[] thumbnail(BufferedImage image) throws IOException {
        double scale = Math.min(1.0, 200.0 / Math.max(image.getWidth(), image.getHeight()));
        int w = Math.max(1, (int) Math.round(image.getWidth() * scale));
        int h = Math.max(1, (int) Math.round(image.getHeight() * scale));
        BufferedImage thumb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB); // JPEG has no alpha
        Graphics2D g = thumb.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(thumb, "jpg", out);
        return out.toByteArray();
    }

    private Reply deletePhoto(String pk, String userId) throws IOException {
        for (Record r : records.values()) {
            for (Iterator<Photo> it = r.photos.iterator(); it.hasNext(); ) {
                Photo p = it.next();
                if (!String.valueOf(p.pk).equals(pk)) continue;
                if (!p.userId.equals(userId)) return text(403, "photo " + pk + " belongs to another user");
                it.remove();
                images.remove(p.filename);
                images.remove(p.thumbnailFilename);
                return json(obj());
            }
        }
        return text(404, "no photo " + pk);
    }

    private Reply playgroundsWithPhotos() throws IOException {
        List<String> ids = new ArrayList<>();
        for (String id : new TreeSet<>(records.keySet())) {
            if (!records.get(id).photos.isEmpty()) ids.add(id);
        }
        return json(obj("playgroundIds", ids));
    }

    private Reply playground(String id) throws IOException {
        Record r = records.get(id);
        if (r == null) return text(404, "nothing known of " + id);
        double sum = 0;
        List<ObjectNode> ratings = new ArrayList<>(), photos = new ArrayList<>();
        for (Map.Entry<String, Rating> e : r.ratings.entrySet()) {
            Rating rating = e.getValue();
            sum += rating.rating;
            ratings.add(obj("rating", rating.rating, "description", rating.description,
                    "creationDate", rating.time, "ah", sha256Hex(id + e.getKey())));
        }
        for (Photo p : r.photos) {
            photos.add(obj("pk", p.pk, "filename", p.filename,
                    "thumbnailFilename", p.thumbnailFilename, "ah", sha256Hex(id + p.userId)));
        }
        return json(obj("playgroundId", id, "name", osmName(id), "displayName", r.displayName,
                "description", r.description, "features", r.features,
                "rating", r.ratings.isEmpty() ? 0.0 : sum / r.ratings.size(), "photos", photos, "userRatings", ratings));
    }

    /** Answers the two Overpass QL queries that PlaygroundsLoader sends, as OSM XML. */
    private Reply overpass(String data) {
        Matcher m = OVERPASS.matcher(data == null ? "" : data);
        // A real interpreter runs any Overpass QL. Here a query of any other shape is refused with
        // 400, including one that adds settings such as an output format or a timeout in front.
        if (!m.matches()) return text(400, "the stand-in interpreter only knows node[leisure=playground](s,w,n,e);out; "
                + "and way[leisure=playground](s,w,n,e);out;>;out;");
        double[] box = new double[4];
        try {
            for (int i = 0; i < 4; i++) box[i] = Double.parseDouble(m.group(i + 2).trim());
        } catch (NumberFormatException e) {
            return text(400, "bad bounding box");
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<osm version=\"0.6\" generator=\"standin\">\n");
        TreeMap<Long, OsmNode> members = new TreeMap<>();
        if (m.group(1).equals("node")) {
            // Nodes and ways are written in the order they appear in playgrounds.osm, whereas
            // Overpass sorts its output by id by default. Only the member nodes of the way query
            // are sorted by id, through the TreeMap.
            for (OsmNode n : nodes.values()) {
                if (isPlayground(n.tags) && inside(n, box)) writeNode(xml, n);
            }
        } else {
            for (OsmWay w : ways.values()) {
                boolean hit = false;
                // A way is found only when one of its own nodes lies in the box. Overpass also
                // finds a way whose segment merely crosses the box while all of its nodes lie
                // outside.
                for (String ref : w.refs) hit |= nodes.containsKey(ref) && inside(nodes.get(ref), box);
                if (!isPlayground(w.tags) || !hit) continue;
                xml.append("  <way id=\"").append(w.id).append("\">\n");
                for (String ref : w.refs) {
                    xml.append("    <nd ref=\"").append(ref).append("\"/>\n");
                    if (nodes.containsKey(ref)) members.put(Long.parseLong(ref), nodes.get(ref));
                }
                writeTags(xml, w.tags);
                xml.append("  </way>\n");
            }
            // Member nodes are written whether or not they lie in the box, as with Overpass
            // recursion. A referenced node that playgrounds.osm lacks is left out without notice,
            // where a real interpreter would return it.
            if (m.group(6) != null) for (OsmNode n : members.values()) writeNode(xml, n);
        }
        xml.append("</osm>\n");
        return new Reply(200, "application/osm3s+xml", xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static boolean isPlayground(Map<String, String> tags) {
        return "playground".equals(tags.get("leisure"));
    }

    private static boolean inside(OsmNode n, double[] box) { // box: south, west, north, east
        double lat = Double.parseDouble(n.lat), lon = Double.parseDouble(n.lon);
        return lat >= box[0] && lon >= box[1] && lat <= box[2] && lon <= box[3];
    }

    private static void writeNode(StringBuilder xml, OsmNode n) {
        xml.append("  <node id=\"").append(n.id).append("\" lat=\"").append(n.lat)
                .append("\" lon=\"").append(n.lon).append(n.tags.isEmpty() ? "\"/>\n" : "\">\n");
        if (n.tags.isEmpty()) return;
        writeTags(xml, n.tags);
        xml.append("  </node>\n");
    }

    private static void writeTags(StringBuilder xml, Map<String, String> tags) {
        for (Map.Entry<String, String> t : tags.entrySet()) {
            xml.append("    <tag k=\"").append(escape(t.getKey())).append("\" v=\"")
                    .append(escape(t.getValue())).append("\"/>\n");
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- small helpers ---------------------------------------------------------------------------

    private Reply json(JsonNode node) throws IOException {
        return new Reply(200, "application/json; charset=utf-8", mapper.writeValueAsBytes(node));
    }

    /** A JSON object of the given keys and values, in that order; null values stay as null. */
    private ObjectNode obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return mapper.valueToTree(map);
    }

    private JsonNode jsonBody(byte[] body) throws IOException {
        JsonNode node = body.length == 0 ? null : mapper.readTree(new ByteArrayInputStream(body));
        if (node == null || !node.isObject()) throw new IllegalArgumentException("a JSON object is needed");
        return node;
    }

    private static Reply text(int code, String message) {
        return new Reply(code, "text/plain; charset=utf-8", (message + "\n").getBytes(StandardCharsets.UTF_8));
    }

    private static String text(JsonNode node, String field) {
        JsonNode v = node == null ? null : node.get(field);
        return v == null || v.isNull() ? null : v.asText();
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            q.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
