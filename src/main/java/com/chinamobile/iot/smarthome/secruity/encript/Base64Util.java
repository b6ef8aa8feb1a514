/*
 * Wraps Android's Base64 with the DEFAULT flag, so encoded text carries line breaks. decode2Str
 * turns the decoded bytes into UTF-8 text and returns an empty string if that charset is
 * unavailable.
 */
package com.chinamobile.iot.smarthome.secruity.encript;

import android.util.Base64;
import java.io.UnsupportedEncodingException;

/*
* 工具类 Base64 编解码
* 编码（Encoder）: 就是将字节码转化为相应的字符串编码
* 解码（Decoder）: 就是将字符串转化相应字节码 
* BASE64 是一种转码方式,而不是加密的方式
* */
public class Base64Util {
	public static byte[] decode(String code) {
		return Base64.decode(code, Base64.DEFAULT);
	}
	public static String encode(byte[] code) {
		return Base64.encodeToString(code, Base64.DEFAULT);
	}
	public static String decode2Str(String code){
		String rs="";
		try {
			rs=new String(decode(code),"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return rs;
	}
}
