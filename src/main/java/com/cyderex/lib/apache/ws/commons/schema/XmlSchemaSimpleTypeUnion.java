/*
 * Holds the parts of a union simple type: a collection of base types, the member-types text as
 * written, and an array of member type names; the getters hand back the fields themselves.
 */
package com.cyderex.lib.apache.ws.commons.schema;

import javax.xml.namespace.QName;

public class XmlSchemaSimpleTypeUnion extends XmlSchemaSimpleTypeContent
{

    XmlSchemaObjectCollection baseTypes = new XmlSchemaObjectCollection();
    String memberTypesSource;
    QName[] memberTypesQNames;

    public XmlSchemaObjectCollection getBaseTypes()
    {
        return baseTypes;
    }

    public void setMemberTypesSource(String memberTypesSources)
    {
        this.memberTypesSource = memberTypesSources;
    }

    public String getMemberTypesSource()
    {
        return memberTypesSource;
    }

    /**
     * Stays null until same-package code assigns the field, because no setter is declared here.
     */
    public QName[] getMemberTypesQNames()
    {
        return memberTypesQNames;
    }

}
