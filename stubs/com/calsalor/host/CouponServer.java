/*
 * Runs an HTTP server on the loopback address only: codes read from a file, skipping blank lines,
 * can be checked and each redeemed once, with both handlers synchronized on one instance's sets;
 * any other path serves NAME.zip from a folder or answers 404.
 */
package com.calsalor.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

/**
 * Replacement for the coupon server that Addons calls, listening on this machine only.
 * /api/powerup/iscouponvalidcheck?code=C answers "valid" for a known code not yet redeemed, else
 * "not valid"; /api/powerup/redeemcouponbycode?code=C answers "success" once per valid code and
 * marks it used, else "failed". Valid codes come from a file, one per line. It also serves the
 * frame packs BrowseFrames installs: GET /PACK.zip answers the file of that name from a folder,
 * or 404 when there is none.
 * Usage: java -cp target/classes com.calsalor.host.CouponServer PORT CODES_FILE PACKS_FOLDER
 */
public class CouponServer {
    private final Set<String> validCodes = new HashSet<String>();
    private final Set<String> redeemed = new HashSet<String>();

    public static HttpServer start(int port, File validCodesFile, final File packsFolder) throws IOException {
        final CouponServer coupons = new CouponServer();
        for (String line : Files.readAllLines(validCodesFile.toPath(), Charset.forName("UTF-8"))) {
            if (line.trim().length() > 0) coupons.validCodes.add(line.trim());
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/powerup/iscouponvalidcheck", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                reply(exchange, coupons.check(code(exchange)));
            }
        });
        server.createContext("/api/powerup/redeemcouponbycode", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                reply(exchange, coupons.redeem(code(exchange)));
            }
        });
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                File pack = new File(packsFolder, path.substring(1));
                if (path.lastIndexOf('/') != 0 || !path.endsWith(".zip") || !pack.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                byte[] body = Files.readAllBytes(pack.toPath());
                exchange.getResponseHeaders().set("Content-Type", "application/zip");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        return server;
    }

    synchronized String check(String code) {
        return validCodes.contains(code) && !redeemed.contains(code) ? "valid" : "not valid";
    }

    synchronized String redeem(String code) {
        if (validCodes.contains(code) && redeemed.add(code)) return "success";
        return "failed";
    }

    private static String code(HttpExchange exchange) throws UnsupportedEncodingException {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).equals("code")) {
                    return URLDecoder.decode(pair.substring(eq + 1), "UTF-8").trim();
                }
            }
        }
        return "";
    }

    private static void reply(HttpExchange exchange, String text) throws IOException {
        byte[] body = text.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: CouponServer PORT CODES_FILE PACKS_FOLDER");
            System.exit(2);
        }
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
        System.out.println("Coupon server on http://localhost:" + server.getAddress().getPort());
    }
}
