/*
 * Sends form-encoded HTTPS POST requests and carries a session token between them. performRequest
 * puts the contents of ralterelCookie.txt in the Cookie header, adds fields as headers and params
 * as the body, and returns the response text. storeCookies then writes any ralterel_token from
 * Set-Cookie back to that file for the next request. HttpRequesterHolder hands out the shared
 * instance.
 */
package com.ralterel.sdk;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public final class HttpRequester {
    /**
     * Volatile so that a thread taking HttpRequesterHolder's unlocked first check never sees a
     * partly constructed instance.
     */
    public volatile static HttpRequester instance = null;

    public HttpRequester() {
        if (instance != null) {
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
    }

    /**
     * Joins entries as key=value pairs separated by '&', in HashMap iteration order and with no
     * percent-encoding, then drops the trailing '&'. For example, {a=1, b=2} may give "a=1&b=2".
     */
    public static String encodeParams(HashMap<String, String> params) {
        StringBuilder encodedParams = new StringBuilder();
        for (String key : params.keySet()) {
            encodedParams.append(key).append("=").append(params.get(key)).append("&");
        }
        encodedParams.deleteCharAt(encodedParams.length() - 1);
        return encodedParams.toString();
    }

    /**
     * Stores the part of a Set-Cookie value from "ralterel_token=" through the next ';', inclusive,
     * or to its end with a ';' added. For example, "x=1; ralterel_token=abc; Path=/" and
     * "ralterel_token=abc" both store "ralterel_token=abc;".
     */
    public static void storeCookies(HttpsURLConnection connection, ContextHolder sender) {
        Map<String, List<String>> headerFields = connection.getHeaderFields();
        for (String key : headerFields.keySet()) {
            // equalsIgnoreCase is false for the null key that HttpURLConnection uses for the
            // status line, so that entry is skipped.
            if ("Set-Cookie".equalsIgnoreCase(key)) {
                assert headerFields.get(key) != null;
                for (String cookie : headerFields.get(key)) {
                    if (sender.context != null && cookie != null && cookie.contains("ralterel_token=")) {
                        int indexOfRalterelToken = cookie.indexOf("ralterel_token=");
                        int endIndex = indexOfRalterelToken;
                        // The appended ';' ensures the scan below stops inside the string even
                        // when the token is the last attribute.
                        cookie += ";";
                        while (cookie.charAt(endIndex) != ';') endIndex++;
                        String ralterelToken = cookie.substring(indexOfRalterelToken, endIndex + 1);
                        Log.d("CookieManager", "ralterel_token received");
                        FileUtils.writeAppFile(sender.context, "ralterelCookie.txt", ralterelToken);
                    }
                }
            }
        }
    }

    /**
     * Always POSTs over HttpsURLConnection. Returns the body with each line trimmed and the line
     * breaks removed, or the IOException message on failure, as for an error status without a body.
     */
    public final String performRequest(ApiRequest request) {
        try {
            // Create the connection
            HttpsURLConnection connection = (HttpsURLConnection)  new URL(request.url).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setDoInput(true);
            connection.setDoOutput(true);

            // The stored ralterel cookie is sent only when a sender is given.
            if (request.sender != null) {
                String cookies = FileUtils.readAppFile(request.sender.context, "ralterelCookie.txt");
                Logger.logDebug("CookieManager", "cookies: " + (cookies != null ? "present" : "none"));
                connection.setRequestProperty("Cookie", cookies);
            }

            if (request.fields != null) {
                for (String key : request.fields.keySet()) {
                    connection.setRequestProperty(key, request.fields.get(key));
                }
            }
            if (request.params != null) {
                // Writing the body opens the connection, after which request properties can no
                // longer be set. The later connect() then does nothing more.
                try (OutputStream os = connection.getOutputStream()) {
                    byte[] input = encodeParams(request.params).getBytes();
                    os.write(input, 0, input.length);
                }
            }
            Log.d("Request Url: ", request.url);

            if (request.fields != null) {
                Log.d("Request Header: ", request.fields.toString());
            }

            if (request.params != null) {
                Log.d("Request Body: ", request.params.keySet().toString());
            }

            // A status of 400 or more that has an error stream is read from that stream. Otherwise
            // getInputStream is used, which throws for error statuses and so ends in the catch.
            connection.connect();

            // Read the response
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    (connection.getResponseCode() < HttpsURLConnection.HTTP_BAD_REQUEST || connection.getErrorStream() == null) ?
                            connection.getInputStream() :
                            connection.getErrorStream()))) {
                StringBuilder response = new StringBuilder();
                // Lines are trimmed and joined without separators, so the lines "a " and "  b"
                // come back as "ab".
                for (String line; (line = reader.readLine()) != null; ) {
                    response.append(line.trim());
                }
                Log.d("responseCode", connection.getResponseCode() + "");
                Log.d("response: ", response.toString());

                if (request.sender != null) {
                    // The token is stored only after the whole body was read, so a failed read
                    // leaves the previous cookie in place.
                    storeCookies(connection, request.sender);
                }

                return response.toString();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // The message takes the place of a body, so callers cannot tell it apart from response
            // text by type. It may also be null.
            return e.getMessage();
        }
    }


}
