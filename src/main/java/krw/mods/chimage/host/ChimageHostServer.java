/*
 * Runs a small HTTP server that serves files from two folders: site pages from a fixed "ImageHost"
 * folder, and images from a configurable storage folder. main reads an optional JSON config for
 * port and directory and then calls startServer. startServer registers one ImageHandler at the
 * root path on a four-thread pool, and stopServer tears it down. The static fields hold state
 * shared with the status getters. log prints each message and keeps the latest ten. A request is
 * looked up in the site folder first, then in storage, then in storage with ".png" or ".gif"
 * appended; extensionless image ids get a viewer page.
 */
package krw.mods.chimage.host;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ChimageHostServer {
    
    /**
     * Null means stopped. isRunning reads it, and only the synchronized startServer and stopServer
     * write it.
     */
    private static HttpServer server;
    /**
     * Set from the handler on start but not cleared by stopServer, so getWebsitePath keeps
     * returning the last site path after a stop.
     */
    private static File currentHtmlDir;
    private static ExecutorService executor;
    /**
     * Holds the last MAX_LOGS messages, oldest at index 0. A LinkedList keeps removal from the
     * head cheap.
     */
    private static final List<String> recentLogs = Collections.synchronizedList(new LinkedList<String>());
    private static final int MAX_LOGS = 10;
    /**
     * Stays 0 until the first successful start and is not reset by stopServer.
     */
    private static long startTime = 0;
    
    public static void log(String message) {
        System.out.println("[ChimageHost] " + message);
        // Adding and trimming happen under one lock, so concurrent callers cannot push the size
        // past MAX_LOGS. For example, the 11th message evicts the 1st.
        synchronized (recentLogs) {
            recentLogs.add(message);
            if (recentLogs.size() > MAX_LOGS) {
                recentLogs.remove(0);
            }
        }
    }
    
    public static List<String> getRecentLogs() {
        synchronized (recentLogs) {
            // Returns a copy taken under the lock, so callers can iterate it while other threads
            // keep logging.
            return new ArrayList<String>(recentLogs);
        }
    }
    
    public static boolean isRunning() {
        return server != null;
    }
    
    public static long getStartTime() {
        return startTime;
    }
    
    public static String getWebsitePath() {
        return currentHtmlDir != null ? currentHtmlDir.getAbsolutePath() : "Not running";
    }
    
    public static void main(String[] args) {
        System.out.println("Starting Chimage Host Server...");
        
        String configPath = "server.json";
        // If "--config" appears more than once, the last value wins. A trailing "--config" with no
        // value after it is ignored.
        for (int i = 0; i < args.length; i++) {
            if ("--config".equals(args[i]) && i + 1 < args.length) {
                configPath = args[i + 1];
            }
        }
        
        File configFile = new File(configPath);
        int port = 8080;
        String dir = "chimage_storage";

        // Keys missing from the file keep their defaults. If reading fails partway, values already
        // read (for example the port) are kept and the rest stay default.
        if (configFile.exists()) {
            try (FileReader reader = new FileReader(configFile)) {
                Gson gson = new Gson();
                JsonObject json = gson.fromJson(reader, JsonObject.class);
                
                if (json.has("port")) {
                    port = json.get("port").getAsInt();
                }
                
                if (json.has("directory")) {
                    dir = json.get("directory").getAsString();
                }
                System.out.println("Loaded config from " + configPath);
            } catch (Exception e) {
                System.err.println("Failed to read config file, using defaults. Error: " + e.getMessage());
            }
        } else {
            System.out.println("Config file not found, using defaults. (port: " + port + ", dir: " + dir + ")");
        }

        try {
            // An IOException here, such as the port already being in use, is only printed, and
            // main returns.
            startServer(port, dir);
        } catch (IOException e) {
            System.err.println("Failed to start server: " + e.getMessage());
        }
    }

    public static synchronized void startServer(int port, String directoryPath) throws IOException {
        // A second call is a no-op, and its port and directory arguments are ignored.
        if (server != null) {
            log("Server is already running.");
            return;
        }
        
        File storageDir = new File(directoryPath);
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }
        
        // The socket binds to the wildcard address on the given port. A backlog of 0 lets the
        // system pick its default.
        server = HttpServer.create(new InetSocketAddress(port), 0);
        
        ImageHandler handler = new ImageHandler(storageDir);
        // The site folder is fixed by the handler, relative to the working directory, and does not
        // depend on directoryPath.
        currentHtmlDir = handler.htmlDir;
        server.createContext("/", handler);
        
        // Up to four requests are handled at once. ImageHandler holds only final fields, so it is
        // shared across those threads.
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.start();
        
        startTime = System.currentTimeMillis();
        
        log("HTTP Server listening on port " + port);
        log("Serving images from: " + storageDir.getAbsolutePath());
        log("Serving website from: " + currentHtmlDir.getAbsolutePath());
    }
    
    public static synchronized void stopServer() {
        if (server != null) {
            // stop(0) does not wait for exchanges still in progress. Shutting down the executor
            // afterwards lets tasks already queued finish but accepts no new ones.
            server.stop(0);
            server = null;
        }
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
        // This message is logged even when no server was running.
        log("HTTP Server stopped.");
    }

    /**
     * Maps a single-segment request path to a file and writes it whole as the response, choosing
     * Content-Type from the file suffix and which folder matched.
     */
    static class ImageHandler implements HttpHandler {
        private final File storageDir;
        private final File htmlDir;

        public ImageHandler(File storageDir) {
            this.storageDir = storageDir;
            // Relative path, so it resolves against the process working directory and not against
            // the storage folder.
            this.htmlDir = new File("ImageHost"); // Folder where index.html, 404.html, assets, etc. live
            if (!htmlDir.exists()) {
                htmlDir.mkdirs();
            }
        }

        @Override
        public void handle(HttpExchange t) throws IOException {
            String path = t.getRequestURI().getPath();
            
            // Only paths whose sole slash is the leading one pass. "/abc.png" has lastIndexOf 0
            // and passes; "/a/b" has lastIndexOf 2 and gets a 404. Any ".." is rejected. These
            // rejections skip the 404 log line.
            if (path.contains("..") || (path.contains("/") && path.lastIndexOf("/") != 0)) {
                 send404(t);
                 return;
            }
            
            // Drops the leading slash, so a request for "/" becomes "" and then index.html.
            String filename = path.substring(1);
            if (filename.isEmpty()) {
                filename = "index.html";
            }

            File targetFile = new File(htmlDir, filename);
            String contentType = "text/html";
            boolean isHtmlFile = true;

            // Falling back to storage clears isHtmlFile, so the later suffix table is skipped and
            // a cache header is added.
            if (!targetFile.exists() || !targetFile.isFile()) {
                targetFile = new File(storageDir, filename);
                isHtmlFile = false;
                if (targetFile.exists() && targetFile.isFile()) {
                    // Storage only recognises .png and .gif; any other existing file is sent as
                    // application/octet-stream.
                    if (filename.endsWith(".png")) contentType = "image/png";
                    else if (filename.endsWith(".gif")) contentType = "image/gif";
                    else contentType = "application/octet-stream";
                }
                
                // Extensionless ids are looked up with a suffix. For "/abc", abc.png is tried
                // before abc.gif, so the PNG wins when both exist.
                if (!targetFile.exists() || !targetFile.isFile()) {
                    File pngFile = new File(storageDir, filename + ".png");
                    if (pngFile.exists() && pngFile.isFile()) {
                        targetFile = pngFile;
                        contentType = "image/png";
                    } else {
                        File gifFile = new File(storageDir, filename + ".gif");
                        if (gifFile.exists() && gifFile.isFile()) {
                            targetFile = gifFile;
                            contentType = "image/gif";
                        }
                    }
                }
                
                String query = t.getRequestURI().getQuery();
                // This is a substring test, so any query containing "raw=true" counts.
                boolean wantRaw = query != null && query.contains("raw=true");
                boolean hasExtension = filename.contains(".");
                // A dotless name that resolved to a file gets the viewer page instead of bytes.
                // "/abc" with abc.png fills {IMAGE_RAW_URL} with "/abc.png", while "/abc?raw=true"
                // returns the image itself. If viewer.html is missing, this falls through to the
                // raw bytes.
                if (targetFile.exists() && targetFile.isFile() && !hasExtension && !wantRaw) {
                     File viewerFile = new File(htmlDir, "viewer.html");
                     if (viewerFile.exists()) {
                         String html = new String(Files.readAllBytes(viewerFile.toPath()), StandardCharsets.UTF_8);
                         String ext = contentType.equals("image/gif") ? ".gif" : ".png";
                         html = html.replace("{IMAGE_ID}", filename);
                         html = html.replace("{IMAGE_RAW_URL}", "/" + filename + ext);
                         
                         t.getResponseHeaders().set("Content-Type", "text/html");
                         byte[] htmlBytes = html.getBytes(StandardCharsets.UTF_8);
                         t.sendResponseHeaders(200, htmlBytes.length);
                         try (OutputStream os = t.getResponseBody()) {
                             os.write(htmlBytes);
                         }
                         
                         log("200 OK (Viewer): " + filename + " (from " + t.getRemoteAddress().getAddress().getHostAddress() + ")");
                         return;
                     }
                }
            }
            
            if (targetFile.exists() && targetFile.isFile()) {
                log("200 OK: " + filename + " (from " + t.getRemoteAddress().getAddress().getHostAddress() + ")");
                
                // Site-folder files take their type from the suffix; unlisted suffixes such as
                // .html or .txt keep text/html.
                if (isHtmlFile) {
                    if (filename.endsWith(".css")) contentType = "text/css";
                    else if (filename.endsWith(".js")) contentType = "application/javascript";
                    else if (filename.endsWith(".png")) contentType = "image/png";
                    else if (filename.endsWith(".jpg") || filename.endsWith(".jpeg")) contentType = "image/jpeg";
                    else if (filename.endsWith(".gif")) contentType = "image/gif";
                    else if (filename.endsWith(".webp")) contentType = "image/webp";
                }
                
                t.getResponseHeaders().set("Content-Type", contentType);
                
                if (!isHtmlFile) {
                    // Storage files may be cached for 86400 seconds, one day. Site pages and the
                    // viewer get no cache header.
                    t.getResponseHeaders().set("Cache-Control", "public, max-age=86400");
                }

                // The whole file is read into memory first, so its exact length can be sent before
                // the body.
                byte[] bytes = Files.readAllBytes(targetFile.toPath());
                t.sendResponseHeaders(200, bytes.length);
                try (OutputStream os = t.getResponseBody()) {
                    os.write(bytes);
                }
                return;
            }
            
            log("404 Not Found: " + filename + " (from " + t.getRemoteAddress().getAddress().getHostAddress() + ")");
            send404(t);
        }
        
        /**
         * Sends ImageHost/404.html with status 404 when it exists, and a short plain-text body
         * otherwise.
         */
        private void send404(HttpExchange t) throws IOException {
            File custom404 = new File(htmlDir, "404.html");
            if (custom404.exists()) {
                t.getResponseHeaders().set("Content-Type", "text/html");
                byte[] bytes = Files.readAllBytes(custom404.toPath());
                t.sendResponseHeaders(404, bytes.length);
                try (OutputStream os = t.getResponseBody()) {
                    os.write(bytes);
                }
            } else {
                String response = "404 (Not Found)";
                t.sendResponseHeaders(404, response.length());
                try (OutputStream os = t.getResponseBody()) {
                    os.write(response.getBytes());
                }
            }
        }
        
        private void sendResponse(HttpExchange t, int code, String response, String contentType) throws IOException {
            t.getResponseHeaders().set("Content-Type", contentType);
            t.sendResponseHeaders(code, response.length());
            try (OutputStream os = t.getResponseBody()) {
                os.write(response.getBytes());
            }
        }
    }
}
