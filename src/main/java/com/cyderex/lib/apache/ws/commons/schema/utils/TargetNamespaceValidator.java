/*
 * Contract for a single check applied to a whole XmlSchema.
 */
package com.cyderex.lib.apache.ws.commons.schema.utils;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchema;

public interface TargetNamespaceValidator
{

    public void validate(XmlSchema schema);

}
