/* Stand-in for the maker's com.mob.tools.network.ByteArrayPart (outside code, not fetched): a request body of raw bytes. */
package com.mob.tools.network;

import java.io.ByteArrayOutputStream;

public class ByteArrayPart {
	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	public ByteArrayPart append(byte[] data) throws Throwable {
		buffer.write(data);
		return this;
	}

	byte[] toByteArray() {
		return buffer.toByteArray();
	}
}
