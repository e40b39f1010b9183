/*
 * Provides Base64 encoding and decoding for the shared platform tools through Apache Commons
 * Codec, whose encodeBase64 produces output without line breaks.
 */
package com.teltatec.pingid.pctoken;

import com.teltatec.pingid.PlatformTools;

import org.apache.commons.codec.binary.Base64;

public class PcTokenPlatformTools extends PlatformTools {

	@Override
	public byte[] encodeBase64(byte[] input) {
		
		return Base64.encodeBase64(input);
	}

	@Override
	public byte[] decodeBase64(String input) {
		
		return Base64.decodeBase64(input);
	}

}
