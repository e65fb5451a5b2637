/*
 * Runs one HTTP request on a background thread and reports the response body and an error status
 * to a ResponseListener on the main thread. Callers set the method and listener first, because
 * sendWithParams or sendUrl starts execution at once. Form parameters are URL-encoded a single
 * time, then appended to the query string for GET or written as the body for POST. A 200 response
 * leaves result null and fills responseBody; any other status or an exception sets result and
 * leaves responseBody null.
 */
package com.bridemex.http;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class HttpRequestTask extends AsyncTask<String, Integer, HttpResponse> {
    private HttpRequestTask.ResponseListener listener;
    private HttpResponse result;
    private String method;
    private HashMap<String, String> params;
    private byte[] responseBody;
    private ProgressDialog progressDialog;

    public static HttpRequestTask post(String url, HashMap<String, String> params, HttpRequestTask.ResponseListener listener) {
        return new HttpRequestTask().setMethod("POST").finish(listener).sendWithParams(url, params);
    }

    public HttpRequestTask setMethod(String method) {
        this.method = method;
        return this;
    }

    public HttpRequestTask finish(HttpRequestTask.ResponseListener listener) {
        this.listener = listener;
        return this;
    }

    public HttpRequestTask sendUrl(String url) {
        return this.sendWithParams(url, null);
    }

    public HttpRequestTask sendWithParams(String url, HashMap<String, String> params) {
        this.params = params;
        // AsyncTask allows execute only once per instance, so each task object sends a single
        // request.
        this.execute(url);
        return this;
    }

    /**
     * Any exception while writing is discarded here, and doInBackground then goes on to connect
     * and read the response.
     */
    private void writeBody(HttpURLConnection urlConnection, String body) {
        try {
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The character count equals the byte count here because URLEncoder output is pure
            // ASCII.
            urlConnection.setRequestProperty("Content-Length", Integer.toString(body.length()));
            DataOutputStream writer = new DataOutputStream(urlConnection.getOutputStream());
            writer.write(body.getBytes("UTF-8"));
            writer.flush();
            writer.close();
        } catch (Exception e) {
        }

    }

    protected HttpResponse doInBackground(String... urls) {
        HttpURLConnection connection = null;
        InputStream input = null;
        HttpResponse response = null;
        ByteArrayOutputStream output = null;

        try {
            String urlParams = null;
            // A null map sends no parameters, while an empty map gives an empty string, so a GET
            // still appends a bare '?'.
            if (this.params != null) {
                StringBuilder encodedParams = new StringBuilder();
                Iterator<Map.Entry<String, String>> iterator = this.params.entrySet().iterator();

                while(iterator.hasNext()) {
                    Map.Entry<String, String> param = iterator.next();
                    // The separator goes before every pair except the first, e.g. {a=1, b=x y}
                    // becomes a=1&b=x+y, in HashMap iteration order.
                    if (encodedParams.length() != 0) {
                        encodedParams.append('&');
                    }

                    String escapedKey = URLEncoder.encode(param.getKey(), "UTF-8");
                    // A null key or value makes encode throw, which the catch below turns into a
                    // -1 response.
                    String escapedValue = URLEncoder.encode(param.getValue(), "UTF-8");
                    encodedParams.append(escapedKey).append('=').append(escapedValue);
                }

                urlParams = encodedParams.toString();
            }

            String urlString = urls[0];
            // Methods other than GET and POST send no parameters at all.
            if (urlParams != null && this.method.equals("GET")) {
                urlString = String.format("%s?%s", urlString, urlParams);
            }

            URL url = new URL(urlString);
            connection = (HttpURLConnection)url.openConnection();
            connection.setRequestMethod(this.method);
            if (urlParams != null && this.method.equals("POST")) {
                this.writeBody(connection, urlParams);
            }

            connection.connect();
            // Any status other than 200, including other 2xx codes, is reported as an error
            // carrying the server's status line.
            if (connection.getResponseCode() != 200) {
                response = this.result = new HttpResponse(connection.getResponseCode(), connection.getResponseMessage());
                return response;
            }

            // getContentLength returns -1 when the length is unknown, and no progress is published
            // in that case.
            int fileLength = connection.getContentLength();
            input = connection.getInputStream();
            output = new ByteArrayOutputStream();
            byte[] data = new byte[4096];
            long total = 0L;

            int count;
            while((count = input.read(data)) != -1) {
                // Cancellation is checked once per chunk; since onCancelled is not overridden, the
                // listener is not called on that path.
                if (this.isCancelled()) {
                    input.close();
                    response = this.result = null;
                    return response;
                }

                total += count;
                if (fileLength > 0) {
                    // Multiplying before dividing keeps precision, and long arithmetic avoids
                    // overflow: 2048 of 8192 bytes gives 2048*100/8192 = 25.
                    this.publishProgress((int)(total * 100L / fileLength));
                }

                output.write(data, 0, count);
            }

            this.responseBody = output.toByteArray();
            // Success is signalled by a null result, and the data travels through responseBody.
            response = this.result = null;
        } catch (Exception e) {
            // Code -1 marks a local failure such as a malformed URL or an I/O error, kept apart
            // from any HTTP status.
            response = this.result = new HttpResponse(-1, e.getMessage());
            return response;
        } finally {
            try {
                if (output != null) {
                    output.close();
                }

                if (input != null) {
                    input.close();
                }
            } catch (IOException ignored) {
            }

            if (connection != null) {
                connection.disconnect();
            }

        }

        return response;
    }

    protected void onPreExecute() {
        super.onPreExecute();
        if (this.progressDialog != null) {
            this.progressDialog.show();
        }

    }

    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        if (this.progressDialog != null) {
            this.progressDialog.setIndeterminate(false);
            this.progressDialog.setMax(100);
            this.progressDialog.setProgress(progress[0]);
        }

    }

    protected void onPostExecute(HttpResponse result) {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }

        if (this.listener != null) {
            // The fields are passed rather than the argument, so the listener gets the body
            // alongside the same result value.
            this.listener.onComplete(this, this.responseBody, this.result);
        }

    }

    public interface ResponseListener {
        void onComplete(HttpRequestTask task, byte[] body, HttpResponse response);
    }
}
