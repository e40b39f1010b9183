/*
 * Runs one update check on its own thread. run rejects an empty URL; fetch downloads the signed
 * document over HTTP, using proxy and timeout settings from PcTokenSingleton's configuration;
 * jwtVerify checks its signature with the RSA key that getPublicKey builds; and Gson turns the
 * payload into an UpdateBean. The entry that matches the running OS and bitness goes to the
 * listener's onFetched, and most failures go to onError. The listener callbacks run on this worker
 * thread when it is started with start().
 */
package com.teltatec.pingid.update;

import com.google.gson.Gson;
import com.teltatec.pingid.Configuration;
import com.teltatec.pingid.communication.CommunicationManager;
import com.teltatec.pingid.pctoken.PcTokenDeviceHelper;
import com.teltatec.pingid.pctoken.PcTokenSingleton;
import com.teltatec.proxy.proxyhelper.ProxyHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.auth.SPNegoSchemeFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.WinHttpClients;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.lang.IntegrityException;
import org.jose4j.lang.JoseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckForUpdate extends Thread {

    private static final Logger logger = LoggerFactory.getLogger(Updater.class);

    private final String updateUrl;
    /**
     * Base64 text of an X.509-encoded RSA public key, decoded by getPublicKey on each run.
     */
    private final String jwtPublicKey;

    private final CheckForUpdateListener checkForUpdateListener;

    /**
     * For most outcomes one of these is called; timeouts and number-format failures in run call
     * neither. onFetched can receive null when no platform branch matched or the bean lacks that
     * entry.
     */
    public interface CheckForUpdateListener {

        void onFetched(VersionItem latestVersionItem);

        void onError();        
    }

    public CheckForUpdate(String updateUrl, String jwtPublicKey, CheckForUpdateListener checkForUpdateListener) {
        super("check-for-update");
        this.updateUrl = updateUrl;
        this.jwtPublicKey = jwtPublicKey;
        this.checkForUpdateListener = checkForUpdateListener;
    }

    @Override
    public void run() {
    	String updatePayload = null;

        try {
	        // stop checking if updateUrl is empty or null
	    	if (updateUrl == null || updateUrl.isEmpty()) {
	            logger.error("Update FAILED. URL is empty");
	            if(checkForUpdateListener != null) {
	                checkForUpdateListener.onError();
	            }
	            return;
	    	}
	    	
	        logger.info("Fetch updates");
	        updatePayload = fetch(updateUrl);

	        logger.info("Updates received. Verify them");
	
	        // fetch returns null for any non-200 response, and jwtVerify turns that into a
	        // SignatureException, which reaches the Throwable handler and onError.
	        updatePayload = CheckForUpdate.jwtVerify(updatePayload, CheckForUpdate.getPublicKey(jwtPublicKey));
	
	        logger.info("Updates verified");
	
	        Gson gson = new Gson();
	        // Gson fills UpdateBean by field name, and absent keys leave its items null.
	        UpdateBean updateBean = gson.fromJson(updatePayload, UpdateBean.class);
	
	        logger.info("Casted to bean successfully");
	
	        String currentOS = System.getProperty("os.name");
	        VersionItem latestVersionItem = null;
	        // A Mac takes macItem. On Windows the 32-bit check is tried before the 64-bit one. If
	        // neither holds, or the OS is neither, latestVersionItem stays null and is still
	        // passed to onFetched.
	        if (PcTokenDeviceHelper.isMac(currentOS)) {
	            latestVersionItem = updateBean.getMacItem();
	            logger.info("Mac Update Item selected");
	        } else if (PcTokenDeviceHelper.isWindows(currentOS)) {
	        	if (PcTokenDeviceHelper.isWin32Bit()) {
	        		 latestVersionItem = updateBean.getWindowsItem(); 
	        		 logger.info("Win32 Update Item selected");
	        	}	        	
	        	else if (PcTokenDeviceHelper.isWin64Bit()) {
	        		 latestVersionItem = updateBean.getWindows64Item();
	        		 logger.info("Win64 Update Item selected");
	        	}
	        }
	
	        if(checkForUpdateListener != null) {
	            checkForUpdateListener.onFetched(latestVersionItem);
	        }
        } 
        catch (SocketTimeoutException e) {
        	logger.warn("Socket timeout connecting to server");
			
		} catch (ConnectTimeoutException e) {
			logger.warn("Timeout connecting to server");
			
		} catch (NumberFormatException e) {
			logger.warn("Unable to parse int value. Possibly the proxy port number is null or PAC resolution has failed.");
		}
		catch (Throwable t) {
        	logger.error("Update FAILED", t);
        	if(checkForUpdateListener != null) {
        		checkForUpdateListener.onError();
        	}
        }
    }

    /**
     * Builds a fresh client on each call, chosen by proxy use and proxy authentication type. It
     * returns the response body only on HTTP 200, and null otherwise. The response and the client
     * are closed in the finally block whatever happens.
     */
    private  String fetch(String url) throws IOException {
        HttpGet httpget = new HttpGet(url);
        Configuration config =  PcTokenSingleton.INSTANCE.getConfiguration();
		CloseableHttpClient  httpClient = null;
    	
		if(ProxyHelper.shouldUseProxy()) {
    		logger.info("building request to server via proxy");
    		
        	HttpClientBuilder builder = null;
        	
        	// PING_CONNECTION_TIMEOUT bounds the wait for a pooled connection, and
        	// PING_CONNECTION_READ_TIMEOUT bounds both connecting and reading; the proxy host and
        	// port go into this request config.
        	RequestConfig requestConfig = RequestConfig.custom()
                    .setConnectionRequestTimeout(config.getIntValue("PING_CONNECTION_TIMEOUT"))
                    .setConnectTimeout(config.getIntValue("PING_CONNECTION_READ_TIMEOUT"))
                    .setSocketTimeout(config.getIntValue("PING_CONNECTION_READ_TIMEOUT"))
                    .setProxy(new HttpHost(ProxyHelper.getProxyHost(), ProxyHelper.getProxyPort())).build();
			 httpget.setConfig(requestConfig);	
			 
			if (ProxyHelper.isProxyAuthRequired()) {
				logger.info("adding auth details");
				
				if (ProxyHelper.getProxyAuthenticationType().equals(ProxyHelper.ProxyAuthenticationType.BASIC)) {
					logger.info("adding basic auth details");

					CredentialsProvider credentialsProvider = null;
					
					credentialsProvider = new BasicCredentialsProvider();
					
					// The username and password are scoped to the proxy host and port, so they are
					// offered only for challenges from that address.
					credentialsProvider.setCredentials(new AuthScope(ProxyHelper.getProxyHost(), ProxyHelper.getProxyPort()),
							new UsernamePasswordCredentials(ProxyHelper.getProxyUsername(), ProxyHelper.getProxyPassword()));

					builder = HttpClients.custom().setDefaultCredentialsProvider(credentialsProvider);
					// The connection time-to-live reuses PING_CONNECTION_TIMEOUT, read as
					// milliseconds.
					builder.setConnectionTimeToLive(config.getIntValue("PING_CONNECTION_TIMEOUT"), TimeUnit.MILLISECONDS);
				
					httpClient = builder.build();
				}

				if (ProxyHelper.getProxyAuthenticationType().equals(ProxyHelper.ProxyAuthenticationType.KERBEROS)) {
					logger.info("adding kerberos auth details");
				

					if (PcTokenDeviceHelper.isMac(System.getProperty("os.name"))) {
						// mac specific
						logger.info("mac proxy auth - adding kerberos auth details");
						
						CredentialsProvider credentialsProvider = null;
						
						// These credentials have a null principal and password and match any host
						// and port, so HttpClient's authentication strategy finds an entry and
						// tries the Negotiate scheme; the Kerberos identity comes from the system
						// login, not from these values.
						Credentials credentials = new Credentials() {

							@Override
							public Principal getUserPrincipal() {
								return null;
							}

							@Override
							public String getPassword() {
								return null;
							}

						};	
						credentialsProvider = new BasicCredentialsProvider();
					
					   credentialsProvider.setCredentials(new AuthScope(new AuthScope(null, AuthScope.ANY_PORT, null)), credentials);
					
					   // Only Negotiate is registered, so this client answers no Basic or other
					   // proxy challenge.
					   Registry<AuthSchemeProvider> authSchemeRegistry = RegistryBuilder.<AuthSchemeProvider>create()
					   			.register("Negotiate", new SPNegoSchemeFactory()).build();	

					   builder = HttpClients.custom().setDefaultCredentialsProvider(credentialsProvider).setDefaultAuthSchemeRegistry(authSchemeRegistry);
					   
					   builder.setConnectionTimeToLive(config.getIntValue("PING_CONNECTION_TIMEOUT"), TimeUnit.MILLISECONDS);
  
					   httpClient = builder.build();

					}
					else {
						// windows specific					
						logger.info("windows proxy auth - adding kerberos auth details");
						
						HttpClientBuilder nativeBuilder = null;
						
						// On any non-Mac system, WinHttpClients builds a client that uses native
						// Windows authentication, with a route planner fixed to the proxy address;
						// no credentials or time-to-live are set here.
						DefaultProxyRoutePlanner proxyRoutePlanner = new DefaultProxyRoutePlanner(new HttpHost(ProxyHelper.getProxyHost(), ProxyHelper.getProxyPort()));

						nativeBuilder = WinHttpClients.custom().setRoutePlanner(proxyRoutePlanner);
						
						httpClient = nativeBuilder.build();
					}
				}
			}
			else {
				// A proxy without authentication needs only a plain client, because the proxy
				// already sits in the request config set above.
				builder = HttpClients.custom();
				builder.setConnectionTimeToLive(config.getIntValue("PING_CONNECTION_TIMEOUT"), TimeUnit.MILLISECONDS);
				httpClient = builder.build();
			}			
    	}
		else {
	    	// A direct connection uses the same timeouts as the proxy path, without a proxy.
	    	RequestConfig requestConfig = RequestConfig.custom()
                    .setConnectionRequestTimeout(config.getIntValue("PING_CONNECTION_TIMEOUT"))
                    .setConnectTimeout(config.getIntValue("PING_CONNECTION_READ_TIMEOUT"))
                    .setSocketTimeout(config.getIntValue("PING_CONNECTION_READ_TIMEOUT")).build();
        
    		 httpget.setConfig(requestConfig);	  
        	  
    		HttpClientBuilder builder = HttpClients.custom();
					
    		builder.setConnectionTimeToLive(config.getIntValue("PING_CONNECTION_TIMEOUT"), TimeUnit.MILLISECONDS);
        	
        	httpClient = builder.build();
    	}
    	
    	String content = null;
        CloseableHttpResponse httpResponse = null;
        // This stays -1 when the response has no status line, which counts as a failure and leaves
        // content null.
        int statusCode = -1;

        try {
	        httpResponse = httpClient.execute(httpget);
	
	        if (httpResponse.getStatusLine() != null) {
	            statusCode = httpResponse.getStatusLine().getStatusCode();
	        }
	        if(HttpURLConnection.HTTP_OK == statusCode){
	            InputStream inputStream = null;
	            try {
	                // The stream is closed in its own finally even if reading fails, before the
	                // outer finally closes the response and the client.
	                inputStream = httpResponse.getEntity().getContent();
	                if (inputStream != null) {
	                	content = CommunicationManager.readAll(inputStream, true);
	                }
	            } finally {
	                CommunicationManager.closeStream(inputStream);
	            }
	        }
        }finally {
            CommunicationManager.closeStream(httpResponse);
            CommunicationManager.closeStream(httpClient);
        }

        return content;
    }

    /**
     * Expects Base64 of a DER X.509 SubjectPublicKeyInfo for RSA; bytes that do not form one throw
     * InvalidKeySpecException.
     */
    public static PublicKey getPublicKey(String publicKey) throws NoSuchAlgorithmException, InvalidKeySpecException {
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        byte[] keyBytes = Base64.decodeBase64(publicKey);
        X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(keyBytes);

        return keyFactory.generatePublic(x509KeySpec);
    }

    /**
     * Parses the compact JWS, attaches the key and reads the payload; jose4j's getPayload verifies
     * the signature against the key and throws IntegrityException when it does not match.
     */
    public static String jwtVerify(String jwt, PublicKey publicKey) throws SignatureException {
        if (jwt == null) {
            throw new SignatureException("payload is null");
        }

        JsonWebSignature jws = new JsonWebSignature();
        try {
            jws.setCompactSerialization(jwt);
            jws.setKey(publicKey);
            return jws.getPayload();
        } catch (IntegrityException e) {
            // For a three-part token with a bad signature, the exception message is the
            // Base64-decoded middle segment, which is the unverified payload; otherwise the
            // message is the whole token.
            String[] parts = jwt.split("\\.");
            if (parts.length == 3) {
                throw new SignatureException(new String(Base64.decodeBase64(parts[1])));
            }
            throw new SignatureException(jwt, e);
        } catch (JoseException e) {
            throw new SignatureException(jwt, e);
        }
    }
}
