/*
 * One handler on the loopback address answers every path: it chooses the reply by exact path,
 * reads the request body only for the update check, and builds each JSON reply from a sorted walk
 * of apkDir or resDir made anew on each request. A download path is resolved inside its directory,
 * and anything that is not a regular file there gets a 404. An exception thrown while answering is
 * sent back as a 500 carrying the exception's text, and the exchange is closed after each reply.
 */
package com.norbenex.hubri.none;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

/**
 * Stand-in for the maker's update server (systools.updateUrl, /app/update/checkUpdate) and resource server
 * (SERVERIP:8080/file/versionUpdate), on 127.0.0.1. It answers from the files it holds: APKs named
 * name-X.Y.Z.apk in apkDir (the newest one is offered when it is newer than the posted currVersion), and the
 * resource files under resDir (yayoeve0.dat is the "dat" file, every other file goes to otherList; a file's
 * version is the CRC32 of its bytes, the resource set's version the CRC32 of all names and versions).
 * It serves those files under /app/download/ and /file/download/.
 */
public class UpdateServer {
    private final File apkDir, resDir;
    private final HttpServer server;

    public UpdateServer(int port, File apkDir, File resDir) throws IOException {
        this.apkDir = apkDir;
        this.resDir = resDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), base = "http://" + ex.getRequestHeaders().getFirst("Host");
        try {
            if (path.equals("/app/update/checkUpdate")) {
                String curr = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).optString("currVersion");
                File newest = null;
                for (File f : list(apkDir)) {
                    if (f.getName().matches(".*-[0-9.]+\\.apk") && compare(version(f), newest == null ? curr : version(newest)) > 0) newest = f;
                }
                send(ex, 200, newest == null ? "{\"needUpdate\":0}" : new JSONObject().put("needUpdate", 1)
                        .put("updateUrl", base + "/app/download/" + newest.getName()).toString());
            } else if (path.equals("/file/versionUpdate")) {
                JSONObject out = new JSONObject().put("result", 0);
                JSONArray others = new JSONArray();
                CRC32 all = new CRC32();
                out.put("datUrl", "").put("datVersion", 0);
                for (File f : list(resDir)) {
                    String name = resDir.toPath().relativize(f.toPath()).toString().replace('\\', '/');
                    int v = crc(Files.readAllBytes(f.toPath()));
                    all.update((name + v).getBytes(StandardCharsets.UTF_8));
                    String url = base + "/file/download/" + name;
                    if (name.equals("yayoeve0.dat")) out.put("datUrl", url).put("datVersion", v);
                    else others.put(new JSONObject().put("updateUrl", url).put("updateVersion", v).put("updateType", name));
                    out.put("result", 1);
                }
                send(ex, 200, out.put("newVersion", Long.toHexString(all.getValue())).put("otherList", others).toString());
            } else {
                File dir = path.startsWith("/app/download/") ? apkDir : path.startsWith("/file/download/") ? resDir : null;
                File f = dir == null ? null : new File(dir, path.substring(path.indexOf("/download/") + 10));
                if (f == null || !f.isFile() || !f.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                    send(ex, 404, "not found");
                } else {
                    byte[] b = Files.readAllBytes(f.toPath());
                    ex.sendResponseHeaders(200, b.length == 0 ? -1 : b.length);
                    ex.getResponseBody().write(b);
                }
            }
        } catch (Exception e) {
            send(ex, 500, String.valueOf(e));
        }
        ex.close();
    }

    private static List<File> list(File dir) throws IOException {
        List<File> out = new ArrayList<>();
        if (dir != null && dir.isDirectory()) Files.walk(dir.toPath()).filter(Files::isRegularFile).sorted().forEach(p -> out.add(p.toFile()));
        return out;
    }

    private static String version(File apk) {
        String n = apk.getName();
        return n.substring(n.lastIndexOf('-') + 1, n.length() - 4);
    }

    /** Compares dotted versions number by number (1.0.52 > 1.0.51, 1.0.10 > 1.0.9). */
    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? num(x[i]) : 0, i < y.length ? num(y[i]) : 0);
            if (d != 0) return d;
        }
        return 0;
    }

    private static int num(String s) {
        return s.matches("[0-9]+") ? Integer.parseInt(s) : 0;
    }

    private static int crc(byte[] b) {
        CRC32 c = new CRC32();
        c.update(b);
        return (int) (c.getValue() & 0x7fffffff);
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(code, b.length);
        OutputStream o = ex.getResponseBody();
        o.write(b);
    }
}
