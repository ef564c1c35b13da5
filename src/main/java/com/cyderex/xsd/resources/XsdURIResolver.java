/*
 * Resolves schema imports and includes for the schema compiler, first through an IResourceLocator
 * and then by plain URI resolution. A location containing "://" after its first character is
 * normalized and read straight through the locator. A relative one is joined to the base URI's
 * directory and tried in the locator, then under a "schemas/" prefix. Failing that, it is resolved
 * as a URI against the base file or the collection base. With no base URI, the location is
 * returned as the system id unchanged.
 */
package com.cyderex.xsd.resources;

import com.cyderex.lib.apache.ws.commons.schema.resolver.DefaultURIResolver;

import java.io.File;
import java.io.InputStream;
import java.net.URI;

import org.apache.commons.lang.StringUtils;
import org.xml.sax.InputSource;

public class XsdURIResolver extends DefaultURIResolver {

    private final IResourceLocator resourceLocator;

    public XsdURIResolver(IResourceLocator resourceLocator) {
        this.resourceLocator = resourceLocator;
    }

    public IResourceLocator getSchemaResolver() {
        return resourceLocator;
    }

    @Override
    public InputSource resolveEntity(String namespace, String schemaLocation, String baseUri) {
        if (baseUri != null) {
            try {
                // indexOf must be greater than 0, so a location starting with "://" is treated as
                // relative.
                if (schemaLocation.indexOf("://") > 0) {
                    // Absolute URI
                    try {
                        URI uri = new URI(schemaLocation).normalize();
                        InputSource inputSource = new InputSource();
                        inputSource.setSystemId(uri.toString());
                        // Any locator failure is rethrown as a RuntimeException naming the
                        // location.
                        inputSource.setByteStream(resourceLocator.getResourceStream(uri));
                        return inputSource;
                    } catch (Exception e) {
                        throw new RuntimeException("Unable to read resource from path '" + schemaLocation + "'", e);
                    }
                } else {
                    // Relative URI, first try to locate it through the resource locator relative to the base uri
                    String newUri = baseUri;
                    // Query is stripped, then the last path segment: base "dir/a.xsd?x=1" with
                    // location "/b.xsd" gives "dir/b.xsd"; a base with no slash, like "a.xsd",
                    // gives "/b.xsd".
                    if (newUri.indexOf("?") > 0) {
                        newUri = StringUtils.substringBefore(newUri, "?");
                    }
                    newUri = StringUtils.removeEnd(newUri, "/");
                    if (newUri.indexOf("/") >= 0) {
                        newUri = StringUtils.substringBeforeLast(newUri, "/");
                    } else {
                        newUri = "";
                    }
                    newUri = newUri + "/" + StringUtils.removeStart(schemaLocation, "/");
                    InputStream is = resourceLocator.getResourceStream(newUri);
                    if (is != null) {
                        InputSource inputSource = new InputSource(is);
                        inputSource.setSystemId(newUri);
                        return inputSource;
                    }
                    // couldn't found in source folder then make a try in "schemas/" folder
                    if (is == null) {
                        // Continuing the example, "dir/b.xsd" becomes "schemas/dir/b.xsd";
                        // "/b.xsd" becomes "schemas/b.xsd".
                        newUri = "schemas/" + StringUtils.removeStart(newUri, "/");
                        is = resourceLocator.getResourceStream(newUri);
                    }
                    if (is != null) {
                        InputSource inputSource = new InputSource(is);
                        inputSource.setSystemId(newUri);
                        return inputSource;
                    }
                    // An existing base file becomes a file: URI. Otherwise the collection base is
                    // used if it exists on disk. Failing both, baseUri is used as given.
                    File baseFile = new File(baseUri);
                    if (baseFile.exists()) {
                        baseUri = baseFile.toURI().toString();
                    } else if (getCollectionBaseURI() != null) {
                        baseFile = new File(getCollectionBaseURI());
                        if (baseFile.exists()) {
                            baseUri = baseFile.toURI().toString();
                        }
                    }
                    // Spaces are encoded because the URI constructor rejects them. The returned
                    // InputSource carries only a system id, so the parser opens the resource
                    // itself.
                    schemaLocation = StringUtils.replace(schemaLocation, " ", "%20");
                    String ref = new URI(baseUri).resolve(new URI(schemaLocation)).normalize().toString();
                    return new InputSource(ref);
                }
            } catch (Exception e) {
                // Any checked failure, including a malformed URI, is rethrown as a
                // RuntimeException.
                throw new RuntimeException(e);
            }
        } else {
            return new InputSource(schemaLocation);
        }
    }

}
