package com.cyderex.lib.apache.ws.commons.schema;

/**
 * The &lt;unique&gt; element
*/
public class XmlSchemaUnique extends XmlSchemaIdentityConstraint
{
}
