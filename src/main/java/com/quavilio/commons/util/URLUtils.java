/*
 * Fetches URL content as a decoded string or a raw stream, or copies it into a caller's output
 * stream, and checks whether a URL string names an image file. The string overloads parse the URL
 * and delegate to the URL overloads. Failures are logged and turned into null or false instead of
 * being thrown.
 */
package com.quavilio.commons.util;

import android.os.Build;
import android.util.Xml;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class URLUtils {

    private static final Logger LOG = LoggerFactory.getLogger(URLUtils.class);

    /**
     * 8 KiB, used for both the input and output buffers in downloadDataToOutputStream.
     */
    private static final int IO_BUFFER_SIZE = 8 * 1024;

    public static String readStream(String urlString){
        return readStream(urlString,Xml.Encoding.UTF_8);
    }

    /**
     * A malformed string is logged and yields null, which callers cannot tell apart from an
     * unreadable stream.
     */
    public static String readStream(String urlString,Xml.Encoding encoding){

        URL url = null;
        try {
            url = new URL(urlString);
        }catch (MalformedURLException e){
            LOG.error(e.getMessage());
        }

        return url != null ? readStream(url, encoding) : null;
    }

    public static String readStream(URL url){
        return readStream(url,Xml.Encoding.UTF_8);
    }

    /**
     * A null URL returns null; a null encoding is replaced by UTF-8. Decoding is delegated to
     * Utils.readInputStream after the stream has been opened.
     */
    public static String readStream(URL url, Xml.Encoding encoding){

        if( url == null ) return null;

        if( encoding == null ){
            encoding = Xml.Encoding.UTF_8;
        }

        InputStream stream = null;
        try{
            stream = url.openStream();
        }catch (IOException e){
            LOG.error(e.getMessage());
        }

        String result = null;
        if( stream != null ){
            result = Utils.readInputStream(stream, encoding);
        }

        return result;
    }

    public static InputStream readInputStream(String urlString){

        URL url = null;
        try {
            url = new URL(urlString);
        }catch (MalformedURLException e){
            LOG.error(e.getMessage());
        }

        return url != null ? readInputStream(url) : null;
    }

    /**
     * The returned stream is not closed here; the caller owns it and must close it.
     */
    public static InputStream readInputStream(URL url){

        InputStream stream = null;
        try{
            stream = url.openStream();
        }catch (IOException e){
            LOG.error(e.getMessage());
        }

        return stream;
    }

    /**
     * Copies the HTTP response body into outputStream and returns true only after the final flush
     * succeeds. A malformed URL is a MalformedURLException, which is an IOException, so it is
     * logged and returns false as well.
     */
    public static boolean downloadDataToOutputStream(String urlString, OutputStream outputStream) {
        // Called before the connection is opened so that the keep-alive property is already in
        // place.
        disableConnectionReuseIfNecessary();
        HttpURLConnection urlConnection = null;
        BufferedOutputStream out = null;
        BufferedInputStream in = null;

        try {
            final URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            in = new BufferedInputStream(urlConnection.getInputStream(), IO_BUFFER_SIZE);
            out = new BufferedOutputStream(outputStream, IO_BUFFER_SIZE);

            int b;
            // Reads one byte at a time; the buffered wrappers keep each call from reaching the
            // socket or the target stream directly.
            while ((b = in.read()) != -1) {
                out.write(b);
            }
            // The last buffered bytes are written here, so a failure to write them is not a success.
            out.flush();

            return true;
        } catch (final IOException e) {
            LOG.error("Error in download - " + e);
        } finally {
            // Runs on success too, so the connection is already gone when true is returned;
            // closing out also closes the caller's outputStream, because
            // BufferedOutputStream.close closes the stream it wraps.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (final IOException e) {}
        }
        // Reached only after an IOException was logged.
        return false;
    }

    public static boolean isURLImage(String url){

        boolean isImage = false;

        if( URLUtil.isValidUrl(url) ){
            if( url.endsWith(".png") || url.endsWith(".jpg") || url.endsWith(".jpeg") || url.endsWith(".gif") ){
                isImage = true;
            }
        }
        return isImage;
    }

    public static void disableConnectionReuseIfNecessary() {
        // Turn off HTTP keep-alive on platform versions before Froyo
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }
    }
}
