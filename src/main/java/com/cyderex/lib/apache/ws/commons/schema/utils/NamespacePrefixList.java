package com.cyderex.lib.apache.ws.commons.schema.utils;

import javax.xml.namespace.NamespaceContext;

/**
 * Extends NamespaceContext so that all declared prefixes can be listed, not only looked up one at
 * a time.
 */
public interface NamespacePrefixList extends NamespaceContext
{

    /**
     * Returns a list of declared prefixes.
     */
    String[] getDeclaredPrefixes();
}
