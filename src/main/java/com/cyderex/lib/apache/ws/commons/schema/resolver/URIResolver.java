package com.cyderex.lib.apache.ws.commons.schema.resolver;

import org.xml.sax.InputSource;

/**
 * An XML Schema URI resolver.
 */

public interface URIResolver
{
    /**
     * Resolves a schema file that should be imported/included in to the 
     * current schema.
     * 
     * @param namespace the namespace of the element that causes the import/
     * @param schemaLocation the URI of the file to include - typically this
     * will be an XML Schema file.
     * @param baseUri the base uri of the URI. It is possible for the schema
     * document to specify a relative URI for the desired file. The base URI
     * will be the baseUri of the owning document (and may be null).
     * @return an XML InputSource. Note that we do not use either a 
     * java.io.Reader or java.IO.InputStream because this encapsulates a 
     * number of different ways that the data can be retrieved. For example
     * the data may actually be in an InputStream, or the data may already
     * be in a Reader, or the data may be a separate System ID that is accessed
     * by the parser (localstore.xml). 
     */
    InputSource resolveEntity(String namespace,
                              String schemaLocation,
                              String baseUri);
}
