/*
 * Encrypts and decrypts with DES, with String and Base64 convenience overloads layered over the
 * two byte-array methods that do the cipher work. The String pair Base64-encodes the ciphertext
 * and turns decrypted bytes back into a String, using the platform default charset for both key
 * and text. Methods return null for null or empty input, and also when the cipher step throws
 * after printing the stack trace, so callers cannot tell bad input from a failure.
 */
package com.bradetra.anjia.engypt;

import android.util.Base64;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class Descoder {
	public static String encode(String key, String value) {
		if (value == null || value.length() == 0)
			return null;
		// DESKeySpec reads the first 8 key bytes and throws on a shorter key, which the catch
		// turns into a null result.
		byte[] encrypted = encode(key.getBytes(), value);
		return encrypted == null ? null : Base64.encodeToString(encrypted, Base64.DEFAULT);
	}

	public static byte[] encode(byte[] key, String value) {
		if (value == null || value.length() == 0)
			return null;
		return encode(key, value.getBytes());
	}

	public static byte[] encode(byte[] key, byte[] value) {
		byte[] buff = null;
		if (value == null)
			return null;
		SecureRandom random = new SecureRandom();// 创建一个安全的随机数字生成器
		try {

			DESKeySpec desKey = new DESKeySpec(key);

			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");

			SecretKey securekey = keyFactory.generateSecret(desKey);

			// The bare "DES" transformation leaves mode and padding to the provider default, so
			// decode must use the same string for the bytes to round-trip.
			Cipher cipher = Cipher.getInstance("DES");
			// 用指定的密钥和模式初始化Cipher对象
			cipher.init(Cipher.ENCRYPT_MODE, securekey, random);
			// 现在，获取数据并加密
			// 正式执行加密操作
			buff = cipher.doFinal(value);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return buff;
	}

	public static String decode(String key, String value) {
		if (value == null || value.length() == 0)
			return null;
		// This Base64 decoding sits outside any try, so malformed Base64 throws
		// IllegalArgumentException to the caller instead of returning null.
		byte[] encrypted = Base64.decode(value, Base64.DEFAULT);
		byte[] decrypted = decode(key.getBytes(), encrypted);
		return decrypted == null ? null : new String(decrypted);
	}

	public static byte[] decode(byte[] key, String value) {
		if (value == null || value.length() == 0)
			return null;
		byte[] temp = Base64.decode(value, Base64.DEFAULT);
		return decode(key, temp);
	}

	public static byte[] decode(byte[] key, byte[] value) {

		byte[] buff = null;
		if (value == null)
			return null;

		try {
			SecureRandom random = new SecureRandom();
			// 创建一个DESKeySpec对象
			DESKeySpec desKey = new DESKeySpec(key);
			// 创建一个密匙工厂
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			// 将DESKeySpec对象转换成SecretKey对象
			SecretKey securekey = keyFactory.generateSecret(desKey);
			// Cipher对象实际完成解密操作
			Cipher cipher = Cipher.getInstance("DES");
			// 用密匙初始化Cipher对象
			cipher.init(Cipher.DECRYPT_MODE, securekey, random);
			// 真正开始解密操作
			buff = cipher.doFinal(value);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return buff;
	}
}
