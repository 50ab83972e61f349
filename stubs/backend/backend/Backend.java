/*
 * Stand-in for the app's backend (the maker's balancer and avatar-rendering API, which can't be
 * had): a plain in-process server, started by the tests and the start command, that lets the app's
 * code run. It answers from the requests it gets: uploaded photos are kept in memory and every GIF
 * and icon is drawn from them and from the ids asked for. It is not a renderer.
 *
 * It listens on 127.0.0.1 (balancer and certificate address), HTTP on port 80 and HTTPS on port
 * 443, and on 127.0.0.2 (API host), HTTPS only (root needed); stubs/hosts points the app's host names here
 * (-Djdk.net.hosts.file). The HTTPS certificates are signed by a stand-in CA made with the JDK's
 * keytool; the CA is served at the certificate address the app falls back to
 * (services.NetworkUtils.setupHttpClient), so the app comes to trust the balancer by its own means.
 * The API host also sends the CA as signed by a stand-in public root, which the test JVM trusts
 * (target/backend/trust.p12, made at build time by main), as a device trusts a public root.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Backend {
    /** The host the balancer hands out; stubs/hosts maps it here. */
    public static final String MAIN_HOST = "api.avatars.example";
    /** Sticker count of a collection (the gallery shows imageView00..17). */
    public static final int STICKERS = 18;

    private static final String[] FEATURES = {"hair", "glasses", "beard", "haircolor", "skincolor", "eyescolor"};
    private static final int[] FEATURE_COUNTS = {6, 4, 4, 6, 5, 5};
    private static final String STORE_PASS = "standin";
    private static final File KEYSTORE = new File("target/backend/backend.p12");
    private static final File CA_CERT = new File("target/backend/ca.der");
    private static final File API_KEYSTORE = new File("target/backend/api.p12");
    private static final File TRUST_STORE = new File("target/backend/trust.p12");

    private static Backend sRunning;

    /** Photos by id, scaled down on upload. */
    private final Map<String, BufferedImage> mPhotos = new ConcurrentHashMap<>();
    /** The feature ids of each id's last preview. */
    private final Map<String, int[]> mPreviews = new ConcurrentHashMap<>();
    /** The requests it got (path and query), in order. */
    private final List<String> mRequests = Collections.synchronizedList(new ArrayList<String>());
    /** Tokens registered with the balancer, in order. */
    private final List<String> mTokens = Collections.synchronizedList(new ArrayList<String>());
    /** Canned answers (status and body) a test set for requests whose path and query hold a part. */
    private final Map<String, Map.Entry<Integer, String>> mAnswers = new ConcurrentHashMap<>();
    private final AtomicLong mUploads = new AtomicLong();
    private final long mStartSeconds = System.currentTimeMillis() / 1000;
    private final List<HttpServer> mServers = new ArrayList<>();

    /** Starts the stand-in, or returns the one already running in this JVM. */
    public static synchronized Backend start() throws Exception {
        if (sRunning == null) {
            Backend backend = new Backend();
            backend.listen();
            sRunning = backend;
        }
        return sRunning;
    }

    /** Stops the running stand-in (the app then has no network). */
    public static synchronized void stop() {
        if (sRunning != null) {
            for (HttpServer server : sRunning.mServers) server.stop(0);
            sRunning = null;
        }
    }

    public List<String> tokens() {
        return new ArrayList<>(mTokens);
    }

    public List<String> requests() {
        return new ArrayList<>(mRequests);
    }

    /** From now on a request whose path and query hold part gets this answer (a null body: none). */
    public void answer(String part, int code, String body) {
        if (body == null) mAnswers.remove(part);
        else mAnswers.put(part, Map.entry(code, body));
    }

    private void listen() throws Exception {
        main(new String[0]);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext(KEYSTORE)));
        HttpsServer api = HttpsServer.create(new InetSocketAddress("127.0.0.2", 443), 0);
        api.setHttpsConfigurator(new HttpsConfigurator(sslContext(API_KEYSTORE)));
        for (HttpServer server : new HttpServer[]{HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0), https, api}) {
            server.createContext("/", this::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            mServers.add(server);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            mRequests.add(ex.getRequestURI().toString());
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            Map.Entry<Integer, String> canned = mAnswers.entrySet().stream().filter(a -> ex.getRequestURI().toString().contains(a.getKey()))
                    .map(Map.Entry::getValue).findFirst().orElse(null);
            if (canned != null) {
                send(ex, canned.getKey(), "application/json", canned.getValue().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/get.json")) {
                send(ex, 200, "application/json", ("{\"server\": \"" + MAIN_HOST + "\"}").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/reg")) {
                mTokens.add(q.get("token"));
                send(ex, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/COMODORSAAddTrustCA.crt")) {
                send(ex, 200, "application/pkix-cert", Files.readAllBytes(CA_CERT.toPath()));
            } else if (path.equals("/v1.4/process")) {
                send(ex, 200, "application/json", process(ex, q).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/v1.4/gender_type_0.json")) {
                send(ex, 200, "application/json", genders().getBytes(StandardCharsets.UTF_8));
            } else if (path.matches("/v1.4/style_type_\\w+\\.json")) {
                send(ex, 200, "application/json", styles().getBytes(StandardCharsets.UTF_8));
            } else if (path.matches("/v1.4/[a-z]+_type_0_(male|female)\\.json")) {
                String name = path.substring("/v1.4/".length());
                String feature = name.substring(0, name.indexOf("_type"));
                send(ex, 200, "application/json", features(feature, name.contains("_female")).getBytes(StandardCharsets.UTF_8));
            } else if (path.matches("/v1.4/icons/[a-z]+_\\d+\\.png")) {
                String name = path.substring(path.lastIndexOf('/') + 1, path.length() - 4);
                send(ex, 200, "image/png", icon(name.substring(0, name.indexOf('_')), Integer.parseInt(name.substring(name.indexOf('_') + 1))));
            } else if (path.matches("/v1.4/media/[\\d_]+/[-\\d]+/\\w+\\.gif")) {
                byte[] gif = media(path.substring("/v1.4/media/".length()));
                if (gif == null) send(ex, 404, "text/plain", "unknown photo".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, "image/gif", gif);
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /* ******************************************************************* *
     * API
     * ******************************************************************* */

    /**
     * op=preview (a multipart upload, or an id with the features asked for), op=collection and
     * op=init (a known id, or an id with a multipart upload of its photo).
     */
    private String process(HttpExchange ex, Map<String, String> q) throws IOException {
        byte[] upload = "POST".equals(ex.getRequestMethod()) ? filePart(ex) : null;
        String id = q.get("id");
        if (upload != null) {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(upload));
            if (image == null) {
                return "{\"code\": \"not_an_image\"}";
            }
            id = mStartSeconds + "_" + mUploads.incrementAndGet();
            mPhotos.put(id, scale(image, 96));
        }
        BufferedImage photo = id == null ? null : mPhotos.get(id);
        if (photo == null) {
            return "{\"code\": \"unknown_id\"}";
        }
        boolean female = "1".equals(q.get("gender_type"));
        int[] ids = new int[FEATURES.length];
        int[] last = mPreviews.get(id);
        for (int i = 0; i < ids.length; i++) {
            // A fresh upload gets features guessed from the photo, later requests the ones asked
            // for and the id's last preview the others; a woman has no beard.
            String asked = q.get(FEATURES[i] + "_type");
            ids[i] = asked != null && q.containsKey("gender_type") ? Integer.parseInt(asked) : last != null ? last[i] : guess(photo, i);
        }
        if (female) ids[2] = 0;
        String op = q.get("op");
        if ("preview".equals(op)) {
            mPreviews.put(id, ids);
            String url = mediaUrl(id, 0, ids, female, "preview");
            StringBuilder sb = new StringBuilder("{\"code\": \"ok\", \"backend\": \"standin\", \"id\": \"").append(id)
                    .append("\", \"classes\": {\"gender\": {\"label\": \"").append(female ? "female" : "male").append("\"}}");
            for (int i = 0; i < FEATURES.length; i++) {
                sb.append(", \"").append(FEATURES[i]).append("_type\": \"").append(ids[i]).append('"');
            }
            return sb.append(", \"res\": [{\"url\": \"").append(url).append("\"}]}").toString();
        }
        if ("collection".equals(op) || "init".equals(op)) {
            int style = Integer.parseInt(q.get("style_type"));
            StringBuilder sb = new StringBuilder("{\"code\": \"ok\", \"id\": \"").append(id).append("\", \"res\": [");
            for (int n = 0; n < STICKERS; n++) {
                sb.append(n == 0 ? "" : ", ").append("{\"url\": \"")
                        .append(mediaUrl(id, style, ids, female, id + "_" + style + "_" + n)).append("\"}");
            }
            return sb.append("]}").toString();
        }
        return "{\"code\": \"unknown_op\"}";
    }

    private static String mediaUrl(String id, int style, int[] ids, boolean female, String name) {
        StringBuilder sb = new StringBuilder("https://" + MAIN_HOST + "/v1.4/media/").append(id).append('/').append(style);
        for (int value : ids) sb.append('-').append(value);
        return sb.append('-').append(female ? 1 : 0).append('/').append(name).append(".gif").toString();
    }

    private static String styles() {
        return "[{\"id\": \"3\", \"title\": \"Cartoon\"}, {\"id\": \"5\", \"title\": \"Comic\"},"
                + " {\"id\": \"8\", \"title\": \"Neon\"}, {\"id\": \"11\", \"title\": \"Sketch\", \"hidden\": true}]";
    }

    private static String features(String feature, boolean female) {
        int index = java.util.Arrays.asList(FEATURES).indexOf(feature);
        if (index < 0 || (female && index == 2)) return "[]";
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < FEATURE_COUNTS[index]; i++) {
            sb.append(i == 0 ? "" : ", ").append("{\"id\": ").append(i).append(", \"url\": \"https://")
                    .append(MAIN_HOST).append("/v1.4/icons/").append(feature).append('_').append(i).append(".png\"}");
        }
        return sb.append(']').toString();
    }

    private static String genders() {
        return "[{\"id\": 0, \"url\": \"https://" + MAIN_HOST + "/v1.4/icons/gender_0.png\"}, {\"id\": 1, \"url\": \"https://"
                + MAIN_HOST + "/v1.4/icons/gender_1.png\"}]";
    }

    /* ******************************************************************* *
     * Images
     * ******************************************************************* */

    /** A feature guessed from the photo: its mean colour, per feature. */
    private static int guess(BufferedImage photo, int feature) {
        long sum = 0;
        for (int y = 0; y < photo.getHeight(); y++) {
            for (int x = 0; x < photo.getWidth(); x++) {
                int rgb = photo.getRGB(x, y);
                sum += ((rgb >> (feature % 3 * 8)) & 0xff);
            }
        }
        return (int) (sum / (photo.getWidth() * photo.getHeight()) * FEATURE_COUNTS[feature] / 256);
    }

    /** "<id>/<style>-<6 feature ids>-<gender>/<name>.gif": the photo drawn with them, 3 frames. */
    private byte[] media(String spec) throws IOException {
        String[] parts = spec.split("/");
        BufferedImage photo = mPhotos.get(parts[0]);
        if (photo == null) return null;
        String[] values = parts[1].split("-");
        int[] v = new int[values.length];
        for (int i = 0; i < v.length; i++) v[i] = Integer.parseInt(values[i]);
        String name = parts[2].substring(0, parts[2].length() - 4);
        int sticker = name.startsWith("preview") ? 0 : Integer.parseInt(name.substring(name.lastIndexOf('_') + 1));
        List<BufferedImage> frames = new ArrayList<>();
        for (int frame = 0; frame < 3; frame++) {
            frames.add(avatar(photo, v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7] == 1, sticker, frame));
        }
        return gif(frames, 200);
    }

    private static BufferedImage avatar(BufferedImage photo, int style, int hair, int glasses, int beard, int hairColor,
                                        int skin, int eyes, boolean female, int sticker, int frame) {
        int size = photo.getWidth();
        BufferedImage out = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Color tint = Color.getHSBColor((style * 0.17f + skin * 0.05f) % 1f, 0.35f, 1f);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                int rgb = photo.getRGB(x, y);
                // the style posterizes and tints the photo
                int levels = 2 + style % 4;
                int r = ((rgb >> 16 & 0xff) * levels / 256) * 255 / (levels - 1) * tint.getRed() / 255;
                int g = ((rgb >> 8 & 0xff) * levels / 256) * 255 / (levels - 1) * tint.getGreen() / 255;
                int b = ((rgb & 0xff) * levels / 256) * 255 / (levels - 1) * tint.getBlue() / 255;
                out.setRGB(x, y, r << 16 | g << 8 | b);
            }
        }
        Graphics2D g = out.createGraphics();
        int bob = (frame == 1 ? 3 : 0) + sticker % 3;
        Color hairPaint = Color.getHSBColor(hairColor / 6f, 0.8f, 0.6f);
        g.setColor(hairPaint);
        g.fillRect(0, bob, size, size / 10 + hair * size / 24);
        g.setColor(Color.getHSBColor(eyes / 5f, 0.9f, 0.9f));
        g.fillOval(size * 3 / 10, size * 2 / 5 + bob, size / 10, size / 10);
        g.fillOval(size * 6 / 10, size * 2 / 5 + bob, size / 10, size / 10);
        if (glasses > 0) {
            g.setColor(Color.BLACK);
            g.setStroke(new BasicStroke(glasses));
            g.drawRect(size / 4, size * 7 / 20 + bob, size / 5, size / 5);
            g.drawRect(size * 11 / 20, size * 7 / 20 + bob, size / 5, size / 5);
        }
        if (beard > 0) {
            g.setColor(hairPaint.darker());
            g.fillRect(size / 4, size * 3 / 4 + bob, size / 2, beard * size / 16);
        }
        g.setColor(female ? Color.MAGENTA : Color.BLUE);
        g.setStroke(new BasicStroke(3));
        g.drawRect(1, 1, size - 3, size - 3);
        // each sticker of a collection shows its number as a row of dots
        g.setColor(Color.WHITE);
        for (int i = 0; i < sticker; i++) g.fillRect(4 + i * 5, size - 8, 3, 3);
        g.dispose();
        return out;
    }

    /** A feature icon: a solid circle whose colour and size tell the feature and id apart. */
    private static byte[] icon(String feature, int id) throws IOException {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((feature.hashCode() & 0xff) / 255f + id * 0.13f, 0.7f, 0.9f));
        g.fillOval(24 - 10 - id * 2, 24 - 10 - id * 2, 20 + id * 4, 20 + id * 4);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    private static BufferedImage scale(BufferedImage image, int size) {
        BufferedImage out = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        int side = Math.min(image.getWidth(), image.getHeight());
        g.drawImage(image, 0, 0, size, size, (image.getWidth() - side) / 2, (image.getHeight() - side) / 2,
                (image.getWidth() + side) / 2, (image.getHeight() + side) / 2, null);
        g.dispose();
        return out;
    }

    /** An animated, looping GIF of the frames. */
    private static byte[] gif(List<BufferedImage> frames, int delayMillis) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
            writer.setOutput(out);
            writer.prepareWriteSequence(null);
            for (int i = 0; i < frames.size(); i++) {
                IIOMetadata meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(frames.get(i)), null);
                String format = meta.getNativeMetadataFormatName();
                IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(format);
                IIOMetadataNode control = new IIOMetadataNode("GraphicControlExtension");
                control.setAttribute("disposalMethod", "none");
                control.setAttribute("userInputFlag", "FALSE");
                control.setAttribute("transparentColorFlag", "FALSE");
                control.setAttribute("delayTime", String.valueOf(delayMillis / 10));
                control.setAttribute("transparentColorIndex", "0");
                root.appendChild(control);
                if (i == 0) {
                    IIOMetadataNode apps = new IIOMetadataNode("ApplicationExtensions");
                    IIOMetadataNode loop = new IIOMetadataNode("ApplicationExtension");
                    loop.setAttribute("applicationID", "NETSCAPE");
                    loop.setAttribute("authenticationCode", "2.0");
                    loop.setUserObject(new byte[]{1, 0, 0});
                    apps.appendChild(loop);
                    root.appendChild(apps);
                }
                meta.setFromTree(format, root);
                writer.writeToSequence(new IIOImage(frames.get(i), null, meta), null);
            }
            writer.endWriteSequence();
        }
        writer.dispose();
        return bytes.toByteArray();
    }

    /* ******************************************************************* *
     * HTTP
     * ******************************************************************* */

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            out.put(key, eq < 0 ? null : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    /** The bytes of the multipart part named "file", or null. */
    private static byte[] filePart(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] body = ex.getRequestBody().readAllBytes();
        if (type == null || !type.contains("boundary=")) return null;
        String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length()).trim();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int part = text.indexOf("name=\"file\"");
        if (part < 0) return null;
        int start = text.indexOf("\r\n\r\n", part) + 4;
        int end = text.indexOf("\r\n" + boundary, start);
        if (start < 4 || end < 0) return null;
        return java.util.Arrays.copyOfRange(body, start, end);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Makes the certificates and the test JVM's trust store, unless they are there (the build runs it). */
    public static void main(String[] args) throws Exception {
        if (!TRUST_STORE.exists()) makeKeyStore();
    }

    /** TLS with a certificate for the app's HTTPS names, signed by the stand-in CA. */
    private static SSLContext sslContext(File keyStore) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            store.load(in, STORE_PASS.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, STORE_PASS.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private static void makeKeyStore() throws Exception {
        File dir = KEYSTORE.getParentFile();
        dir.mkdirs();
        for (File old : dir.listFiles()) old.delete();
        File ca = new File(dir, "ca.p12");
        File request = new File(dir, "server.csr");
        File signed = new File(dir, "server.pem");
        String[] common = {"-storetype", "PKCS12", "-storepass", STORE_PASS, "-keypass", STORE_PASS};
        keytool(common, "-genkeypair", "-keystore", ca.getPath(), "-alias", "ca", "-keyalg", "RSA", "-validity", "3650",
                "-dname", "CN=Backend stand-in CA", "-ext", "bc:c");
        keytool(common, "-exportcert", "-keystore", ca.getPath(), "-alias", "ca", "-file", CA_CERT.getPath());
        keytool(common, "-genkeypair", "-keystore", KEYSTORE.getPath(), "-alias", "server", "-keyalg", "RSA",
                "-validity", "3650", "-dname", "CN=balancer.example");
        keytool(common, "-certreq", "-keystore", KEYSTORE.getPath(), "-alias", "server", "-file", request.getPath());
        keytool(common, "-gencert", "-keystore", ca.getPath(), "-alias", "ca", "-infile", request.getPath(), "-outfile",
                signed.getPath(), "-rfc", "-validity", "3650", "-ext", "SAN=dns:balancer.example,dns:" + MAIN_HOST);
        keytool(common, "-importcert", "-noprompt", "-keystore", KEYSTORE.getPath(), "-alias", "ca", "-file", CA_CERT.getPath());
        keytool(common, "-importcert", "-keystore", KEYSTORE.getPath(), "-alias", "server", "-file", signed.getPath());

        // the API host: its own certificate, sent with the CA as signed by the public root
        File root = new File(dir, "root.p12");
        File rootCert = new File(dir, "root.der");
        File cross = new File(dir, "ca-cross.pem");
        keytool(common, "-genkeypair", "-keystore", root.getPath(), "-alias", "root", "-keyalg", "RSA", "-validity", "3650",
                "-dname", "CN=Backend stand-in public root", "-ext", "bc:c");
        keytool(common, "-exportcert", "-keystore", root.getPath(), "-alias", "root", "-file", rootCert.getPath());
        keytool(common, "-certreq", "-keystore", ca.getPath(), "-alias", "ca", "-file", request.getPath());
        keytool(common, "-gencert", "-keystore", root.getPath(), "-alias", "root", "-infile", request.getPath(), "-outfile",
                cross.getPath(), "-rfc", "-validity", "3650", "-ext", "bc:c");
        keytool(common, "-genkeypair", "-keystore", API_KEYSTORE.getPath(), "-alias", "server", "-keyalg", "RSA",
                "-validity", "3650", "-dname", "CN=" + MAIN_HOST);
        keytool(common, "-certreq", "-keystore", API_KEYSTORE.getPath(), "-alias", "server", "-file", request.getPath());
        keytool(common, "-gencert", "-keystore", ca.getPath(), "-alias", "ca", "-infile", request.getPath(), "-outfile",
                signed.getPath(), "-rfc", "-validity", "3650", "-ext", "SAN=dns:" + MAIN_HOST);
        keytool(common, "-importcert", "-noprompt", "-keystore", API_KEYSTORE.getPath(), "-alias", "root", "-file", rootCert.getPath());
        keytool(common, "-importcert", "-noprompt", "-keystore", API_KEYSTORE.getPath(), "-alias", "ca", "-file", cross.getPath());
        keytool(common, "-importcert", "-keystore", API_KEYSTORE.getPath(), "-alias", "server", "-file", signed.getPath());
        keytool(common, "-importcert", "-noprompt", "-keystore", TRUST_STORE.getPath(), "-alias", "root", "-file", rootCert.getPath());
    }

    private static void keytool(String[] common, String... args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
        Collections.addAll(command, args);
        Collections.addAll(command, common);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) throw new IOException("keytool " + args[0] + ": " + output);
    }
}
