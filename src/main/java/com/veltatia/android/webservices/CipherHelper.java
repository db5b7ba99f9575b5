/*
 * Deciphers the licence key the server sends in its getELMLicenseKey reply. The reply's text is
 * the Base64 form of the DES-encrypted key; the DES key is made from the key string the way the
 * app makes its other DES keys (StringHelper: its UTF-8 bytes cut or zero-padded to 8).
 */
package com.veltatia.android.webservices;

import android.util.Base64;

import com.veltatia.android.utils.StringHelper;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CipherHelper {

	/**
	 * Returns the plain licence key. Text that is not Base64, or not enciphered with this key,
	 * throws.
	 */
	public static String decipher(String key, String data) throws Exception {
		byte[] keyBytes = StringHelper.byteSizeTo8(StringHelper.stringToBytes(key));
		Cipher cipher = Cipher.getInstance("DES");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "DES"));
		byte[] plain = cipher.doFinal(Base64.decode(data, Base64.DEFAULT));
		return new String(plain, StandardCharsets.UTF_8);
	}
}
