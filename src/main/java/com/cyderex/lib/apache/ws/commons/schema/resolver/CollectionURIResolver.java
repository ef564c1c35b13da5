package com.cyderex.lib.apache.ws.commons.schema.resolver;

/**
 * A URI resolver extension that uses a base url for the collection.
 * 
 */
public interface CollectionURIResolver extends URIResolver
{

    /**
     * Sets the collection dir url that will be used by the schema collection to
     * set the baseUri of the &lt;schema&gt; object
     * 
     * @param baseUri
     */
    void setCollectionBaseURI(String baseUri);

    /**
     * Gets the collection base uri. This will be the same as the collection dir
     * or the schema file if that is provided.
     * 
     * @return baseUri
     */
    public String getCollectionBaseURI();

}
