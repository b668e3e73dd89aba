/*
 * Stand-in for the SDK's ad and event servers, which cannot be had here: a small HTTP server on
 * localhost, port PORT, that ElbeLorCore.setTest(true) points the SDK at. It serves only what it
 * was handed (impressions per placement, the contentSeqs it counts as valid, files) and records
 * every request so that a test or a run can read what arrived. Any other path answers 200 "ok".
 */
package com.elbelor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class AdServerStub {
    public static final int PORT = 18923;

    private static AdServerStub instance;

    private final Map<String, String> impressions = new ConcurrentHashMap<String, String>();
    private final Set<String> failing = new HashSet<String>();
    private final Set<String> valid = new HashSet<String>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    private final List<String> received = new ArrayList<String>();

    /**
     * Starts the server once per process and returns it emptied.
     */
    public static synchronized AdServerStub start() throws IOException {
        if (instance == null) {
            instance = new AdServerStub();
            HttpServer server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
            server.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    instance.answer(exchange);
                }
            });
            server.start();
        }
        instance.reset();
        return instance;
    }

    public synchronized void reset() {
        impressions.clear();
        failing.clear();
        valid.clear();
        files.clear();
        received.clear();
    }

    public static String url(String path) {
        return "http://localhost:" + PORT + path;
    }

    /**
     * The body /impression answers for the placement: JSON, or VAST XML.
     */
    public void putImpression(String placement, String body) {
        impressions.put(placement, body);
    }

    /**
     * /impression answers 500 for the placement.
     */
    public synchronized void failImpression(String placement) {
        failing.add(placement);
    }

    /**
     * /validate answers "true" for this contentSeq; "false" for any other.
     */
    public synchronized void putValid(String contentSeq) {
        valid.add(contentSeq);
    }

    /**
     * Served at url("/files/" + name).
     */
    public void putFile(String name, byte[] data) {
        files.put(name, data);
    }

    /**
     * The query parameters of each request that arrived at the path, oldest first.
     */
    public synchronized List<Map<String, String>> received(String path) {
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        for (String request : received) {
            String[] parts = request.split("\\?", 2);
            if (parts[0].equals(path)) {
                list.add(parse(parts.length > 1 ? parts[1] : ""));
            }
        }
        return list;
    }

    /**
     * Every request as "path?query", oldest first.
     */
    public synchronized List<String> received() {
        return new ArrayList<String>(received);
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                try {
                    map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } catch (Exception e) {
                    map.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        return map;
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> params = parse(query == null ? "" : query);
        synchronized (this) {
            received.add(path + (query == null ? "" : "?" + query));
        }
        int status = 200;
        byte[] body = "ok".getBytes("UTF-8");
        if (path.equals("/impression")) {
            String placement = params.get("placement");
            synchronized (this) {
                status = failing.contains(placement) ? 500 : impressions.containsKey(placement) ? 200 : 404;
            }
            body = (status == 200 ? impressions.get(placement) : "no impression").getBytes("UTF-8");
        } else if (path.equals("/validate")) {
            synchronized (this) {
                body = String.valueOf(valid.contains(params.get("content_seq"))).getBytes("UTF-8");
            }
        } else if (path.startsWith("/files/")) {
            byte[] file = files.get(path.substring("/files/".length()));
            status = file == null ? 404 : 200;
            body = file == null ? new byte[0] : file;
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
