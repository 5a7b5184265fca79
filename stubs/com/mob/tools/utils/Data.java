/*
 * Stand-in for the maker's com.mob.tools.utils.Data (outside code, not fetched): the digests and the
 * AES-128 body cipher that the SDK's request protocol uses, over the JDK's own java.security/javax.crypto.
 */
package com.mob.tools.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Data {

	/** MD5 of the string's UTF-8 bytes, 16 raw bytes (an AES-128 key). */
	public static byte[] rawMD5(String data) throws Throwable {
		return MessageDigest.getInstance("MD5").digest(data.getBytes("utf-8"));
	}

	/** MD5 of a file's content as lower-case hex. */
	public static String MD5(File file) throws Throwable {
		MessageDigest md = MessageDigest.getInstance("MD5");
		InputStream in = new FileInputStream(file);
		try {
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) > 0) {
				md.update(buf, 0, len);
			}
		} finally {
			in.close();
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : md.digest()) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	public static byte[] AES128Encode(byte[] key, String data) throws Throwable {
		return aes(Cipher.ENCRYPT_MODE, key, data.getBytes("utf-8"));
	}

	public static byte[] AES128Decode(byte[] key, byte[] data) throws Throwable {
		return aes(Cipher.DECRYPT_MODE, key, data);
	}

	private static byte[] aes(int mode, byte[] key, byte[] data) throws Throwable {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, "AES"));
		return cipher.doFinal(data);
	}

	/** CRC-32 of the bytes as lower-case hex. */
	public static String CRC32(byte[] data) {
		CRC32 crc = new CRC32();
		crc.update(data);
		return Long.toHexString(crc.getValue());
	}
}
