package com.galveto.utils.crypto;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Encoding of passwords kept in local configuration files.
 * <p>
 * A value is encrypted this way: take the UTF-8 bytes of the clear text, XOR byte i with byte
 * (i modulo the key length) of the local key (the ASCII bytes of "galveto.outputgenerator"),
 * encode the result in Base64 (RFC 4648, with padding) and write it after the magic prefix
 * {@link #getMagic()}. For example the clear text "secret" is stored as "{crypt}FAQPBAAA".
 * </p>
 */
public class CryptoHelper {

	private static final String MAGIC = "{crypt}";

	private static final byte[] KEY = "galveto.outputgenerator".getBytes(StandardCharsets.US_ASCII);

	/**
	 * @return the prefix that marks an encrypted value.
	 */
	public static String getMagic() {
		return MAGIC;
	}

	/**
	 * Decrypts a value encrypted as described above, given without its magic prefix.
	 * 
	 * @param value the Base64 text that follows the magic prefix.
	 * @return the clear text.
	 * @throws IllegalArgumentException if the value is not Base64.
	 */
	public static String localDecrypt(String value) {
		byte[] bytes = Base64.getDecoder().decode(value.trim());
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] ^= KEY[i % KEY.length];
		}
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
