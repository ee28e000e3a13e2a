package com.xmlauthorlib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Replacement for the xmlauthorlib REST client: collects query parameters and makes a plain HTTP
 * GET. The Java system property calsalor.server (e.g. http://127.0.0.1:8089) replaces the scheme,
 * host and port of every URL it is given; unset, URLs are called as given.
 */
public class RestClient {

    public enum RequestMethod { GET }

    static final int TIMEOUT_MS = 15000;

    private final String url;
    private final ArrayList<String[]> params = new ArrayList<String[]>();
    private String response;

    public RestClient(String url) {
        this.url = url;
    }

    public void AddParam(String name, String value) {
        params.add(new String[] { name, value });
    }

    /** The body of the last successful Execute, or null. */
    public String getResponse() {
        return response;
    }

    public void Execute(RequestMethod method) throws Exception {
        response = null;
        StringBuilder target = new StringBuilder(serverUrl(url));
        for (String[] p : params) {
            target.append(target.indexOf("?") < 0 ? '?' : '&')
                  .append(URLEncoder.encode(p[0], "UTF-8")).append('=')
                  .append(URLEncoder.encode(p[1] == null ? "" : p[1], "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(target.toString()).openConnection();
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        conn.setRequestMethod(method.name());
        try {
            response = readAll(conn.getInputStream());
        } finally {
            conn.disconnect();
        }
    }

    /** Puts the calsalor.server base in place of the URL's scheme, host and port when it is set. */
    public static String serverUrl(String url) {
        String base = System.getProperty("calsalor.server");
        if (base == null || base.trim().length() == 0) return url;
        URI u = URI.create(url);
        base = base.trim().replaceAll("/+$", "");
        String path = u.getRawPath() == null ? "" : u.getRawPath();
        return base + path + (u.getRawQuery() == null ? "" : "?" + u.getRawQuery());
    }

    static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
