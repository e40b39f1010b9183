/*
 * Declares the transport for server calls. One method sends a request and returns the HTTP status
 * with the response body; the other sends a multipart file upload and returns only the body. Both
 * take switches for certificate binding, host verification and pinning, plus the main and backup
 * public keys to pin against.
 */
package com.teltatec.pingid.communication;

import com.teltatec.pingid.Pair;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

public interface CommunicationClient {
	public Pair<Integer, String> sendRequest(String url, String request, boolean bindCertificate,
			boolean verifyHost, boolean pinCertificate, byte[] mainPublicKey, byte[] backupPublicKey,
			int requestTimeout, int timeout) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException;
			
	public String uploadFile(String url, String filePath, String fileName, String sheader, String mheader, String signature, boolean bindCertificate,
			boolean verifyHost, boolean pinCertificate, byte[] mainPublicKey, byte[] backupPublicKey) throws IOException, KeyManagementException,
			KeyStoreException, NoSuchAlgorithmException;
}
