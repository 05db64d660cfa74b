// Stand-in for the app's backend (whose address and paths the app keeps encrypted): a small HTTP
// server on 127.0.0.1 that computes its answers from a data folder (default stubs/data):
//   config.json, apps.json, categories.json, framesets.json, packs.json,
//   img/<icon>.png, frames/<folder>/f<N>.png, stickers/<code>/s<N>.png.
// POST routes (form body): api/<any>/<app package> (remote config), api/categories,
// api/framesets, api/frames, api/packs, api/stickers. GET: frames/..., img/..., stickers/...
// It records per route the last form body and a request count, and a test can switch a route to
// answer HTTP 500, bad JSON, success 0, success 1 with empty lists or another success value with
// setMode.
package standin;

import com.altelor.stylishclothphotoeditor.Global;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers each request on a pool of four daemon threads through serve. A path whose first segment
 * is not api goes to serveFile, which records it and returns the PNG only under frames/, img/ or
 * stickers/. An api path of three segments is taken as the config route, and one of two segments
 * uses its second segment as the route. The form body is parsed and recorded before the route's
 * mode is checked, so count and lastParams also grow for requests answered with a forced failure.
 * In the ok mode, answer re-reads the JSON data files on every call; the paged routes list
 * numbered files by ascending N, skip ids already sent and stop at the page size (default 6), an
 * unknown route gives 404 and any exception gives 500 with the exception text. start must come
 * before url or pointGlobalAtMe, which read the bound port.
 */
public class BackendServer {

    /** Route names for lastParams, count and setMode. GET files are recorded as "file" (param "path"). */
    public static final String CONFIG = "config", CATEGORIES = "categories", FRAMESETS = "framesets",
            FRAMES = "frames", PACKS = "packs", STICKERS = "stickers", FILE = "file";
    /** Modes for setMode. */
    public static final String MODE_OK = "ok", MODE_HTTP_500 = "http500", MODE_BAD_JSON = "badjson",
            MODE_FAIL = "fail", MODE_EMPTY = "empty", MODE_OTHER_SUCCESS = "othersuccess";

    private static final Pattern NUMBERED = Pattern.compile("^[A-Za-z_]*(\\d+)\\.png$");

    private final File dataDir;
    private final Map<String, Map<String, String>> lastParams = new ConcurrentHashMap<>();
    private final Map<String, Integer> counts = new ConcurrentHashMap<>();
    private final Map<String, String> modes = new ConcurrentHashMap<>();
    private HttpServer server;
    private ExecutorService executor;

    public BackendServer() {
        this(new File("stubs/data"));
    }

    public BackendServer(File dataDir) {
        this.dataDir = dataDir;
    }

    public BackendServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        executor = Executors.newFixedThreadPool(4, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "BackendServer");
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(executor);
        server.start();
        return this;
    }

    /** "http://127.0.0.1:PORT/" */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void close() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
        }
    }

    /** Points Global's URL fields at this server (call after the Application has started). */
    public void pointGlobalAtMe() {
        Global.baseUrl = url();
        Global.apiVersion = "api/";
        Global.frameUrl = url() + "api/" + FRAMES;
        Global.categoryUrl = url() + "api/" + CATEGORIES;
        Global.subCategoryUrl = url() + "api/" + FRAMESETS;
        Global.stickerUrl = url() + "api/" + PACKS;
        Global.stickerFrameUrl = url() + "api/" + STICKERS;
    }

    /** The last form body POSTed to a route, or null when none came. */
    public Map<String, String> lastParams(String route) {
        return lastParams.get(route);
    }

    public int count(String route) {
        Integer n = counts.get(route);
        return n == null ? 0 : n;
    }

    /** MODE_OK, MODE_HTTP_500, MODE_BAD_JSON, MODE_FAIL (success 0 with a msg), MODE_EMPTY or MODE_OTHER_SUCCESS (2). */
    public void setMode(String route, String mode) {
        modes.put(route, mode);
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring(1);
            String[] parts = path.split("/");
            if (!"api".equals(parts[0])) {
                serveFile(exchange, path);
                return;
            }
            String route = parts.length == 3 ? CONFIG : parts.length == 2 ? parts[1] : "";
            Map<String, String> params = parseForm(readBody(exchange.getRequestBody()));
            record(route, params);

            String mode = modes.containsKey(route) ? modes.get(route) : MODE_OK;
            if (MODE_HTTP_500.equals(mode)) {
                send(exchange, 500, "text/plain", "Server error".getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (MODE_BAD_JSON.equals(mode)) {
                sendJson(exchange, "{\"success\":1,");
                return;
            }
            if (MODE_FAIL.equals(mode)) {
                sendJson(exchange, failure("Request failed").toString());
                return;
            }
            if (MODE_EMPTY.equals(mode)) {
                sendJson(exchange, "{\"success\":1,\"category_applist\":[],\"frames\":[],\"result\":[]}");
                return;
            }
            if (MODE_OTHER_SUCCESS.equals(mode)) {
                sendJson(exchange, "{\"success\":2}");
                return;
            }
            JSONObject answer = answer(route, params);
            if (answer == null) {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            } else {
                sendJson(exchange, answer.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject answer(String route, Map<String, String> params) throws Exception {
        if (CONFIG.equals(route)) {
            return config(params);
        } else if (CATEGORIES.equals(route)) {
            return categories();
        } else if (FRAMESETS.equals(route)) {
            return frameSets(params);
        } else if (FRAMES.equals(route)) {
            return frames(params);
        } else if (PACKS.equals(route)) {
            return packs();
        } else if (STICKERS.equals(route)) {
            return stickers(params);
        }
        return null;
    }

    // config.json: {"is_app_bg":0,"result":{...}}; apps.json: [{"name","icon","package"}]
    private JSONObject config(Map<String, String> params) throws Exception {
        JSONObject config = new JSONObject(read("config.json"));
        JSONArray apps = new JSONArray(read("apps.json"));
        int limit = toInt(params.get("no_apps"), apps.length());
        JSONArray appList = new JSONArray();
        for (int i = 0; i < apps.length() && i < limit; i++) {
            JSONObject app = apps.getJSONObject(i);
            appList.put(new JSONObject()
                    .put("app_name", app.getString("name"))
                    .put("app_icon", url() + "img/" + app.getString("icon"))
                    .put("app_package", app.getString("package")));
        }
        return new JSONObject()
                .put("success", 1)
                .put("is_app_bg", config.optInt("is_app_bg"))
                .put("result", config.getJSONObject("result"))
                .put("app_list", appList);
    }

    // categories.json: [{"id","name","icon","banner","trending"}]
    private JSONObject categories() throws Exception {
        JSONArray categories = new JSONArray(read("categories.json"));
        JSONArray list = new JSONArray();
        for (int i = 0; i < categories.length(); i++) {
            JSONObject c = categories.getJSONObject(i);
            list.put(new JSONObject()
                    .put("applist_category_id", c.getInt("id"))
                    .put("applist_category_name", c.getString("name"))
                    .put("app_icon_url", url() + "img/" + c.getString("icon"))
                    .put("applist_category_icon", url() + "img/" + c.getString("icon"))
                    .put("applist_category_banner", url() + "img/" + c.getString("banner"))
                    .put("is_trending", c.getBoolean("trending")));
        }
        if (list.length() == 0) {
            return failure("No categories");
        }
        return new JSONObject().put("success", 1).put("category_applist", list);
    }

    // framesets.json: [{"category_id","package_name","folder_name","title","page_size","icon"}]
    private JSONObject frameSets(Map<String, String> params) throws Exception {
        int categoryId = toInt(params.get("applist_category_id"), -1);
        JSONArray sets = new JSONArray(read("framesets.json"));
        JSONArray result = new JSONArray();
        for (int i = 0; i < sets.length(); i++) {
            JSONObject s = sets.getJSONObject(i);
            if (s.getInt("category_id") == categoryId) {
                result.put(new JSONObject()
                        .put("package_name", s.getString("package_name"))
                        .put("folder_name", s.getString("folder_name"))
                        .put("title", s.getString("title"))
                        .put("total_frame", String.valueOf(s.getInt("page_size")))
                        .put("icon_url", url() + "img/" + s.getString("icon")));
            }
        }
        if (result.length() == 0) {
            return failure("No frame sets");
        }
        return new JSONObject().put("success", 1).put("result", result);
    }

    // The next page of frames of a set: files frames/<folder>/f<N>.png not named in frame_ids.
    private JSONObject frames(Map<String, String> params) throws Exception {
        String folder = null;
        JSONArray sets = new JSONArray(read("framesets.json"));
        for (int i = 0; i < sets.length(); i++) {
            JSONObject s = sets.getJSONObject(i);
            if (s.getString("package_name").equals(params.get("package_name"))) {
                folder = s.getString("folder_name");
            }
        }
        JSONArray frames = new JSONArray();
        if (folder != null) {
            int pageSize = toInt(params.get("total_frame"), 6);
            Set<Integer> seen = toIds(params.get("frame_ids"));
            for (Map.Entry<Integer, String> e : numberedFiles(new File(dataDir, "frames/" + folder)).entrySet()) {
                if (frames.length() < pageSize && !seen.contains(e.getKey())) {
                    frames.put(new JSONObject()
                            .put("frame_id", e.getKey())
                            .put("frame_name", e.getValue())
                            .put("frame_path", "/" + folder + "/" + e.getValue()));
                }
            }
        }
        if (frames.length() == 0) {
            return failure("No more frames");
        }
        return new JSONObject().put("success", 1).put("frames", frames);
    }

    // packs.json: [{"id","name","code","icon"}]; the count is the files in stickers/<code>/.
    private JSONObject packs() throws Exception {
        JSONArray packs = new JSONArray(read("packs.json"));
        JSONArray result = new JSONArray();
        for (int i = 0; i < packs.length(); i++) {
            JSONObject p = packs.getJSONObject(i);
            result.put(new JSONObject()
                    .put("sticker_pkg_id", p.getInt("id"))
                    .put("sticker_pkg_name", p.getString("name"))
                    .put("sticker_pkg", p.getString("code"))
                    .put("sticker_count", numberedFiles(new File(dataDir, "stickers/" + p.getString("code"))).size())
                    .put("sticker_pkg_icon", url() + "img/" + p.getString("icon")));
        }
        if (result.length() == 0) {
            return failure("No sticker packs");
        }
        return new JSONObject().put("success", 1).put("result", result);
    }

    // The next page of stickers of a pack: files stickers/<code>/s<N>.png not named in stkr_ids.
    private JSONObject stickers(Map<String, String> params) throws Exception {
        String code = params.get("sticker_package");
        JSONArray result = new JSONArray();
        if (code != null) {
            int pageSize = toInt(params.get("tot_sticker"), 6);
            Set<Integer> seen = toIds(params.get("stkr_ids"));
            for (Map.Entry<Integer, String> e : numberedFiles(new File(dataDir, "stickers/" + code)).entrySet()) {
                if (result.length() < pageSize && !seen.contains(e.getKey())) {
                    result.put(new JSONObject()
                            .put("sticker_id", e.getKey())
                            .put("sticker_name", "stickers/" + code + "/" + e.getValue())
                            .put("sticker_file", e.getValue()));
                }
            }
        }
        if (result.length() == 0) {
            return failure("No more stickers");
        }
        return new JSONObject().put("success", 1).put("result", result);
    }

    private void serveFile(HttpExchange exchange, String path) throws IOException {
        Map<String, String> params = new HashMap<>();
        params.put("path", path);
        record(FILE, params);
        File file = new File(dataDir, path);
        boolean allowed = path.startsWith("frames/") || path.startsWith("img/") || path.startsWith("stickers/");
        if (!allowed || !file.isFile()) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, "image/png", Files.readAllBytes(file.toPath()));
    }

    private static JSONObject failure(String msg) throws Exception {
        return new JSONObject().put("success", 0).put("msg", msg);
    }

    private void record(String route, Map<String, String> params) {
        lastParams.put(route, params);
        counts.merge(route, 1, Integer::sum);
    }

    /** Files named <letters><N>.png in a folder, by N. */
    private static TreeMap<Integer, String> numberedFiles(File dir) {
        TreeMap<Integer, String> files = new TreeMap<>();
        File[] list = dir.listFiles();
        if (list != null) {
            for (File f : list) {
                Matcher m = NUMBERED.matcher(f.getName());
                if (f.isFile() && m.matches()) {
                    files.put(Integer.parseInt(m.group(1)), f.getName());
                }
            }
        }
        return files;
    }

    /** "4,7," -> {4, 7} */
    private static Set<Integer> toIds(String list) {
        Set<Integer> ids = new HashSet<>();
        if (list != null) {
            for (String s : list.split(",")) {
                int id = toInt(s, -1);
                if (id >= 0) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    private static int toInt(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8);
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return params;
    }

    private static void sendJson(HttpExchange exchange, String json) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
