/*
 * Stand-in for the app's remote servers: a small HTTP server on 127.0.0.1 (no part of the app).
 * It stands in for the map server and its mirror. From a folder of map files, laid out as
 * <folder>/<areaNumber>/<baseFilename>_<version>.bin, it serves
 *   GET /maps.json                       the map catalogue: a JSON array with one object per area
 *                                        (its newest version) in the form MapDownloadJsonReader reads;
 *   GET /<baseFilename>_<version>.bin/<n>.zip
 *                                        block n of that file: a ZIP holding one entry of the file's
 *                                        name with the file's bytes [n * 16 MiB, (n + 1) * 16 MiB);
 *   GET /<group>_<sheet>.ecw/<n>.zip     the same for an ortho photo sheet, laid out as
 *                                        <folder>/<group>/<group>_<sheet>.ecw.
 * It also stands in for the map feedback and the emergency position servers: it keeps each body
 * posted to
 *   POST /api/v1/palaute                       a map feedback (XML),
 *   POST /v1/positions/create_from/native_json an emergency position (JSON),
 * and answers 201 with {"id":n}, n its number among the bodies kept there;
 * while told to refuse (setRefusing) it keeps nothing and answers both with 503.
 * Anything else gets 404. Start: java -cp target/classes com.ralrovex.server.StandInServer <folder> [port]
 */
package com.ralrovex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StandInServer {
    public static final int BLOCK_SIZE = 16777216;

    private final HttpServer http;
    private final File folder;
    /** The bodies posted to the feedback and the position endpoints, oldest first. */
    public final List<String> feedback = new ArrayList<>(), positions = new ArrayList<>();
    private volatile boolean refusing;

    /** Serves the map files of folder on 127.0.0.1; port 0 takes a free port. */
    public StandInServer(File folder, int port) throws IOException {
        this.folder = folder;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** The address the app's map server settings are pointed at. */
    public String getUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** While true, posted feedback and positions are refused with 503 and not kept. */
    public void setRefusing(boolean refusing) {
        this.refusing = refusing;
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        byte[] body = null;
        int status = 200;
        List<String> kept = !exchange.getRequestMethod().equals("POST") ? null
                : path.equals("api/v1/palaute") ? feedback
                : path.equals("v1/positions/create_from/native_json") ? positions : null;
        if (kept != null && refusing) {
            status = 503;
            body = new byte[0];
        } else if (kept != null) {
            synchronized (kept) {
                kept.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                body = ("{\"id\":" + kept.size() + "}").getBytes(StandardCharsets.UTF_8);
            }
            status = 201;
        } else if (path.equals("maps.json")) {
            body = catalogue().getBytes(StandardCharsets.UTF_8);
        } else if (path.matches("[^/]+\\.(bin|ecw)/\\d+\\.zip")) {
            File file = findFile(path.substring(0, path.indexOf('/')));
            long block = Long.parseLong(path.substring(path.indexOf('/') + 1, path.length() - 4));
            if (file != null && block * BLOCK_SIZE < file.length()) {
                body = zipBlock(file, block);
            }
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private String catalogue() throws IOException {
        StringBuilder json = new StringBuilder("[");
        File[] areas = folder.listFiles(File::isDirectory);
        for (File area : areas == null ? new File[0] : areas) {
            File newest = null;
            for (File file : area.listFiles((dir, name) -> name.matches("[^_.]+_\\d+\\.bin"))) {
                if (newest == null || version(file) > version(newest)) newest = file;
            }
            if (newest == null) continue;
            String name = newest.getName();
            json.append(json.length() > 1 ? "," : "")
                    .append("{\"baseFilename\":\"").append(name, 0, name.indexOf('_'))
                    .append("\",\"versionInfo\":\"").append(new SimpleDateFormat("yyyy-MM-dd").format(new Date(newest.lastModified())))
                    .append("\",\"md5\":\"").append(md5(newest))
                    .append("\",\"versionNumber\":").append(version(newest))
                    .append(",\"areaNumber\":").append(Integer.parseInt(area.getName()))
                    .append(",\"fileSize\":").append(newest.length()).append("}");
        }
        return json.append("]").toString();
    }

    private static int version(File file) {
        String name = file.getName();
        return Integer.parseInt(name.substring(name.indexOf('_') + 1, name.length() - 4));
    }

    private File findFile(String name) {
        File[] areas = folder.listFiles(File::isDirectory);
        for (File area : areas == null ? new File[0] : areas) {
            File file = new File(area, name);
            if (file.isFile()) return file;
        }
        return null;
    }

    private static byte[] zipBlock(File file, long block) throws IOException {
        byte[] bytes = new byte[(int) Math.min(BLOCK_SIZE, file.length() - block * BLOCK_SIZE)];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(block * BLOCK_SIZE);
            in.readFully(bytes);
        }
        java.io.ByteArrayOutputStream zip = new java.io.ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry(file.getName()));
            out.write(bytes);
            out.closeEntry();
        }
        return zip.toByteArray();
    }

    private static String md5(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[65536];
            for (int n; (n = in.read(buffer)) != -1; ) md5.update(buffer, 0, n);
            StringBuilder hex = new StringBuilder();
            for (byte b : md5.digest()) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Stand-in server for " + args[0] + " at " + server.getUrl());
    }
}
