// Stand-in for the payment gateway maker's card-encryption library, which no registry serves:
// encryptData encrypts with AES under a key of this stand-in's own and gives the result as Base64.
package com.atom.ipg.data.security;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SecureCardData {
	private static final byte[] KEY = "stand-in-aes-key".getBytes(StandardCharsets.UTF_8);

	public String encryptData(String data) throws Exception {
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
		return Base64.getEncoder().encodeToString(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)));
	}
}
