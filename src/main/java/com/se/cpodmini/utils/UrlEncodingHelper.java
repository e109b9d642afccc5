package com.se.cpodmini.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UrlEncodingHelper {
	
	/**
	 * Encodes the passed String with {@link URLEncoder} using the given
	 * encoding.
	 * 
	 * @param s
	 *            The String to be encoded
	 * @param encoding
	 *            The name of the character encoding
	 * @return the encoded String
	 * @throws IllegalArgumentException if the encoding is not supported
	 */
	public static String encode(String s, String encoding) {
		// The checked exception is rethrown unchecked, so callers need no try/catch. URLEncoder
		// uses form encoding, so a space becomes "+".
		try {
			return URLEncoder.encode(s, encoding);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException(e);
		}
		
	}

}
