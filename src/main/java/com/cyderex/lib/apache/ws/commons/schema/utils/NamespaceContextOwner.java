package com.cyderex.lib.apache.ws.commons.schema.utils;

/**
 * An interface that specifies a method for returning the
 * namespace lookup mapping.
 */
public interface NamespaceContextOwner
{
    /**
     * Returns the NamespacePrefixList for a specific item.
     *
     * @return Returns a <code>NamespacePrefixList</code>, or null.
     */
    NamespacePrefixList getNamespaceContext();
}
