package com.xmlauthorlib;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Replacement for the xmlauthorlib file uploader: posts one photo with the sign-in fields as
 * multipart/form-data. Honours calsalor.server like RestClient.
 */
public class FileUploader {

    private static final String CRLF = "\r\n";

    /**
     * Returns the server's answer, its error text when it refuses, or "<uploading>" and the error
     * when the transfer itself fails (the tag UploadProvider retries on).
     */
    public String UploadFile(String url, String fbuserid, String fbaccesstoken, String fbalbum,
            String filename) {
        File file = new File(filename);
        if (!file.isFile()) return "No such file: " + filename;
        String boundary = "----calsalor" + System.currentTimeMillis();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(RestClient.serverUrl(url)).openConnection();
            conn.setConnectTimeout(RestClient.TIMEOUT_MS);
            conn.setReadTimeout(RestClient.TIMEOUT_MS);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            field(out, boundary, "fbuserid", fbuserid);
            field(out, boundary, "fbaccesstoken", fbaccesstoken);
            field(out, boundary, "fbalbum", fbalbum);
            out.writeBytes("--" + boundary + CRLF);
            out.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"" + CRLF);
            out.writeBytes("Content-Type: application/octet-stream" + CRLF + CRLF);
            InputStream in = new FileInputStream(file);
            try {
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
            } finally {
                in.close();
            }
            out.writeBytes(CRLF + "--" + boundary + "--" + CRLF);
            out.flush();
            out.close();
            if (conn.getResponseCode() >= 400) {
                InputStream err = conn.getErrorStream();
                return err == null ? conn.getResponseMessage() : RestClient.readAll(err);
            }
            return RestClient.readAll(conn.getInputStream());
        } catch (IOException e) {
            return "<uploading>" + e.getMessage();
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private static void field(DataOutputStream out, String boundary, String name, String value) throws IOException {
        out.writeBytes("--" + boundary + CRLF);
        out.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"" + CRLF + CRLF);
        out.write((value == null ? "" : value).getBytes("UTF-8"));
        out.writeBytes(CRLF);
    }
}
