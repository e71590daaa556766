/*
 * Performs GET requests through HttpURLConnection, routing connection open, status and body reads
 * through the Dynatrace Callback wrappers. getFromUrl reads the whole body as UTF-8 text and
 * returns it only for status 200. getResponseInputStream hands the open body stream to the caller,
 * who must close it. Both take ADAgentUtil.connectTimeout, parsed as milliseconds, as the connect
 * timeout.
 */
package com.priralio.iptv3.adagent;

import com.dynatrace.android.callback.Callback;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.conn.ssl.StrictHostnameVerifier;

public class HttpUrlConn {
    /**
     * Holds the connection of the current getFromUrl call so the finally block can disconnect it.
     */
    private HttpURLConnection httpUrlCon = null;

    public String getFromUrl(String url) {
        BufferedReader in = null;
        String response = null;
        StringBuffer buffer = null;

        try {
            ADAgentUtil.log( "req url : " + url);
            final URL reqUrl = new URL(url);
            if ( reqUrl.getProtocol().toLowerCase().equals( "https")) {	//https 일때
                final URLConnection urlConn = reqUrl.openConnection();
                Callback.openConnection(urlConn);
                final HttpsURLConnection httpsurlConn = (HttpsURLConnection) urlConn;

                // Sets a strict verifier on this connection; the next line also replaces the
                // process-wide default used by HTTPS connections opened afterwards.
                httpsurlConn.setHostnameVerifier(new StrictHostnameVerifier() {});
                HttpsURLConnection.setDefaultHostnameVerifier(new StrictHostnameVerifier() {});

                httpUrlCon = httpsurlConn;
            } else {
                final URLConnection urlConn = reqUrl.openConnection();
                Callback.openConnection(urlConn);
                httpUrlCon = (HttpURLConnection) urlConn;
            }

            // A non-numeric timeout throws NumberFormatException, which the catch clauses below do
            // not handle, so it reaches the caller after the finally block runs.
            httpUrlCon.setConnectTimeout(Integer.parseInt(ADAgentUtil.connectTimeout));

            //Response 요구
            httpUrlCon.connect();
            int responseCode = Callback.getResponseCode(httpUrlCon);
            ADAgentUtil.log("responseCode : " + responseCode);

            if(responseCode == HttpsURLConnection.HTTP_OK){
                // A 200 reply resets the shared retry counter in ADAgentUtil.
                ADAgentUtil.retryCnt = 0;

                in = new BufferedReader(new InputStreamReader(Callback.		getInputStream(httpUrlCon), "utf-8"));

                buffer = new StringBuffer();

                String line = "";
                // readLine drops line terminators, so a body of "a\nb" comes back as "ab".
                while((line = in.readLine()) != null){
                    buffer.append(line);
                }

                response = buffer.toString();

                in.close();
            }

            // Any status other than 200 leaves response null; the finally block disconnects again
            // on every path.
            httpUrlCon.disconnect();

        } catch (MalformedURLException e){
            e.printStackTrace();
            return null;
        } catch (IOException e){
            e.printStackTrace();
            return null;
        } finally {
            if(httpUrlCon!=null) httpUrlCon.disconnect();
        }
        return response;
    }

    /**
     * Returns null for a non-200 status, a bad URL or an I/O error. Unlike getFromUrl, it also
     * applies the timeout value to reads.
     */
    public InputStream getResponseInputStream(String urlStr) {
        InputStream in = null;
        ADAgentUtil.log("REQUEST URL : " + urlStr);
        HttpURLConnection httpConnection = null;

        try {
            URL url = new URL(urlStr);

            if ( url.getProtocol().toLowerCase().equals( "https")) {    //https 일때
                final URLConnection urlConn = url.openConnection();
                Callback.openConnection(urlConn);
                final HttpsURLConnection httpsurlConn = (HttpsURLConnection) urlConn;

                httpConnection = httpsurlConn;

                ADAgentUtil.log("HTTPS Check : OK.");
            } else {
                final URLConnection urlConn = url.openConnection();
                Callback.openConnection(urlConn);
                httpConnection = (HttpURLConnection) urlConn;
            }

            httpConnection.setConnectTimeout(Integer.parseInt(ADAgentUtil.connectTimeout));
            httpConnection.setReadTimeout(Integer.parseInt(ADAgentUtil.connectTimeout));

            // getResponseCode connects implicitly, so no explicit connect call is needed here.
            if ( (Callback.getResponseCode(httpConnection)) == HttpURLConnection.HTTP_OK) {
                in = Callback.getInputStream(httpConnection);
            }

            // The repeated status lookup reuses the code HttpURLConnection cached on the first
            // read.
            ADAgentUtil.log("HttpURLConnection getResponseCode : " + Callback.getResponseCode(httpConnection));
            // With no stream for the caller to close, the connection is released here.
            if (in == null) httpConnection.disconnect();

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            if (httpConnection != null) httpConnection.disconnect();
        }

        return in;
    }
}
