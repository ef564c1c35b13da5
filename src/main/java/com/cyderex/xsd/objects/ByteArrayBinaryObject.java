package com.cyderex.xsd.objects;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * A binary object held in memory as a byte array.
 */
public class ByteArrayBinaryObject implements IBinaryObject {

	private final String name;

	/**
	 * Null means no content: getInputStream then returns null.
	 */
	private final byte[] bytes;

	public ByteArrayBinaryObject(String name, byte[] bytes) {
		this.name = name;
		this.bytes = bytes;
	}

	public String getName() {
		return name;
	}

	public InputStream getInputStream() throws Exception {
		return bytes == null ? null : new ByteArrayInputStream(bytes);
	}

}
