package com.dranotec.bolt.platform;

import com.dranotec.bolt.Engine;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class AesCrypto {
	
	/**
	 * Encrypts a string using AES-128/ECB
	 * 
	 * @param 	a_data	The data to encrypt as a String
	 * @param 	key		The key to use as a String
	 * @return			String containing the encoded encrypted data, null on failure
	 */
	public static String encrypt(String a_data, String key) {
		String result = null;
		
		try {
			byte[] _key = key.getBytes("UTF-8");
			MessageDigest sha = MessageDigest.getInstance("SHA-1");
			_key = sha.digest(_key);
			_key = Arrays.copyOf(_key, 16); // use only first 128 bit
			
			SecretKeySpec secretKeySpec = new SecretKeySpec(_key, "AES");
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
			
			byte[] encrypted = cipher.doFinal(a_data.getBytes("UTF-8"));
			result = Engine.platform.encode(encrypted);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Decrypts a string using AES-128/ECB
	 * 
	 * @param 	a_data	The encoded encrypted data as a String
	 * @param 	key		The key to use as a String
	 * @return			The decrypted String, null on failure
	 */
	public static String decrypt(String a_data, String key) {
		String result = null;
		
		try {
			byte[] _key = key.getBytes("UTF-8");
			MessageDigest sha = MessageDigest.getInstance("SHA-1");
			_key = sha.digest(_key);
			_key = Arrays.copyOf(_key, 16); // use only first 128 bit
			
			SecretKeySpec secretKeySpec = new SecretKeySpec(_key, "AES");
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
			result = new String(cipher.doFinal(Engine.platform.decode(a_data)), "UTF-8");
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
}
