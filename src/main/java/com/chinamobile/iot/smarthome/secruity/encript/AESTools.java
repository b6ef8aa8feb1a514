/*
 * Encrypts UTF-8 text and decrypts bytes with AES, and formats bytes as uppercase hexadecimal.
 */
package com.chinamobile.iot.smarthome.secruity.encript;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES(ECB模式, PKCS5Padding)加解密，密钥为16字节UTF-8字符串
 */
public class AESTools {

	public static byte[] encrypt(String content, String key) throws Exception {
		return doCipher(Cipher.ENCRYPT_MODE, content.getBytes("UTF-8"), key);
	}

	public static byte[] decrypt(byte[] content, String key) throws Exception {
		// Returns raw bytes, not text. A wrong key or damaged input normally throws at doFinal on
		// a padding error.
		return doCipher(Cipher.DECRYPT_MODE, content, key);
	}

	private static byte[] doCipher(int mode, byte[] content, String key) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		// The key's UTF-8 bytes must be 16, 24 or 32 long; any other length throws at init.
		cipher.init(mode, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
		return cipher.doFinal(content);
	}

	/**
	 * 将二进制转换成大写十六进制字符串
	 */
	public static String parseByte2HexStr(byte[] buf) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < buf.length; i++) {
			// The mask makes the byte unsigned: -1 becomes "ff", and 10 becomes "a", padded to
			// "0a".
			String hex = Integer.toHexString(buf[i] & 0xFF);
			if (hex.length() == 1) {
				hex = '0' + hex;
			}
			sb.append(hex.toUpperCase());
		}
		return sb.toString();
	}
}
