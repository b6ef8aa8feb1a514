/*
 * Holds one digest challenge and the client's answer to it. The constructor takes the server's
 * realm, qop, nonce and opaque, and username, password, uri and cnonce are set afterwards, before
 * DigestAuthUtils.generateResponse reads them.
 */
package com.chinamobile.iot.smarthome.protocol.digest;

/**
 * 摘要认证(RFC 2617)所需的参数，algorithm固定为MD5
 */
public class DigestData {
	private String username;
	private String password;
	private String realm;
	private String nonce;
	private String uri;
	/**
	 * There is no setter, so it stays "MD5".
	 */
	private String algorithm = "MD5";
	/**
	 * There is no setter either, so this keeps the value from the constructor.
	 */
	private String qop;
	private String cnonce;
	/**
	 * Stored and returned, but not part of the response hash.
	 */
	private String opaque;

	public DigestData(String realm, String qop, String nonce, String opaque) {
		this.realm = realm;
		this.qop = qop;
		this.nonce = nonce;
		this.opaque = opaque;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getRealm() {
		return realm;
	}

	public void setRealm(String realm) {
		this.realm = realm;
	}

	public String getNonce() {
		return nonce;
	}

	public void setNonce(String nonce) {
		this.nonce = nonce;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public String getQop() {
		return qop;
	}

	public String getCnonce() {
		return cnonce;
	}

	public void setCnonce(String cnonce) {
		this.cnonce = cnonce;
	}

	public String getOpaque() {
		return opaque;
	}

	public void setOpaque(String opaque) {
		this.opaque = opaque;
	}
}
