/*
 * Computes MD5 digests of strings and returns them as text produced by Hex.encode. All three
 * methods hash the string's bytes in the platform default charset, so they give the same digest
 * for the same non-empty input. They differ only on null or empty input: md5 returns an empty
 * string, while md5Hex and md5_32 return the input unchanged.
 */
package com.chinamobile.iot.smarthome.secruity.encript;

import android.text.TextUtils;

import com.chinamobile.iot.smarthome.protocol.digest.Hex;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
    public static String md5(String code) {
        String encode = "";
        if (!TextUtils.isEmpty(code)) {
            MessageDigest md5Algorithm = null;
            try {
                md5Algorithm = MessageDigest.getInstance("MD5");
                // Calling update and then digest gives the same result as the single digest(bytes)
                // call used by the other two methods.
                md5Algorithm.update(code.getBytes());
                encode = new String(Hex.encode(md5Algorithm.digest()));
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
        return encode;
    }
    
    public static String md5Hex(String code) {
        String encode = code;
        if (!TextUtils.isEmpty(code)) {
            // The result is cleared here so that a missing MD5 algorithm returns "" rather than
            // the original input.
            encode = "";
            MessageDigest md5Algorithm = null;
            try {
                md5Algorithm = MessageDigest.getInstance("MD5");
                byte[] data = md5Algorithm.digest(code.getBytes());
                encode = new String(Hex.encode(data));
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
        return encode;
    }
    
    public static String md5_32(String code) {
    	String encode = code;
    	if (!TextUtils.isEmpty(code)) {
    		encode = "";
    		MessageDigest md5Algorithm = null;
    		try {
    			md5Algorithm = MessageDigest.getInstance("MD5");
    			byte[] data = md5Algorithm.digest(code.getBytes());
    			encode = new String(Hex.encode(data));
    		} catch (NoSuchAlgorithmException e) {
    			e.printStackTrace();
    		}
    	}
    	return encode;
    }
}
