/*
 * Turns the AES and Base64 helpers into the password text the app stores. encript and
 * encriptWithOutMD5 both go through encriptLocal, and decriptLocal is its reverse.
 */
package com.chinamobile.iot.smarthome.util;

import com.chinamobile.iot.smarthome.common.CommonData;
import com.chinamobile.iot.smarthome.secruity.encript.AESTools;
import com.chinamobile.iot.smarthome.secruity.encript.Base64Util;
import com.chinamobile.iot.smarthome.secruity.encript.MD5;

/**
 * 密码加解密。方案: Base64(DEFAULT, 末尾带"\n")编码的 AES/ECB/PKCS5Padding 密文，
 * 密钥为 CommonData.LOCAL_KEY 的UTF-8字节(AES-128)，明文为UTF-8。
 * encript(p) 加密的是 MD5.md5(p)(32位小写十六进制)，encriptWithOutMD5(p) 直接加密 p。
 * 出错时返回null。
 */
public class SecurityUtils {

	public static String encriptLocal(String content) {
		try {
			// Any exception from AESTools or Base64Util is caught and turned into a null return,
			// so callers must check for null.
			return Base64Util.encode(AESTools.encrypt(content, CommonData.LOCAL_KEY));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String decriptLocal(String content) {
		try {
			// Base64 is decoded before AES decryption, the reverse of encriptLocal's order, and
			// the bytes are then read as UTF-8.
			return new String(AESTools.decrypt(Base64Util.decode(content),
					CommonData.LOCAL_KEY), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String encript(String content) {
		// Calling decriptLocal on this result gives back the MD5 hex digest, not the original
		// content.
		return encriptLocal(MD5.md5(content));
	}

	public static String encriptWithOutMD5(String content) {
		return encriptLocal(content);
	}
}
