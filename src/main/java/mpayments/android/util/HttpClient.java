/*
 * Models a single request as an object. setUrl, addParameter and addHeader build it up, and
 * execute performs it. The three getters read what came back, so their values only mean something
 * after execute returns.
 */
package mpayments.android.util;

import org.apache.http.NameValuePair;

import java.io.IOException;
import java.util.List;

/**
 * One HTTP exchange with the billing server: parameters and headers are collected first, then
 * execute sends them and keeps the answer.
 */
public interface HttpClient {

    /**
     * The method code callers pass to execute for a POST; any other code sends a GET.
     */
    int METHOD_POST = 2;

    void setUrl(String url);

    /**
     * Collected here and sent only by execute; nothing goes out while parameters are being added.
     */
    void addParameter(String name, String value);

    void addHeader(String name, String value);

    /**
     * Sends the request: 1 (GET) as a query string, 2 (POST) as a form body.
     */
    void execute(int method) throws IOException;

    String getResponse();

    int getStatusCode();

    List<NameValuePair> getResponseHeaders();
}
