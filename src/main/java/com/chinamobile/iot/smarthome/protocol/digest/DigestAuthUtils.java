/*
 * Produces the digest response value for an HTTP digest challenge from a DigestData and the
 * request method.
 */
package com.chinamobile.iot.smarthome.protocol.digest;

import com.chinamobile.iot.smarthome.secruity.encript.MD5;

public class DigestAuthUtils {
	/**
	 * 计数nc固定为00000001(请求头里的nc为消息序号，不参与计算)
	 */
	private static final String NC = "00000001";

	/**
	 * response = MD5(HA1:nonce:nc:cnonce:qop:HA2), HA1 = MD5(username:realm:password),
	 * HA2 = MD5(method:uri)，均为32位小写十六进制
	 */
	public static String generateResponse(DigestData data, String method) {
		String ha1 = MD5.md5_32(data.getUsername() + ":" + data.getRealm() + ":"
				+ data.getPassword());
		String ha2 = MD5.md5_32(method + ":" + data.getUri());
		// cnonce and uri must be set on data first; a null field is joined into the hash as the
		// text "null".
		return MD5.md5_32(ha1 + ":" + data.getNonce() + ":" + NC + ":"
				+ data.getCnonce() + ":" + data.getQop() + ":" + ha2);
	}
}
