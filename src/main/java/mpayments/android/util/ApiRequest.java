/*
 * Performs one HTTP GET or POST over HttpURLConnection and keeps the status code, body and
 * response headers for the caller to read afterwards. The add methods collect parameters and
 * headers. execute then URL-encodes the parameters and rewrites the host through baseUrlOverride.
 * It sends the parameters in the query string or as a form body and reads the answer. Each execute
 * clears the previous results first, so an instance can be sent again; the collected parameters
 * and headers carry over to the next call.
 */
package mpayments.android.util;

import android.content.Context;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * HttpClient over HttpURLConnection. Redirects are not followed, so a caller can read the
 * Location header itself.
 */
public class ApiRequest implements HttpClient {

    /**
     * When set (for example "http://127.0.0.1:8080"), it replaces the scheme and host of every URL
     * the library requests. Unset, the URLs stay as written.
     */
    public static String baseUrlOverride;

    /**
     * Used for both the connect timeout and the read timeout, so a silent server can hold execute
     * for about 30 s in each phase.
     */
    private static final int TIMEOUT_MS = 30000;

    private String url;
    /**
     * Kept in the order they were added; a name added twice is sent as two separate pairs.
     */
    private final List<NameValuePair> parameters = new ArrayList<NameValuePair>();
    private final List<NameValuePair> headers = new ArrayList<NameValuePair>();
    /**
     * Refilled on every execute with one pair per value, so a header the server sends twice yields
     * two entries.
     */
    private final List<NameValuePair> responseHeaders = new ArrayList<NameValuePair>();
    private String response;
    private int statusCode;

    public ApiRequest(Context context, String url) {
        this.url = url;
    }

    @Override
    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public void addParameter(String name, String value) {
        // A null value is left out, since URLEncoder.encode would throw on it when the query is
        // built.
        if (value != null) {
            parameters.add(new BasicNameValuePair(name, value));
        }
    }

    @Override
    public void addHeader(String name, String value) {
        headers.add(new BasicNameValuePair(name, value));
    }

    @Override
    public void execute(int method) throws IOException {
        // Reset first, so an execute that throws leaves status 0 and a null response instead of
        // the previous request's results.
        response = null;
        statusCode = 0;
        responseHeaders.clear();
        String query = encodeParameters();
        String target = resolve(url);
        if (method != METHOD_POST && query.length() > 0) {
            target += (target.indexOf('?') < 0 ? "?" : "&") + query;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
        try {
            // A redirect status such as 302 reaches statusCode as it is, and its Location header
            // ends up in responseHeaders.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod(method == METHOD_POST ? "POST" : "GET");
            for (NameValuePair header : headers) {
                connection.setRequestProperty(header.getName(), header.getValue());
            }
            if (method == METHOD_POST) {
                connection.setDoOutput(true);
                // A Content-Type added by the caller takes precedence over the form default.
                if (connection.getRequestProperty("Content-Type") == null) {
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                }
                // The body is written and the stream closed before the response code is requested.
                OutputStream out = connection.getOutputStream();
                out.write(query.getBytes("UTF-8"));
                out.close();
            }
            // getResponseCode throws IOException when the exchange fails, which leaves statusCode
            // at 0 and response null.
            statusCode = connection.getResponseCode();
            for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
                // HttpURLConnection reports the status line under a null key, and that entry is
                // skipped.
                if (field.getKey() != null) {
                    for (String value : field.getValue()) {
                        responseHeaders.add(new BasicNameValuePair(field.getKey(), value));
                    }
                }
            }
            // For 4xx and 5xx codes the body comes from getErrorStream, because getInputStream
            // throws for those codes. A null error stream gives an empty string.
            InputStream in = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            response = in == null ? "" : read(in);
        } finally {
            // Runs even when sending or reading throws, so the connection is released on every
            // path.
            connection.disconnect();
        }
    }

    @Override
    public String getResponse() {
        return response;
    }

    @Override
    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public List<NameValuePair> getResponseHeaders() {
        return responseHeaders;
    }

    /**
     * For example, the name "a b" with the value "x&y" gives "a+b=x%26y". Pairs are joined with
     * '&', and no parameters give an empty string, which execute treats as no query.
     */
    private String encodeParameters() throws IOException {
        StringBuilder query = new StringBuilder();
        for (NameValuePair parameter : parameters) {
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(URLEncoder.encode(parameter.getName(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(parameter.getValue(), "UTF-8"));
        }
        return query.toString();
    }

    /**
     * Keeps the path and query of the URL and puts baseUrlOverride in place of its scheme and host.
     */
    static String resolve(String url) {
        if (baseUrlOverride == null || url == null) {
            return url;
        }
        int hostStart = url.indexOf("://");
        int pathStart = hostStart < 0 ? -1 : url.indexOf('/', hostStart + 3);
        String rest = pathStart < 0 ? "" : url.substring(pathStart);
        return baseUrlOverride + rest;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads 4 KB chunks until the end of the stream, then decodes all the bytes as UTF-8 at
        // once, so a multi-byte character split across two chunks still decodes correctly.
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
