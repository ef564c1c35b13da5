/*
 * Converts between binary objects and the text forms of the XSD base64Binary and hexBinary types.
 * toString reads the object's stream fully into memory, encodes it according to the given type and
 * closes the stream afterwards. getBytes decodes such text back into bytes. isBinaryType tells
 * callers whether a type is one of the two handled here.
 */
package com.cyderex.xsd;

import com.cyderex.xsd.objects.IBinaryObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.InvalidParameterException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Conversioni tra oggetti binari e le rappresentazioni testuali dei tipi XSD
 * base64Binary e hexBinary.
 */
public final class Binaries
{
    /**
     * The private constructor keeps this a static-only helper.
     */
    private Binaries()
    {
    }

    public static boolean isBinaryType(XsdBaseType xsdBaseType)
    {
        if (XsdBaseType.BASE64BINARY.equals(xsdBaseType)
            || XsdBaseType.HEXBINARY.equals(xsdBaseType))
            return true;
        return false;
    }

    /**
     * Returns null when the object yields no stream. Any type other than the two binary ones
     * throws InvalidParameterException, and the finally block still closes the stream that was
     * opened.
     */
    public static String toString(IBinaryObject binaryObject,
        XsdBaseType xsdBaseType) throws Exception
    {
        InputStream inputStream = null;
        try
        {
            // Ottengo il binario da convertire
            inputStream = binaryObject.getInputStream();
            if (inputStream == null)
                return null;
            if (XsdBaseType.BASE64BINARY.equals(xsdBaseType))
                return toBase64(inputStream); // Caso base64binary
            if (XsdBaseType.HEXBINARY.equals(xsdBaseType))
                return toHex(inputStream); // Caso hexbinary
            throw new InvalidParameterException("Usupported binary XSD type "
                + xsdBaseType);
        }
        finally
        {
            // Assicuro rilascio risorsa di sistema, ma proteggo l'eccezione se
            // rilevata
            IOUtils.closeQuietly(inputStream);
        }
    }

    /**
     * Blank text, or a type other than base64Binary or hexBinary, yields null rather than an empty
     * array; malformed hex text makes the decoder throw.
     */
    public static byte[] getBytes(String value, XsdBaseType baseType) throws Exception
    {
        if (StringUtils.isBlank(value))
            return null;
        if (XsdBaseType.BASE64BINARY.equals(baseType))
        {
            // Base64 text uses only ASCII characters, so the ASCII charset maps each character to
            // one byte.
            return Base64.decodeBase64(value.getBytes("ASCII"));
        }
        if (XsdBaseType.HEXBINARY.equals(baseType))
        {
            return Hex.decodeHex(value.toCharArray());
        }
        return null;
    }

    /**
     * Converte il binario in base64
     */
    private static String toBase64(InputStream inputStream) throws Exception
    {
        BufferedInputStream bInStream = new BufferedInputStream(inputStream);
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        // Copies in reads of up to 8192 bytes until read returns -1, so the whole content sits in
        // memory before it is encoded.
        byte[] buff = new byte[8192];
        int read = bInStream.read(buff);
        // Provo scrittura da input a output
        while (read != -1)
        {
            outStream.write(buff, 0, read);
            read = bInStream.read(buff);
        }
        outStream.flush();
        byte[] bytes = outStream.toByteArray();
        outStream.close();
        // Encoding n bytes gives 4*ceil(n/3) characters, for example 16 characters for 10 bytes.
        return new String(Base64.encodeBase64(bytes), "ASCII");
    }

    /**
     * Converte il binario in esadecimale
     */
    private static String toHex(InputStream inputStream) throws Exception
    {
        BufferedInputStream bInStream = new BufferedInputStream(inputStream);
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buff = new byte[8192];
        int read = bInStream.read(buff);
        // Provo scrittura da input a output
        while (read != -1)
        {
            outStream.write(buff, 0, read);
            read = bInStream.read(buff);
        }
        outStream.flush();
        byte[] bytes = outStream.toByteArray();
        outStream.close();
        // Each byte becomes two lowercase hex digits, for example bytes 0x0A and 0xFF give "0aff".
        return new String(Hex.encodeHex(bytes));
    }
}
