package com.cyderex.xsd.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLConnection;

import org.apache.commons.lang.StringUtils;

/**
 * Static helpers for opening the content of a URI; the private constructor keeps the class from
 * being instantiated.
 */
public class URIs {
    
    /**
     * Enclosed.
     */
    private URIs() {
    }

    /**
     * Recupera il contenuto di un URI, tramite il resource locator se presente.
     * 
     * @param uri
     * @param resourceLocator
     * @return
     * @throws Exception
     */
    public static InputStream getInputStream(URI uri, IResourceLocator resourceLocator) throws Exception {
        if (uri == null) {
            throw new IllegalArgumentException("URI cannot be null.");
        }
        // Normalizing collapses "." and ".." segments, so the locator receives the same form that
        // the direct connection path would use.
        uri = uri.normalize();
        if (resourceLocator != null) {
            return resourceLocator.getResourceStream(uri);
        }
        return getInputStream(uri);
    }

    /**
     * Apre una connessione verso l'URI e ne restituisce il contenuto, seguendo i redirect.
     * 
     * @param uri
     * @throws Exception
     */
    public static InputStream getInputStream(URI uri) throws Exception {
        if (uri == null) {
            throw new IllegalArgumentException("URI cannot be null.");
        }
        try {
            uri = uri.normalize();
            URLConnection urlConnection = uri.toURL().openConnection();
            // The read timeout is 30000 ms, or 30 seconds. No connect timeout is set here.
            urlConnection.setReadTimeout(30000);
            InputStream result = null;
            if (urlConnection instanceof HttpURLConnection) {
                HttpURLConnection httpUrlConnection = (HttpURLConnection) urlConnection;
                int httpStatus = httpUrlConnection.getResponseCode();
                switch (httpStatus) {
                // On 301 or 302 the Location header, resolved against this URI, is followed by
                // recursing with a new connection, but only to another http or https URI. A blank
                // Location falls through to reading the current connection.
                case HttpURLConnection.HTTP_MOVED_PERM: // 301
                case HttpURLConnection.HTTP_MOVED_TEMP: { // 302
                    String newUri = urlConnection.getHeaderField("Location");
                    if (!StringUtils.isBlank(newUri)) {
                        URI target = uri.resolve(newUri);
                        if (!"http".equalsIgnoreCase(target.getScheme()) && !"https".equalsIgnoreCase(target.getScheme())) {
                            throw new IOException("Redirect from '" + uri + "' to a non-HTTP URI refused: " + target);
                        }
                        return getInputStream(target);
                    }
                    break;
                }
                // On 403 the content is read again through a fresh stream opened on the same URL.
                case HttpURLConnection.HTTP_FORBIDDEN: { // 403
                    result = uri.toURL().openStream();
                    break;
                }
                }
            }
            if (result == null) {
                result = urlConnection.getInputStream();
            }
            if (result == null) {
                throw new IllegalArgumentException("The URI '" + uri + "' has no content");
            }
            return result;
        } catch (SecurityException e) {
            throw new SecurityException("Your JVM's SecurityManager has disallowed remote reading (" + uri + ")");
        } catch (FileNotFoundException e) {
            throw new FileNotFoundException("This file was not found: " + uri);
        }
    }
    
    /**
     * Encodes spaces and plus signs as "%20". For example, "a b+c.xsd" becomes "a%20b%20c.xsd".
     */
    public static String normalize(String url) {
        url = StringUtils.replace(url, " ", "%20");
        url = StringUtils.replace(url, "+", "%20");
        return url;
    }

}
