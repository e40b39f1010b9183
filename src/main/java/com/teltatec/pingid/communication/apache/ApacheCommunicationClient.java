/*
 * Sends JSON POST requests and multipart file uploads through Apache HttpClient. Each call chooses
 * direct or proxy routing, optional basic or Kerberos proxy authentication, and optional pinning
 * of the server's public key. Both methods read proxy settings from ProxyHelper into a
 * RequestConfig and credentials, then call getHttpclient to pick the client type. They execute the
 * POST, read the body only on HTTP 200 through getUngzippedContent, and close the response and
 * then the client in finally. A fresh client is built for every call, so no connection state is
 * kept between calls. sendRequest logs request failures and reports them only through the returned
 * pair, while uploadFile lets them propagate.
 */
package com.teltatec.pingid.communication.apache;

import com.teltatec.pingid.Pair;
import com.teltatec.pingid.communication.CommunicationClient;
import com.teltatec.pingid.communication.CommunicationManager;
import com.teltatec.pingid.pctoken.PcTokenDeviceHelper;
import com.teltatec.pingid.pctoken.PcTokenSingleton;
import com.teltatec.proxy.proxyhelper.ProxyHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLContext;

import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.SPNegoSchemeFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.WinHttpClients;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.ssl.SSLContexts;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApacheCommunicationClient implements CommunicationClient {

	private static final Logger logger = LoggerFactory.getLogger(ApacheCommunicationClient.class);
	
	@Override
	public Pair<Integer, String> sendRequest(String url, String request, boolean bindCertificate,
			boolean verifyHost, boolean pinCertificate, byte[] mainPublicKey, byte[] backupPublicKey,
			int requestTimeout, int timeout) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException {
		logger.debug("ApacheCommunicationClient sendRequest invoked");
		// The status stays -1 when execute throws or no status line is present. responseAsString
		// stays null unless a 200 body is read completely.
		int httpStatusCode = -1;
		String responseAsString = null;
		HttpPost post = new HttpPost (url);
		RequestConfig config = null;
		CredentialsProvider credsProvider = null;
		Registry<AuthSchemeProvider> authSchemeProvider = null;

		// Proxy settings are read from ProxyHelper on every call, so a change there applies to the
		// next request.
		if(ProxyHelper.shouldUseProxy()) {

			logger.info("building request to server via proxy");
			// requestTimeout bounds the wait for a connection from the manager. timeout bounds
			// both connecting and each socket read, in milliseconds as RequestConfig defines them.
			config = RequestConfig.custom()
					.setConnectionRequestTimeout(requestTimeout)
					.setConnectTimeout(timeout)
					.setSocketTimeout(timeout)
					.setProxy(new HttpHost(ProxyHelper.getProxyHost(), ProxyHelper.getProxyPort()))
					.build();

			// Only BASIC and KERBEROS set credentials. Any other type leaves credsProvider null,
			// so getHttpclient builds the same client it would for a proxy without authentication.
			if(ProxyHelper.isProxyAuthRequired()) {

				if (ProxyHelper.getProxyAuthenticationType().equals(ProxyHelper.ProxyAuthenticationType.BASIC)) {

					logger.info("Adding basic proxy authentication");

					credsProvider = new BasicCredentialsProvider();
					credsProvider.setCredentials(
							new AuthScope(ProxyHelper.getProxyHost(), ProxyHelper.getProxyPort()),
							new UsernamePasswordCredentials(ProxyHelper.getProxyUsername(), ProxyHelper.getProxyPassword()));
				}

				if (ProxyHelper.getProxyAuthenticationType().equals(ProxyHelper.ProxyAuthenticationType.KERBEROS)) {
					logger.info("Adding Kerberos proxy authentication for " + ProxyHelper.getProxyHost() + ":" + ProxyHelper.getProxyPort());

					// No user or password is supplied. The object only gives the Negotiate scheme
					// a credentials entry to find.
					Credentials useJaasCreds = new Credentials() {

						public String getPassword() {
							return null;
						}

						public Principal getUserPrincipal() {
							return null;
						}

					};

					credsProvider = new BasicCredentialsProvider();
					// AuthScope(null, -1, null) matches any host, any port and any realm.
					credsProvider.setCredentials(new AuthScope(null, -1, null), useJaasCreds);

					// The true argument tells the SPNEGO scheme to build the service name from the
					// host without its port.
					authSchemeProvider = RegistryBuilder.<AuthSchemeProvider>create().register("Negotiate", new SPNegoSchemeFactory(true)).build();

				}
			}
		}
		else
		{
			logger.info("building request to server without proxy");
			config = RequestConfig.custom()
					.setConnectionRequestTimeout(requestTimeout)
					.setConnectTimeout(timeout)
					.setSocketTimeout(timeout)
					.build();
		}

		post.setConfig(config);
		// getUngzippedContent later unwraps a body whose Content-Encoding names gzip.
		post.setHeader("Accept-Encoding", "gzip");
		post.setHeader("Accept", "application/json");
		post.setHeader("Content-type", "application/json; charset=utf-8");
		// Asks the server to end the connection after this reply, which fits a client that is
		// closed at the end of every call.
		post.setHeader("Connection", "close");
		StringEntity input = new StringEntity(request, Consts.UTF_8);
		post.setEntity(input);

		// Exceptions from building the client are thrown before the try, so they reach the caller
		// instead of being logged.
		CloseableHttpClient httpclient = getHttpclient(bindCertificate, verifyHost, pinCertificate, mainPublicKey, backupPublicKey, credsProvider, authSchemeProvider);
		CloseableHttpResponse httpResp = null; 
		try {
			httpResp = httpclient.execute(post);
			if (httpResp.getStatusLine() != null){
				httpStatusCode = httpResp.getStatusLine().getStatusCode();
				logger.debug("httpStatusCode=" + httpStatusCode);
			}
			// read http response
			if(httpStatusCode == 200)
			{
				InputStream responseStream = null;
				try
				{
					responseStream = getUngzippedContent(httpResp.getEntity());
					responseAsString = CommunicationManager.readAll(responseStream, false);
					logger.debug("responseAsString=" + responseAsString);
				}
				catch(java.net.SocketTimeoutException con){

					logger.warn("Error executing httpclient call with proxy, if proxy config is PAC - PAC resolution will be invoked");
					ProxyHelper.resolveProxyAutoConfiguration();

				}
				catch (ConnectTimeoutException e) {

					logger.warn("Timeout connecting to proxy, if proxy config is PAC - PAC resolution will be invoked");
					ProxyHelper.resolveProxyAutoConfiguration();

				}
				catch(Throwable e)
				{
					logger.error("Error executing httpclient call with proxy", e);
				}
				finally
				{
					CommunicationManager.closeStream(responseStream);
				}
			}
		}

		catch (java.net.SocketTimeoutException e) {

			// Timeouts from execute leave the status at -1 and trigger PAC re-resolution, so the
			// next call may take a different route. The exception is not rethrown.
			logger.warn("Error executing httpclient call with proxy, if proxy config is PAC - PAC resolution will be invoked");
			ProxyHelper.resolveProxyAutoConfiguration();

		}
		catch (ConnectTimeoutException e) {

			logger.warn("Timeout connecting to proxy, if proxy config is PAC - PAC resolution will be invoked");
			ProxyHelper.resolveProxyAutoConfiguration();

		}
		catch (NumberFormatException e) {

			logger.warn("Unable to parse int value. Possibly the proxy port number is null or PAC resolution has failed.");

		}
		catch (Throwable e) {

			// All other failures, including a TLS handshake refused by the pin check, are only
			// logged. The caller then receives status -1 with a null body.
			logger.error("Exception sending request", e);

		}
		finally{
			// These closes run even when execute threw. An IOException from close is not caught
			// and reaches the caller.
			if (httpResp != null){
				httpResp.close();
			}
			if (httpclient != null){
				httpclient.close();
			}
		}

		return new Pair<Integer, String>(httpStatusCode, responseAsString);
	}

	@Override
	public String uploadFile(String url, String filePath, String fileName, String sheader, String mheader, String signature,
			boolean bindCertificate, boolean verifyHost, boolean pinCertificate, byte[] mainPublicKey, byte[] backupPublicKey)
					throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException {
		// Unlike sendRequest, no timeouts are set, so the upload uses HttpClient's defaults.
		// Failures are not caught here.
		int httpStatusCode = -1;
		String responseAsString = null;
		RequestConfig config = null;
		CredentialsProvider credsProvider = null;
		HttpPost post = new HttpPost (url);
		Registry<AuthSchemeProvider> authSchemeProvider = null;

		if(ProxyHelper.shouldUseProxy()) {

			logger.info("building request to server via proxy");
			config = RequestConfig.custom()
					.setProxy(new HttpHost(ProxyHelper.getProxyHost(), ProxyHelper.getProxyPort()))
					.build();

			if(ProxyHelper.isProxyAuthRequired()) {

				if (ProxyHelper.getProxyAuthenticationType().equals(ProxyHelper.ProxyAuthenticationType.BASIC)) {

					logger.info("Adding basic proxy authentication");

					credsProvider = new BasicCredentialsProvider();
					credsProvider.setCredentials(
							new AuthScope(ProxyHelper.getProxyHost(), ProxyHelper.getProxyPort()), 
							new UsernamePasswordCredentials(ProxyHelper.getProxyUsername(), ProxyHelper.getProxyPassword()));
				}

				if (ProxyHelper.getProxyAuthenticationType().equals(ProxyHelper.ProxyAuthenticationType.KERBEROS)) {

					logger.info("Adding Kerberos proxy authentication");

					Credentials useJaasCreds = new Credentials() {

						public String getPassword() {
							return null;
						}

						public Principal getUserPrincipal() {
							return null;
						}

					};

					credsProvider = new BasicCredentialsProvider();
					// Wrapping the any-host scope in the AuthScope copy constructor gives the same
					// any-host, any-port, any-realm match as in sendRequest.
					credsProvider.setCredentials(new AuthScope(new AuthScope(null, -1, null)), useJaasCreds);

					authSchemeProvider = RegistryBuilder.<AuthSchemeProvider>create().register("Negotiate", new SPNegoSchemeFactory(true)).build();
				}
			}
		}
		else
		{
			logger.info("building request to server without proxy");
			config = RequestConfig.custom().build();
		}

		post.setConfig(config);
		post.setHeader("X-File-Name", fileName);
		post.setHeader("mheader", mheader);
		// sheader is added only when non-null, while mheader and signature are always set.
		if (sheader != null){
			post.setHeader ("sheader", sheader); 
		}
		post.setHeader ("signature", signature); 

		File targetFile = new File(filePath);
		SimpleMultipartEntity entity = new SimpleMultipartEntity(null, false);
		// The file goes out as one part named "file", labelled with fileName and a zip content
		// type. filePath is not checked for existence here.
		entity.addPart("file", fileName, targetFile, "application/x-zip-compressed");
		post.setEntity(entity);

		CloseableHttpClient httpclient = getHttpclient(bindCertificate, verifyHost, pinCertificate, mainPublicKey, backupPublicKey, credsProvider, authSchemeProvider);
		CloseableHttpResponse httpResp = null; 
		try {
			httpResp = httpclient.execute(post);
			if (httpResp.getStatusLine() != null){
				httpStatusCode = httpResp.getStatusLine().getStatusCode();
			}
			// read http response
			if(httpStatusCode == 200)
			{
				InputStream responseStream = null;
				try
				{
					responseStream = getUngzippedContent(httpResp.getEntity());
					responseAsString = CommunicationManager.readAll(responseStream, true);
				}
				finally
				{
					CommunicationManager.closeStream(responseStream);
				}
			}
		}
		finally{
			if (httpResp != null){
				httpResp.close();
			}
			if (httpclient != null){
				httpclient.close();
			}
		}
		return responseAsString;
	}
	
	/**
	 * Without credentials, pinning is used only when bindCertificate and verifyHost are true, no
	 * proxy is in use and pinCertificate is set; every other case without credentials gets the
	 * default client. For example, bind=true, verify=true, pin=false with no proxy gives
	 * createDefault. With credentials, a null scheme registry means basic authentication, and a
	 * non-null one means Kerberos.
	 */
	private CloseableHttpClient getHttpclient(boolean bindCertificate, boolean verifyHost, final boolean pinCertificate,
			final byte[] mainPublicKey, final byte[] backupPublicKey, CredentialsProvider credsProvider,
			Registry<AuthSchemeProvider> authSchemeProvider) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException {
		CloseableHttpClient httpclient = null;

		if (credsProvider == null){

			// When a proxy is used without credentials, the proxy address comes from the
			// RequestConfig set on the request, not from this client.
			if (!bindCertificate || !verifyHost || ProxyHelper.shouldUseProxy()){ 

				httpclient = HttpClients.createDefault();
			}
			else{

				if (pinCertificate) {
					// trust only the main or backup server public key
					SSLContext sslContext = SSLContexts.custom().loadTrustMaterial(new TrustStrategy() {

						// These fields shadow the outer parameters and are filled by init, because
						// an anonymous class cannot take constructor arguments.
						byte[] mainPublicKey;
						byte[] backupPublicKey;

						// A false answer would hand the chain on to the default CA trust, so a
						// certificate with neither pinned key is refused here.
						public boolean isTrusted(X509Certificate[] chain, String authType) throws CertificateException {
							if (!checkPublicKey(chain, mainPublicKey, backupPublicKey)) {
								throw new CertificateException("Server public key matches neither pinned key");
							}
							return true;
						}

						public TrustStrategy init(byte[] mainPublicKey, byte[] backupPublicKey) {
							this.mainPublicKey = mainPublicKey;
							this.backupPublicKey = backupPublicKey;
							return this;
						}

					}.init(mainPublicKey, backupPublicKey)).build();

					// Null protocols and cipher suites keep the context's defaults. The default
					// hostname verifier still checks the host name after the pin check has
					// accepted the chain.
					SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(
							sslContext,
							null,
							null,
							SSLConnectionSocketFactory.getDefaultHostnameVerifier());
					HttpClientBuilder builder = HttpClients.custom();
					builder.setSSLSocketFactory(sslsf);
					httpclient = builder.build();
				} else {

					httpclient = HttpClients.createDefault();
				}
			}
		}
		else{

			if (authSchemeProvider == null){

				logger.info("building proxy request with basic authentication");

				// Here the client only supplies the credentials. The proxy host still comes from
				// the request's RequestConfig.
				httpclient = HttpClients.custom().setDefaultCredentialsProvider(credsProvider).build();
			}
			else
			{
				logger.info("building proxy request with Kerberos authentication");

				// WinHttpClients authenticates with the Windows logged-on user, so credsProvider
				// and authSchemeProvider are not passed on this branch.
				if(PcTokenDeviceHelper.isWindows(System.getProperty("os.name")))
				{
					// on Windows use the Windows-native client for proxy authentication
					httpclient = WinHttpClients.custom().setRoutePlanner(new DefaultProxyRoutePlanner(new HttpHost(ProxyHelper.getProxyHost(), ProxyHelper.getProxyPort()))).build();
				}
				else 
				{
					// The route planner sends every request from this client through the proxy,
					// alongside the proxy already set in the RequestConfig.
					httpclient = HttpClients.custom().setRoutePlanner(new DefaultProxyRoutePlanner(new HttpHost(ProxyHelper.getProxyHost(), ProxyHelper.getProxyPort()))).setDefaultAuthSchemeRegistry(authSchemeProvider).setDefaultCredentialsProvider(credsProvider).build();
				}
			}
		}
		return httpclient;
	}

	/**
	 * Compares the encoded public key of the leaf certificate, chain[0], byte for byte with the
	 * main key and then with the backup key. Other certificates in the chain are ignored, and the
	 * chain must hold at least one certificate. A null pinned key never matches a non-null
	 * encoding, because Arrays.equals returns false for that pair.
	 */
	public static boolean checkPublicKey(X509Certificate[] chain, byte[] mainPublicKey, byte[] backupPublicKey){
		// Verify the certificate's public key
		boolean res = true;	        

		// check main public key
		if (Arrays.equals(mainPublicKey, chain[0].getPublicKey().getEncoded())) {
			return res;
		}
		else{

			// A main-key miss logs a metric whose name ends with the ENVIRONMENT configuration
			// value, even when the backup key then matches. This makes a server presenting its
			// backup key visible in metrics.
			logger.error("SSL_PK_MAIN_FAILED. Try with backup");
			PcTokenSingleton.INSTANCE.getDeviceHelper().logMetric("SSL_PK_MAIN_FAILED_" +
					PcTokenSingleton.INSTANCE.getConfiguration().getStringValue("ENVIRONMENT"), "SSL_PK_MAIN_FAILED");

			// check backup public key
			if (Arrays.equals(backupPublicKey, chain[0].getPublicKey().getEncoded())) {
				return res;
			}
			else{

				logger.error("SSL_PK_BACKUP_FAILED");
				PcTokenSingleton.INSTANCE.getDeviceHelper().logMetric("SSL_PK_BACKUP_FAILED_" +
						PcTokenSingleton.INSTANCE.getConfiguration().getStringValue("ENVIRONMENT"), "SSL_PK_BACKUP_FAILED");
				// This is the only path that returns false, and isTrusted turns it into a
				// CertificateException.
				res = false;
			}
		}
		return res;
	}

	/**
	 * Returns the raw stream unless the Content-Encoding value contains "gzip", such as "gzip" or
	 * "x-gzip", in which case it wraps the stream. GZIPInputStream reads the gzip header at
	 * construction, so a body that is not really gzip throws IOException here. A null content
	 * stream is returned as it is.
	 */
	private InputStream getUngzippedContent (HttpEntity entity) throws IOException{
		InputStream responseStream = entity.getContent();
		if (responseStream == null){
			return responseStream;
		}
		Header header = entity.getContentEncoding();
		if (header == null){
			return responseStream;
		}
		String contentEncoding = header.getValue();
		if (contentEncoding == null)
		{
			return responseStream;
		}
		if (contentEncoding.contains("gzip"))
		{
			responseStream = new GZIPInputStream(responseStream);
		}
		return responseStream;
	}
}
