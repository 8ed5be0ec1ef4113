/* Stand-in for the app's content server: HOST time.app.example (JSON) and CDN s.time.app.example (files), reached
   through the JVM's HTTP proxy setting. Every answer is computed from the request and the data in stubs/server/data. */
package contentserver;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class ContentServer {
    private static final String HOST = "time.app.example";
    private static final String CDN = "s.time.app.example";
    private static final String CDN_URL = "http://" + CDN;
    private static final Map<String, String> TYPES = Map.of("jpg", "image/jpeg", "zip", "application/zip",
            "mp3", "audio/mpeg", "lrc", "text/plain; charset=utf-8", "apk", "application/vnd.android.package-archive");

    private final HttpServer server;
    private final Map<String, List<Map<String, String>>> log = new HashMap<String, List<Map<String, String>>>();
    /** Articles and jokes newest first; notifications in file order. */
    private final List<Map<String, Object>> articles, jokes, notifications;
    private final String banner;
    private final Map<String, Object> pictures, games, music, config;
    /** CDN images (path -> width, colour) and other CDN files (path -> bytes). */
    private final Map<String, int[]> images = new HashMap<String, int[]>();
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();

    public static ContentServer start(int port) {
        System.setProperty("java.awt.headless", "true");
        try {
            return new ContentServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        server.stop(0);
    }

    /** The params of each request received at this path, in order. */
    public List<Map<String, String>> requests(String path) {
        synchronized (log) {
            List<Map<String, String>> list = log.get(path);
            return list == null ? new ArrayList<Map<String, String>>() : new ArrayList<Map<String, String>>(list);
        }
    }

    private ContentServer(int port) throws IOException {
        String dir = System.getProperty("content.data", "stubs/server/data");
        Map<String, Object> reading = map(read(dir, "reading.json"));
        articles = newestFirst(list(reading.get("articles")));
        banner = (String) reading.get("banner");
        List<String> readingImages = new ArrayList<String>();
        readingImages.add(banner);
        for (int k = 0; k < articles.size(); k++) {
            articles.get(k).put("prevId", k + 1 < articles.size() ? articles.get(k + 1).get("id") : "");
            readingImages.add((String) articles.get(k).get("img"));
        }
        for (String img : readingImages) {
            image("/widget/reading/images/" + img + ".jpg", 640, img);
            image("/widget/reading/images/" + img + ".thumb.jpg", 160, img);
        }
        jokes = newestFirst(list(read(dir, "jokes.json")));
        image("/widget/joke/images/1.jpg", 320, "1");

        pictures = map(read(dir, "pictures.json"));
        for (Object category : map(pictures.get("categories")).values()) {
            for (Map<String, Object> picture : list(category)) {
                String base = "/widget/picture/p/" + picture.get("id");
                picture.put("url", CDN_URL + base + ".jpg");
                image(base + ".jpg", 1024, base);
                image(base + "_100.jpg", 100, base);
                image(base + "_400.jpg", 400, base);
                image(base + "_800.jpg", 800, base);
            }
        }
        games = map(read(dir, "games.json"));
        for (Map<String, Object> game : list(games.get("games"))) {
            String name = game.get("id") + "_" + game.get("version");
            image("/widget/games/thumbnails/" + game.get("id") + ".jpg", 200, name);
            files.put("/widget/games/assets/" + name + ".zip", zip(name + "/index.html", (String) game.get("html")));
        }
        music = map(read(dir, "music.json"));
        byte[] audio = silence(38);
        for (Map<String, Object> track : list(music.get("tracks"))) {
            String id = (String) track.get("id");
            image("/widget/music/covers/" + id + ".jpg", 300, id);
            image("/widget/music/covers/" + id + "_100.jpg", 100, id);
            files.put("/widget/music/audio/" + id + ".mp3", audio);
            if (!track.get("lyric").equals("")) {
                files.put("/widget/music/lyrics/" + id + ".lrc", ((String) track.get("lyric")).getBytes(UTF_8));
            }
        }
        notifications = list(read(dir, "notifications.json"));
        config = map(read(dir, "config.json"));
        for (Object record : config.values()) {
            files.put("/" + map(record).get("apkUrl"), zip("version.txt", (String) map(record).get("highest")));
        }

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
    }

    private void serve(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost()
                : exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String path = uri.getPath();
        Map<String, String> params = new LinkedHashMap<String, String>();
        parse(params, uri.getRawQuery());
        parse(params, new String(exchange.getRequestBody().readAllBytes(), UTF_8));
        synchronized (log) {
            log.computeIfAbsent(path, k -> new ArrayList<Map<String, String>>()).add(params);
        }
        Object json = HOST.equals(host) ? api(path, params) : null;
        byte[] body = json != null ? Json.write(json).getBytes(US_ASCII) : CDN.equals(host) ? file(path) : null;
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type",
                    json != null ? "application/json" : TYPES.get(path.substring(path.lastIndexOf('.') + 1)));
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    private Object api(String path, Map<String, String> p) {
        Map<String, Object> r = one("ret", 0);
        switch (path) {
        case "/widgets/reading/list.json":
            r.put("articles", page(articles, p.get("id"), 5, "id", "title", "abstract", "img", "prevId", "time"));
            r.put("banner", one("img", banner));
            return r;
        case "/widgets/reading/fetch.json":
            return fetch(articles, p.get("id"), "id", "title", "time", "img", "content", "prevId");
        case "/widgets/joke/list.json":
            r.put("articles", page(jokes, p.get("id"), 10, "id", "time", "content"));
            return r;
        case "/widgets/joke/fetch.json":
            return fetch(jokes, p.get("id"), "id", "time", "content");
        case "/widgets/picture/index.json":
            Map<String, Object> categories = new LinkedHashMap<String, Object>();
            for (Map.Entry<String, Object> e : map(pictures.get("categories")).entrySet()) {
                categories.put(e.getKey(), list(e.getValue()).get(0).get("url"));
            }
            r = one("lastUpdate", pictures.get("lastUpdate"));
            r.put("categories", categories);
            return r;
        case "/widgets/picture/list.json":
            Object category = map(pictures.get("categories")).get(p.get("category"));
            return one("pictures", category == null ? new ArrayList<Object>()
                    : page(list(category), p.get("id"), Integer.parseInt(p.get("num")), "id", "url", "intro"));
        case "/widgets/game/list.json":
            List<Map<String, Object>> all = list(games.get("games"));
            r.put("infos", page(all, null, all.size(), "id", "name", "desc", "orientation", "version", "weight"));
            r.put("setting", one("positions", games.get("positions")));
            return r;
        case "/widgets/music/scene.json":
            r.put("scenes", music.get("scenes"));
            return r;
        case "/widgets/music/list.json":
            List<Map<String, Object>> musics = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> track : list(music.get("tracks"))) {
                if ("2".equals(p.get("type")) || ((List<?>) track.get("scenes")).contains(Long.valueOf(p.get("type")))) {
                    Map<String, Object> m = pick(track, "id", "name", "artist");
                    m.put("img", CDN_URL + "/widget/music/covers/" + m.get("id") + ".jpg");
                    m.put("audio", CDN_URL + "/widget/music/audio/" + m.get("id") + ".mp3");
                    m.put("lyric", track.get("lyric").equals("") ? "" : CDN_URL + "/widget/music/lyrics/" + m.get("id") + ".lrc");
                    musics.add(m);
                }
            }
            r.put("musics", musics);
            return r;
        case "/feed.json":
            List<Object> scenes = new ArrayList<Object>();
            newer(scenes, "reading", articles.get(0).get("time"), p);
            newer(scenes, "picture", pictures.get("lastUpdate"), p);
            newer(scenes, "joke", jokes.get(0).get("time"), p);
            return scenes.isEmpty() ? r : one("feed", one("scene", scenes));
        case "/report.json":
        case "/feedback.json":
            return r;
        case "/notification.json":
            long from = p.containsKey("id") ? Long.parseLong(p.get("id")) : 0;
            for (Map<String, Object> message : notifications) {
                if (Long.parseLong((String) message.get("id")) >= from) {
                    return one("notification", message);
                }
            }
            return r;
        case "/config.json":
            Object record = config.get(p.get("key"));
            return record == null ? one("ret", 1) : one("data", record);
        default:
            return null;
        }
    }

    private byte[] file(String path) throws IOException {
        int[] image = images.get(path);
        if (image == null) {
            return files.get(path);
        }
        int width = image[0], height = width * 3 / 4;
        int[] pixels = new int[width * height];
        Arrays.fill(pixels, image[1]);
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        img.setRGB(0, 0, width, height, pixels, 0, width);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    /** A solid-colour image at this path, its colour from the item's name. */
    private void image(String path, int width, String name) {
        images.put(path, new int[] {width, Color.HSBtoRGB((name.hashCode() & 0xffff) / 65536f, 0.45f, 0.85f)});
    }

    /** Up to size items after the one with this id (from the first if there is none), with the given keys. */
    private static List<Map<String, Object>> page(List<Map<String, Object>> items, String after, int size, String... keys) {
        int from = 0;
        for (int k = 0; k < items.size(); k++) {
            if (items.get(k).get("id").equals(after)) {
                from = k + 1;
            }
        }
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (int k = from; k < items.size() && k < from + size; k++) {
            out.add(pick(items.get(k), keys));
        }
        return out;
    }

    private static Map<String, Object> fetch(List<Map<String, Object>> items, String id, String... keys) {
        for (Map<String, Object> item : items) {
            if (item.get("id").equals(id)) {
                Map<String, Object> r = one("ret", 0);
                r.put("article", pick(item, keys));
                return r;
            }
        }
        return one("ret", 1);
    }

    private static void newer(List<Object> scenes, String id, Object newest, Map<String, String> p) {
        if ((Long) newest > Long.parseLong(p.getOrDefault(id, "0"))) {
            Map<String, Object> scene = one("id", id);
            scene.put("update", newest);
            scenes.add(scene);
        }
    }

    private static Map<String, Object> pick(Map<String, Object> item, String... keys) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (String key : keys) {
            m.put(key, item.get(key));
        }
        return m;
    }

    private static Map<String, Object> one(String key, Object value) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put(key, value);
        return m;
    }

    private static List<Map<String, Object>> newestFirst(List<Map<String, Object>> items) {
        items.sort(Comparator.comparing((Map<String, Object> item) -> (Long) item.get("time")).reversed());
        return items;
    }

    private static void parse(Map<String, String> params, String form) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
    }

    /** Frames of MPEG-1 Layer III silence (128 kbit/s, 44.1 kHz, mono): a header and zeros, 417 bytes each. */
    private static byte[] silence(int frames) {
        byte[] b = new byte[417 * frames];
        for (int f = 0; f < b.length; f += 417) {
            b[f] = (byte) 0xFF;
            b[f + 1] = (byte) 0xFB;
            b[f + 2] = (byte) 0x90;
            b[f + 3] = (byte) 0xC4;
        }
        return b;
    }

    private static byte[] zip(String name, String text) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(out);
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(UTF_8));
        zip.close();
        return out.toByteArray();
    }

    private static Object read(String dir, String name) throws IOException {
        return Json.parse(new String(Files.readAllBytes(Paths.get(dir, name)), UTF_8));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) {
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Object o) {
        return (List<Map<String, Object>>) o;
    }
}
