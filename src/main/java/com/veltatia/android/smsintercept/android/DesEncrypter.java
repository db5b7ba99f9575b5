/*
 * DES file encryption for the encrypt and decrypt commands. encrypt reads the plain stream and
 * writes the cipher text, decrypt does the reverse with the same key; both close the two streams
 * when they are done, since the callers delete the source file right after.
 */
package com.veltatia.android.smsintercept.android;

import com.veltatia.android.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;

public class DesEncrypter {
	private static Logger logger = Logger.getLogger(DesEncrypter.class);

	private static final String ALGORITHM = "DES";

	private Cipher ecipher;
	private Cipher dcipher;
	private byte[] buf = new byte[1024];

	public DesEncrypter(SecretKey key) {
		try {
			ecipher = Cipher.getInstance(ALGORITHM);
			dcipher = Cipher.getInstance(ALGORITHM);
			ecipher.init(Cipher.ENCRYPT_MODE, key);
			dcipher.init(Cipher.DECRYPT_MODE, key);
		} catch (Exception e) {
			logger.error("DesEncrypter - cannot set up the DES cipher", e);
		}
	}

	/*
	 * Encrypt everything read from in and write it to out
	 */
	public void encrypt(InputStream in, OutputStream out) throws IOException {
		OutputStream cout = new CipherOutputStream(out, ecipher);
		try {
			int numRead;
			while ((numRead = in.read(buf)) >= 0) {
				cout.write(buf, 0, numRead);
			}
		} finally {
			in.close();
			// Closing the cipher stream writes the final padded block and closes out.
			cout.close();
		}
	}

	/*
	 * Decrypt everything read from in and write the plain bytes to out
	 */
	public void decrypt(InputStream in, OutputStream out) throws IOException {
		InputStream cin = new CipherInputStream(in, dcipher);
		try {
			int numRead;
			while ((numRead = cin.read(buf)) >= 0) {
				out.write(buf, 0, numRead);
			}
		} finally {
			cin.close();
			out.close();
		}
	}
}
