/*
 * Runs device onboarding on a background thread. run() checks the activation code and records
 * device data, then calls verifyActivationCode, handshake (only when the app was not yet active),
 * the finalize step and the user-info request, in that order. Each step reads the session id,
 * device id, keys and fingerprint that earlier steps stored in the PreferenceManager. The
 * onboardingState field is shared with cancel(), which may run on another thread; it is read and
 * written through synchronized accessors, and once CANCELED it is never overwritten. Every request
 * uses a new CommunicationManager kept in lastCommunicationManager, so cancel() can stop the one
 * in flight. In its finally block run() posts the chosen result event through DeviceHelper and may
 * upload logs.
 */
package com.teltatec.pingid.pctoken;

import com.alveria.communication.beans.BaseResponse;
import com.alveria.communication.beans.CommonResponse;
import com.alveria.communication.beans.FinalizeOnboardingRequest;
import com.alveria.communication.beans.ProvisionRequest;
import com.alveria.communication.beans.ProvisionResponse;
import com.alveria.communication.beans.TestOtpRequest;
import com.alveria.communication.beans.TestOtpResponse;
import com.alveria.communication.beans.UserInfoRequest;
import com.alveria.communication.beans.UserInfoResponse;
import com.alveria.communication.beans.VerifyActivationCodeRequest;
import com.alveria.communication.beans.VerifyActivationCodeResponse;
import com.google.gson.reflect.TypeToken;
import com.teltatec.pingid.BaseException;
import com.teltatec.pingid.DataCenter;
import com.teltatec.pingid.DataExtractorFromQrCode;
import com.teltatec.pingid.DeviceHelper;
import com.teltatec.pingid.Message;
import com.teltatec.pingid.Pair;
import com.teltatec.pingid.PlatformTools;
import com.teltatec.pingid.PreferenceManager;
import com.teltatec.pingid.RequestRateLimitingHandler;
import com.teltatec.pingid.communication.CommunicationManager;
import com.teltatec.pingid.communication.NetworkException;
import com.teltatec.pingid.communication.apache.ApacheCommunicationClient;
import com.teltatec.pingid.pctoken.controllers.events.OnboardingCanceledEvent;
import com.teltatec.pingid.pctoken.controllers.events.OnboardingFailedEvent;
import com.teltatec.pingid.pctoken.controllers.events.OnboardingFinishedSuccessfullyEvent;
import com.teltatec.pingid.pctoken.log.LogReporter;
import com.teltatec.pingid.pin.InMemoryKeySingleton;
import com.teltatec.pingid.pin.PinUtils;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.net.ssl.SSLHandshakeException;

import org.alveria.util.constants.AlveriaParams;
import org.alveria.util.encryption.AlveriaSecurityUtil;
import org.alveria.util.exception.AlveriaSecurityException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Runs the onboarding process that includes
 * </p>
 * <ol>
 * <li>Verifying the activation code</li>
 * <li>Handshake (only when the app is not activated yet)
 * <ol>
 * <li>Provisioning: sending the encrypted OTP counter and a new public key to
 * the server and getting the sid</li>
 * <li>Sending a test OTP to the server</li>
 * </ol>
 * </li>
 * <li>Finalizing the onboarding</li>
 * <li>Requesting the user info</li>
 * </ol>
 * <p>
 * Triggers OnboardingFailedEvent, OnboardingFinishedSuccessfullyEvent or
 * OnboardingCanceledEvent at the end of the thread
 * </p>
 */
public class OnboardingThread extends Thread {
	
	/**
	 * Possible states of onboarding
	 */
	private enum State {
		/**
		 * The steps move the state from PROCESS (verify) to FINALIZING, then FINISHED (finalize
		 * succeeded), CHECKING (user info) and FINISHED_AND_CHECKED; run() treats only the last as
		 * success, sets ERROR on failure, and only cancel() sets CANCELED.
		 */
		PROCESS, FINALIZING, ERROR, CANCELED, FINISHED, CHECKING, FINISHED_AND_CHECKED
	}

	private static final Logger logger = LoggerFactory.getLogger(OnboardingThread.class);
	/**
	 * Map key read by finalizeOnboarding; startPreFinalizingOnboarding never puts it, so
	 * HashMap.get returns null and the password sent is null.
	 */
	private static final String PASSWORD_EXTRA = "password";
	/**
	 * Used both as the map key and as the value sent, so the nickname sent is the literal key
	 * text.
	 */
	private static final String NICKNAME_EXTRA = "nickname";
	/**
	 * One minute in milliseconds: 1 * 60 * 1000 = 60000.
	 */
	private static final int USER_INFO_REQUEST_LIMIT_PERIOD = 1 * 60 * 1000;
	private static long lastUserInfoCheck = 0;
	

	
	// code to start the onboarding
	private final String activationCode;
	
	/**
	 * platformTools, preferenceManager and deviceHelper are fetched once from PcTokenSingleton in
	 * the constructor and used for the life of this thread.
	 */
	private final PlatformTools platformTools;

	private final PreferenceManager preferenceManager;

	private final DeviceHelper deviceHelper;

	// the current state of onboarding
	private State onboardingState;
	/**
	 * Snapshot of the activation status taken at the start of run(). It chooses between the
	 * add-company and full onboarding flows, decides whether a device id is sent and whether the
	 * handshake runs, and decides whether preferences are wiped on failure.
	 */
	private boolean appActivated;
	/**
	 * Parsed from the verify reply by saveVerifyActivationCodeDataFormType and written into the
	 * pre-finalize log line.
	 */
	private AlveriaParams.OnboardingFormType onboardingFormType;

	// onboarding form type params, comma separated
	private String onboardingTypeParams;

	/**
	 * Filled from the verify reply for an activated app, or from the test OTP reply for a new
	 * device, then handed to startPreFinalizingOnboarding.
	 */
	private String userImage = null;

	private String email = null;

	/**
	 * Replaced before each request so cancel() can mark the current request canceled;
	 * createCommunicationManager also marks new managers canceled once the state is CANCELED.
	 */
	private CommunicationManager lastCommunicationManager;
	
	
	/**
	 * Generated in startProvision. Its public half goes to the server, its private half is
	 * persisted in Base64 and also decrypts the SID from the provision reply.
	 */
	private KeyPair pushlessKeyPair = null;
	
	
	/**
	 * Constructor
	 * 
	 * @param activationCode
	 *            code to start the onboarding
	 */
	public OnboardingThread(String activationCode) {
		// No other setup runs here; all work happens in run() once the thread is started.
		super();
		this.activationCode = activationCode;
		this.platformTools = PcTokenSingleton.INSTANCE.getPlatformTools();
		this.preferenceManager = PcTokenSingleton.INSTANCE.getPreferenceManager();
		this.deviceHelper = PcTokenSingleton.INSTANCE.getDeviceHelper();
	}

	/**
	 * Runs the onboarding flow
	 */
	@Override
	public void run() {
		Message onboardingResultMessage = null;
		Integer errorCode = null;
		try {
			// Read once; a change to the stored status during the flow does not change which
			// branch this run takes.
			appActivated = preferenceManager.appStatusActive();
			logger.info(String.format("[activation_code=%s] Start onboarding", activationCode));
			
			// A null or empty code fails with -501 before any network call. Since appActivated is
			// already read, the catch block still knows whether to clear preferences.
			if (activationCode == null || activationCode.length() == 0) {
				throw new BaseException(-501, "activation code not received. Onboarding will be stopped");
			}

			// A code in the wrong format fails with -9; the finally block skips the log upload for
			// -9.
			if (!DataExtractorFromQrCode.validateActivationCodeFormat(activationCode)) {
				throw new BaseException(-9, String.format("[activation_code=%s] invalid. Onboarding will be stopped", activationCode));
			}
			// The data center is derived from the code itself. A new device stores it, while an
			// already activated app must already be bound to the same one.
			DataCenter dataCenterFromActivationCode = DataExtractorFromQrCode.getDataCenterFromActivationCode(activationCode);

			// Init device data
			if (!appActivated) {
				// A new device marks sensitive data as encrypted first, then writes its
				// fingerprint, hardware UUID, serial number and data center.
				preferenceManager.setSensitiveDataEncrypted();
				String deviceFingerPrint = platformTools.generateDeviceFingerPrint();
	
				preferenceManager.setDeviceFingerPrint(deviceFingerPrint);
				preferenceManager.setHardwareUUID(deviceHelper.getHardwareUUID());

        preferenceManager.setSerialNumber(deviceHelper.getSerialNumber());
				preferenceManager.setDataCenter(dataCenterFromActivationCode);

       
			} else {
				// An activated app given a code for a different data center is rejected with -500
				// and a null message, so the failed event carries code -500 and no description.
				if (preferenceManager.getDataCenter() != dataCenterFromActivationCode) {
					logger.error(String.format("[process=ONBOARDING] [activation_code=%s] invalid activation code [reason=wrong_DC]. FAILED", activationCode));
					throw new BaseException(-500, null);
				}
			}
			// Every request below sends this Base64 fingerprint, so a missing one stops the flow
			// with -501 before contacting the server.
			if (deviceHelper.getBase64DeviceFingerPrint() == null) {
				throw new BaseException(-501, String.format("[activation_code=%s] invalid [reason=deviceFP is null]. Onboarding will be stopped", activationCode));
			}

			/*** Activation Code ******/
			verifyActivationCode();
	
			// An already activated app skips provisioning and the test OTP and goes straight to
			// finalizing.
			if (!appActivated) {
				/*** handshake ******/
				handshake();
			}
			/**** finalize onboarding ****/
			startPreFinalizingOnboarding(userImage, email);
			
			// This step ends in FINISHED_AND_CHECKED only when the reply has HTTP 200 and status
			// 0. Any other reply throws nothing and leaves the state at CHECKING, which leads to
			// the failed event below.
			requestUserInfo();
			
			if (State.FINISHED_AND_CHECKED == getOnboardingState()) {
				// success
				onboardingResultMessage = new OnboardingFinishedSuccessfullyEvent();
			}else{
				// Reached without an exception, so this OnboardingFailedEvent carries no error
				// code and the finally block uploads logs.
				logger.error(String.format("[process=ONBOARDING] Finished FAILED [state=%s]", getOnboardingState().toString()));
				onboardingResultMessage = new OnboardingFailedEvent();
			}
		} catch (Throwable e) {
			// If cancel() already ran, the exception is a consequence of canceling (usually the
			// "CANCELED" BaseException thrown after a reply), so a canceled event is posted
			// instead of a failure.
			if (State.CANCELED != getOnboardingState()) {
				setOnboardingState(State.ERROR);
				logger.info(String.format("[process=ONBOARDING] FAILED [eMsg=%s]", e.getMessage()));
				OnboardingFailedEvent failedEvent = new OnboardingFailedEvent();
				// A BaseException passes its own code and message to the event. For example, an
				// HTTP 503 from any step arrives here as code 503.
				if (e instanceof BaseException) {
					BaseException pingIDException = (BaseException) e;
					errorCode = pingIDException.getCode();
					if (errorCode != null) {
						failedEvent.setErrorCode(pingIDException.getCode());
						failedEvent.setErrorDescription(pingIDException.getMessage());
					}
				} else {
					// Host lookup and TLS handshake failures are checked on the exception itself,
					// while timeouts and refused connections are checked on its cause. All four
					// become -502.
					if (e instanceof UnknownHostException || e instanceof SSLHandshakeException || e.getCause() instanceof SocketTimeoutException || e.getCause() instanceof ConnectException) {
						failedEvent.setErrorCode(-502);
					} else if (e instanceof NetworkException) {
						// other network errors are reported without an error code
					} else {
						failedEvent.setErrorCode(-501);
					}
				}
				onboardingResultMessage = failedEvent;
			} else {
				// onboarding canceled
				logger.error("[process=ONBOARDING] CANCELED", e);
				onboardingResultMessage = new OnboardingCanceledEvent();
			}
			// A new device loses everything written so far, including the stored key, counter and
			// SID, so the next attempt starts from an empty state. Because the decision uses the
			// snapshot taken at the start, this also happens when finalize succeeded and only the
			// user-info step threw.
			if (!appActivated) {
				preferenceManager.clearAll();
			}
		} finally {
			// The event chosen above is posted whether the flow succeeded, failed or was canceled.
			deviceHelper.sendMessage(onboardingResultMessage);
			// logs are not sent for error codes -9 and -10
			if (State.FINISHED_AND_CHECKED != getOnboardingState()
					&& (errorCode == null || (errorCode != null && errorCode != -9 && errorCode != -10) )) {
				// Logs are uploaded for every outcome except FINISHED_AND_CHECKED. For example,
				// cancellation (errorCode null) and HTTP 401 (errorCode 401) upload logs, while -9
				// or -10 do not.
				sendLogs();
			}
		}
    

	}

	/**
	 * Verifies the activation code server side and saves the response data
	 * 
	 * @throws BaseException , NetworkException , IOException , InvalidKeyException , KeyManagementException , KeyStoreException  
	 * @throws NoSuchAlgorithmException , SignatureException , InvalidKeySpecException , AlveriaSecurityException 
	 * 
	 */

	private void verifyActivationCode() throws BaseException, NetworkException, IOException, InvalidKeyException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException,
			SignatureException, InvalidKeySpecException, AlveriaSecurityException {
		// This write is ignored if cancel() came first; see setOnboardingState.
		setOnboardingState(State.PROCESS);
		logger.info("[flow=VERIFY_ACTIVATION_CODE] Start");

		try {
			VerifyActivationCodeRequest verifyActivationCodeRequest = new VerifyActivationCodeRequest();
			verifyActivationCodeRequest.setActivationCode(activationCode);
			verifyActivationCodeRequest.setDeviceFp(deviceHelper.getBase64DeviceFingerPrint());
			if (appActivated) {
				// Only an activated app has a device id at this point; a new device receives one
				// in this reply.
				verifyActivationCodeRequest.setDeviceId(preferenceManager.getDeviceID());
			}
			verifyActivationCodeRequest.setDeviceType(deviceHelper.getDeviceType());
			// Stored before sending so a cancel() issued during the blocking call reaches this
			// manager.
			lastCommunicationManager = createCommunicationManager();
			// The returned pair holds the HTTP status in first and the parsed body in second.
			Pair<Integer, VerifyActivationCodeResponse> responsePair = lastCommunicationManager.sendSyncRequest(appActivated, true, verifyActivationCodeRequest,
					new TypeToken<CommonResponse<VerifyActivationCodeResponse>>() {
					});

			// Checked after the reply, so a reply that arrives after cancel() is thrown away even
			// if it succeeded; run() then sees CANCELED and posts the canceled event.
			if (State.CANCELED == getOnboardingState()) {
				logger.info(String.format("[flow=VERIFY_ACTIVATION_CODE] [flowType=%s] CANCELED", appActivated ? "addCompany" : "onboarding"));
				throw new BaseException("CANCELED");
			}

			int httpStatusCode = responsePair.first;
			// A non-200 status becomes the BaseException code with a null message.
			if (httpStatusCode != 200) {
				logger.error(String.format("[flow=VERIFY_ACTIVATION_CODE] [flowType=%s] [result=failed] Sending request failed. httpStatusCode=%d. Request is: %s", appActivated ? "addCompany"
						: "onboarding", httpStatusCode, verifyActivationCodeRequest.toFilteredJsonString()));
				throw new BaseException(httpStatusCode, null);
			}

			VerifyActivationCodeResponse verifyResponse = responsePair.second;
			// Any non-zero server status fails the flow, carrying the server's code and
			// description.
			if (verifyResponse.getResponseStatus() != 0) {
				logger.info(String.format("[flow=VERIFY_ACTIVATION_CODE] [flowType=%s] [result=failed] Error from server. [responseStatus=%d] [errorDescription=%s] Request is: %s ",
						appActivated ? "addCompany" : "onboarding", verifyResponse.getResponseStatus(), verifyResponse.getErrorDescription(), verifyActivationCodeRequest.toFilteredJsonString()));
				throw new BaseException(verifyResponse.getResponseStatus(), verifyResponse.getErrorDescription());
			}

			String authenticationSessionId = verifyResponse.getSessionId();
			// Later steps read the session id from preferences rather than receiving it as a
			// parameter.
			preferenceManager.setSessionID(authenticationSessionId);
			logger.info(String.format("[flow=VERIFY_ACTIVATION_CODE] [auth_session_id=%s] [result=success]", authenticationSessionId));



			// An activated app keeps its device id and public key and takes only the user image
			// and form data. A new device also stores the device id and server public key that
			// startProvision needs.
			if (appActivated) {
				userImage = verifyResponse.getUserImage();
				saveVerifyActivationCodeDataFormType(verifyResponse);
				
			} else { // not activated - preform entire activation
				saveVerifyActivationCodeData(verifyResponse);
			}
		} catch (Throwable e) {
			logger.info(String.format("[flow=VERIFY_ACTIVATION_CODE] [flowType=%s] [result=failed] [eMsg=%s] FAILED", appActivated ? "addCompany" : "onboarding", e.getMessage()));
			// Rethrowing the caught Throwable compiles because the variable is effectively final,
			// so Java checks only the exceptions the try block can throw against the throws
			// clause.
			throw e;
		}

	}

	/**
	 * Saves the verify activation code server response data into the preferences
	 * 
	 * @param verifyResponse
	 *            the verify activation code server response data
	 */
	private void saveVerifyActivationCodeData(VerifyActivationCodeResponse verifyResponse) {
		String deviceID = verifyResponse.getDeviceId();
		String publicKey = verifyResponse.getPublicKey();
		// These two values are preconditions of startProvision, which fails with
		// IllegalArgumentException if either is blank.
		preferenceManager.setDeviceID(deviceID);
		preferenceManager.setPublicKey(publicKey);

		saveVerifyActivationCodeDataFormType(verifyResponse);
	}

	private void saveVerifyActivationCodeDataFormType(VerifyActivationCodeResponse verifyResponse) {
		// Only the log line in startPreFinalizingOnboarding reads the parsed form type.
		onboardingFormType = AlveriaParams.OnboardingFormType.getOnboardingFormType(verifyResponse.getOnboardingFormType());
		
		String[] onboardingFormTypeParams = verifyResponse.getOnboardingFormTypeParams();
		StringBuilder builder = new StringBuilder();

		if (onboardingFormTypeParams != null) {
			for (String string : onboardingFormTypeParams) {
				// Each parameter is followed by a comma, so ["a","b"] becomes "a,b,", while a null
				// or empty array leaves an empty string.
				builder.append(string).append(",");
			}
		}
		onboardingTypeParams = builder.toString();
	}


	
	/**
	 * Provisioning must come first because it stores the SID and OTP counter that the test OTP
	 * depends on. Passing null selects pushless mode: only the counter is encrypted and the
	 * request is flagged pushless.
	 */
	public void handshake() throws BaseException, NetworkException, IOException, InvalidKeyException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, AlveriaSecurityException {
		logger.info("Start handshake. Provision. Pushless mode");
		startProvision(null);
		startTestOtp();
	}
	


	
	/**
	 * Provisions the device: sends the encrypted OTP counter and a newly generated
	 * public key to the server, then decrypts and stores the received SID
	 * 
	 * @param counterModeStr
	 *            optional value appended to the encrypted OTP counter; null means pushless mode
	 * @throws BaseException , NetworkException , IOException , InvalidKeyException , KeyManagementException , KeyStoreException  
	 * @throws NoSuchAlgorithmException , NoSuchProviderException ,SignatureException , InvalidKeySpecException , BadPaddingException , IllegalBlockSizeException , NoSuchPaddingException, AlveriaSecurityException 
	 */
	private void startProvision(String counterModeStr) throws BaseException, NetworkException, IOException, InvalidKeyException, KeyManagementException, KeyStoreException,
	NoSuchAlgorithmException, NoSuchProviderException, SignatureException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException,
	AlveriaSecurityException {
		
		// All four values come from the verify step and the device-data setup in run().
		String authenticationSessionId = preferenceManager.getSessionID();
		String deviceID = preferenceManager.getDeviceID();
		String publicKey = preferenceManager.getPublicKey();
		String deviceFingerPrint = deviceHelper.getBase64DeviceFingerPrint();
		
		logger.info(String.format("[flow=PROVISIONING] [auth_session_id=%s] Start", authenticationSessionId));
		try {
			// Any null or blank value aborts with IllegalArgumentException rather than
			// BaseException, which run() reports as -501.
			if (authenticationSessionId == null ||  authenticationSessionId.trim().length() == 0 ||
				deviceID == null || deviceID.trim().length() == 0 || 
				publicKey == null || publicKey.trim().length() == 0 ||
				deviceFingerPrint == null || deviceFingerPrint.trim().length() == 0) {
				
				throw new IllegalArgumentException(String.format("Wrong Initial State. sessionId=%s; device_id=%s; device_fp=%s;  hasPublicKey=%b}",
						authenticationSessionId, deviceID, deviceFingerPrint, publicKey != null));
			}
			
			// A blank mode string counts as absent, so "  " behaves like null: nothing is appended
			// and pushless is true.
			if(counterModeStr!=null && counterModeStr.trim().length() == 0){
				counterModeStr = null;
			}
			
			// The random counter is saved before the request is sent; if the request fails on a
			// new device, run() clears it with everything else.
			long otpCounter = AlveriaSecurityUtil.generateRandomNumber();
			
			preferenceManager.setOtpCounter(otpCounter);
			String otpCounterStr = AlveriaSecurityUtil.longToHexWithLeadingZero(otpCounter);
					
			// The server public key arrives in Base64 and is decoded before encrypting the counter
			// text, which is the counter hex plus the mode string if one is given.
			byte[] decodedPublicKey = platformTools.decodeBase64(publicKey);
			
			// encrypt the OTP counter (and the counter mode, if any) using the server public key
			String encryptedCounterAndRegId = deviceHelper.encrypt(decodedPublicKey, otpCounterStr + (counterModeStr == null ? "" : counterModeStr));
			
			
			// A 2048-bit RSA key pair from the "BC" provider; if that provider is not registered,
			// getInstance throws NoSuchProviderException, which run() reports as -501.
			KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA","BC");
			keyGen.initialize(2048);
			pushlessKeyPair = keyGen.generateKeyPair();                        
			
			// The private key's encoded bytes are Base64-encoded and persisted before the request
			// is sent.
			byte []persistPK = pushlessKeyPair.getPrivate().getEncoded();
			String sPersistedPrivateKey= new String(platformTools.encodeBase64(persistPK));	
			preferenceManager.setPrivateKey(sPersistedPrivateKey);

			
			//Base64 encode the PublicKey
			String endcodedPublicKeyStr = AlveriaSecurityUtil.toBase64(pushlessKeyPair.getPublic());
			ProvisionRequest provisionRequest = new ProvisionRequest();
			provisionRequest.setSessionId(authenticationSessionId);
			provisionRequest.setDeviceFp(deviceFingerPrint);
			provisionRequest.setDeviceId(deviceID);
			provisionRequest.setDeviceType(deviceHelper.getDeviceType());
			provisionRequest.setEncryptedCounterAndRegId(encryptedCounterAndRegId);
			provisionRequest.setPublicKey(endcodedPublicKeyStr);
			// True whenever no mode string is given, which is always the case when called from
			// handshake().
			provisionRequest.setPushless(counterModeStr == null);
			
			
			lastCommunicationManager = createCommunicationManager();
			lastCommunicationManager.setPingCheck(false);
			
			Pair<Integer, ProvisionResponse> responsePair = lastCommunicationManager.sendSyncRequest(false, true, provisionRequest, new TypeToken<CommonResponse<ProvisionResponse>>(){});
			
			// A reply after cancel() is discarded, and the SID is neither decrypted nor stored.
			if (State.CANCELED == getOnboardingState()) {
				throw new BaseException("CANCELED");
			}

			Integer httpStatusCode = responsePair.first;
			if (httpStatusCode != 200) {
				logger.error(String.format("[flow=PROVISIONING] [auth_session_id=%s] [result=failed] Sending request failed. httpStatusCode=%d. Request is: %s", authenticationSessionId, httpStatusCode, provisionRequest.toFilteredJsonString()));
				throw new BaseException(httpStatusCode, null);
			}
			
			ProvisionResponse provisionResponse = responsePair.second;

			// The status is checked before the SID is decrypted, so an error reply without a SID
			// reports the server's code and description.
			if (provisionResponse.getResponseStatus() != 0) {
				logger.error(String.format("[flow=PROVISIONING] [auth_session_id=%s] [result=failed] Error from server. [responseStatus=%d] [errorDescription=%s] Request is: %s", authenticationSessionId,
						provisionResponse.getResponseStatus(), provisionResponse.getErrorDescription(), provisionRequest.toFilteredJsonString()));
				throw new BaseException(provisionResponse.getResponseStatus(), provisionResponse.getErrorDescription());
			}
			
			String encryptedSid  = provisionResponse.getEncryptedSid();
			
	
			// The SID arrives Base64-encoded and RSA-encrypted with the public key sent in this
			// request, so only pushlessKeyPair can decrypt it.
			byte[] decodedEncryptedSid =  platformTools.decodeBase64(encryptedSid);
			
			PrivateKey privateKey = pushlessKeyPair.getPrivate();
			
			
			// decrypt the SID with the generated private key
		    Cipher decryptedCipher = Cipher.getInstance(privateKey.getAlgorithm(), "BC");
		    // The cipher takes the private key's algorithm name, so it matches the "RSA" key
		    // generated above.
		    decryptedCipher.init(Cipher.DECRYPT_MODE, privateKey);
		    
		    byte[] bytes = decryptedCipher.doFinal(decodedEncryptedSid);
		    String decryptedSid = new String(bytes);
		    
		    // A SID that decrypts to empty or whitespace-only text fails the step instead of being
		    // stored.
		    if(bytes == null || decryptedSid.trim().length() == 0){
		    	throw new BaseException("Can not generate real SID, because SID is empty");
		    }

			logger.info(String.format("[flow=PROVISIONING] [auth_session_id=%s] [result=success]", authenticationSessionId));

			// The SID is stored and marked rotated only after every check has passed.
			preferenceManager.setSID(decryptedSid);
			preferenceManager.setSidRotated();
		} catch (Throwable e) {
			logger.error(String.format("[flow=PROVISIONING] [auth_session_id=%s] [result=failed] [eMsg=%s] FAILED", authenticationSessionId, e.getMessage()), e);
			throw e;
		}
	}
	
	/**
	 * Starts handshake flow by sending the Test OTP request to the cloud
	 * 
	 * @throws BaseException , NetworkException , IOException , InvalidKeyException , KeyManagementException , KeyStoreException  
	 * @throws NoSuchAlgorithmException , SignatureException , InvalidKeySpecException ,AlveriaSecurityException 
	 */
	private void startTestOtp() throws BaseException, NetworkException, IOException, InvalidKeyException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, SignatureException,
			InvalidKeySpecException, AlveriaSecurityException {
		
		String authenticationSessionId = preferenceManager.getSessionID();
		String deviceId = preferenceManager.getDeviceID();
		// The OTP is generated before the try block, so a failure here propagates without the
		// TEST_OTP failure log.
		int[] oneTimePassword = deviceHelper.generateOtpStr(6);
		String deviceFingerPrint = deviceHelper.getBase64DeviceFingerPrint();
		logger.info(String.format("[flow=TEST_OTP] [auth_session_id=%s] Start", authenticationSessionId));
		try {
			// The same preconditions as provisioning, except that a failure here is a
			// BaseException.
			if (authenticationSessionId == null ||  authenticationSessionId.trim().length() == 0 ||
					deviceId == null || deviceId.trim().length() == 0 || 
					oneTimePassword == null || oneTimePassword.length == 0 ||
					deviceFingerPrint == null || deviceFingerPrint.trim().length() == 0) {
				throw new BaseException(String.format("Wrong Initial State. device_id=%s; device_fp=%s; hasOTP=%b",
						deviceId, deviceFingerPrint, oneTimePassword != null));
			}

			TestOtpRequest testOtpRequest = new TestOtpRequest();
			testOtpRequest.setSessionId(authenticationSessionId);
			testOtpRequest.setDeviceFp(deviceFingerPrint);
			testOtpRequest.setDeviceId(deviceId);
			// The digit array is flattened into one string. For example, [1, 2, 3, 4, 5, 6]
			// becomes "[1, 2, 3, 4, 5, 6]" through Arrays.toString and then "123456" once
			// brackets, commas and spaces are removed.
			testOtpRequest.setOtp(Arrays.toString(oneTimePassword).replace(",", "").replace("[", "").replace("]", "").replace(" ", ""));
			
			lastCommunicationManager = createCommunicationManager();
			lastCommunicationManager.setPingCheck(false);
			Pair<Integer, TestOtpResponse> responsePair = lastCommunicationManager.sendSyncRequest(false, true, testOtpRequest, new TypeToken<CommonResponse<TestOtpResponse>>(){});
			// As in the other steps, a reply after cancel() is discarded.
			if (State.CANCELED == getOnboardingState()) {
				throw new BaseException("CANCELED");
			}
			int httpStatusCode = responsePair.first;
			if (httpStatusCode != 200) {
				logger.error(String.format("[flow=TEST_OTP] [auth_session_id=%s] [result=failed] Sending request failed. httpStatusCode=%d. Request is: %s", authenticationSessionId, httpStatusCode,
						testOtpRequest.toFilteredJsonString()));
				throw new BaseException(httpStatusCode, null);
			}
			TestOtpResponse testOtpResponse = responsePair.second;
			if (testOtpResponse.getResponseStatus() != 0) {
				logger.error(String.format("[flow=TEST_OTP] [auth_session_id=%s] [result=failed] Error from server. [responseStatus=%d] [errorDescription=%s] Request is: %s", authenticationSessionId,
						testOtpResponse.getResponseStatus(), testOtpResponse.getErrorDescription(), testOtpRequest.toFilteredJsonString()));
				throw new BaseException(testOtpResponse.getResponseStatus(), testOtpResponse.getErrorDescription());
			}
			logger.info(String.format("[flow=TEST_OTP] [auth_session_id=%s] [result=success]", authenticationSessionId));
			// The first name is stored only when present, but userImage and email are overwritten
			// even with null.
			if (testOtpResponse.getFirstName() != null) {
				preferenceManager.setFirstName(testOtpResponse.getFirstName());
			}

			userImage = testOtpResponse.getUserImage();
			email = testOtpResponse.getEmail();
		} catch (Throwable e) {
			logger.error(String.format("[flow=TEST_OTP] [auth_session_id=%s] [result=failed] [eMsg=%s] FAILED", authenticationSessionId, e.getMessage()), e);
			throw e;
		}
	}

	/**
	 * Starts prefinalize onboarding process by preparing the form data in order to
	 * finish the onboarding flow on the BE.
	 * Only the nick name is sent.
	 * 
	 * @param userImage
	 *            The base64 user image
	 * @param email
	 *            user email
	 * @throws BaseException , NetworkException , IOException , InvalidKeyException , KeyManagementException , KeyStoreException 
	 * @throws NoSuchAlgorithmException , SignatureException , InvalidKeySpecException , AlveriaSecurityException 
	 */
	private void startPreFinalizingOnboarding(String userImage, String email) throws BaseException, NetworkException, IOException, InvalidKeyException, KeyManagementException, KeyStoreException,
			NoSuchAlgorithmException, SignatureException, InvalidKeySpecException, AlveriaSecurityException {
		logger.info(String.format("[flow=PRE_FINALIZE_ONBOARDING] [formType=%s] Start", onboardingFormType));

			// Only the nickname key is present, so finalizeOnboarding sends the nickname text and
			// a null password.
			HashMap<String, String> parameters = new HashMap<String, String>();

			// passing constant string so that the BE finishes the Onboarding
			// process without other params
			parameters.put(NICKNAME_EXTRA, NICKNAME_EXTRA);

			finalizeOnboarding(parameters);

	}
	/**
	 * Sends the finalize onboarding request and activates the app on success
	 * @param detailes
	 *            the password and nickname values to send
	 * @throws BaseException , NetworkException , IOException , InvalidKeyException , KeyManagementException , KeyStoreException 
	 * @throws NoSuchAlgorithmException , SignatureException , InvalidKeySpecException , AlveriaSecurityException 
	 */
	public void finalizeOnboarding(Map<String, String> detailes) throws BaseException, NetworkException, IOException, InvalidKeyException, KeyManagementException, KeyStoreException,
			NoSuchAlgorithmException, SignatureException, InvalidKeySpecException, AlveriaSecurityException {
		
		// This write is ignored after cancel(), like the others.
		setOnboardingState(State.FINALIZING);
		String authenticationSessionId = preferenceManager.getSessionID();
		logger.info(String.format("[flow=FINALIZE_ONBOARDING] [auth_session_id=%s] Start", authenticationSessionId));
		String deviceId = preferenceManager.getDeviceID();
		String deviceFingerPrint = deviceHelper.getBase64DeviceFingerPrint();
		try {
			


			FinalizeOnboardingRequest activiateCompanyRequest = new FinalizeOnboardingRequest();
			activiateCompanyRequest.setSessionId(authenticationSessionId);
			activiateCompanyRequest.setDeviceFp(deviceFingerPrint);
			activiateCompanyRequest.setDeviceId(deviceId);
			activiateCompanyRequest.setPassword(detailes.get(PASSWORD_EXTRA));
			activiateCompanyRequest.setNickname(detailes.get(NICKNAME_EXTRA));
			lastCommunicationManager = createCommunicationManager();
			lastCommunicationManager.setPingCheck(false);
			
			// Unlike provisioning and the test OTP, this call passes true as the first flag.
			Pair<Integer, BaseResponse> responsePair = lastCommunicationManager.sendSyncRequest(true, true, activiateCompanyRequest, new TypeToken<CommonResponse<BaseResponse>>() {
			});
			// A reply after cancel() is discarded, so the app is not marked active.
			if (State.CANCELED == getOnboardingState()) {
				throw new BaseException("CANCELED");
			}

			int httpStatusCode = responsePair.first;
			if (httpStatusCode != 200) {
				logger.error(String.format("[process=ONBOARDING] [flow=FINALIZE_ONBOARDING] [auth_session_id=%s] [result=failed] Sending request failed. httpStatusCode=%d. Request is: %s",
						authenticationSessionId, httpStatusCode, activiateCompanyRequest.toFilteredJsonString()));
				throw new BaseException(httpStatusCode, null);
			}
			BaseResponse activateCompanyResponse = responsePair.second;
			// A server error leaves the activation status untouched, and the session id stays
			// stored.
			if (activateCompanyResponse.getResponseStatus() != 0) {
				logger.error(String.format(
							"[process=ONBOARDING] [flow=FINALIZE_ONBOARDING] [auth_session_id=%s] [result=failed] Error from server. [responseStatus=%d] [errorDescription=%s] Request is: %s",
							authenticationSessionId, activateCompanyResponse.getResponseStatus(), activateCompanyResponse.getErrorDescription(), activiateCompanyRequest.toFilteredJsonString()));
				throw new BaseException(activateCompanyResponse.getResponseStatus(), activateCompanyResponse.getErrorDescription());
			}

			logger.info(String.format("[flow=FINALIZE_ONBOARDING] [auth_session_id=%s] [result=success]", authenticationSessionId));

			// Runs only after HTTP 200 and status 0, so the app becomes active only after the
			// server confirms.
			onFinalizeOnboarding();
		} catch (Throwable e) {
			logger.error(String.format("[process=ONBOARDING] [flow=FINALIZE_ONBOARDING] [auth_session_id=%s] [result=failed] [eMsg=%s] FAILED",authenticationSessionId, e.getMessage()), e);
			throw e;
		}
	}
	
	/**
	 * Sets the activation status to active once the server successfully finalizes the onboarding flow
	 */
	private void onFinalizeOnboarding() {
		// The session id is consumed by finalizing and removed before the app is marked active.
		preferenceManager.removeSessionID();
		preferenceManager.setActivationStatusActive();
		// FINISHED is not yet success for run(); the user-info step must still move the state to
		// FINISHED_AND_CHECKED.
		setOnboardingState(State.FINISHED);
	}


	
	private void onAfterFinalizeOnboarding() {
		// Called only from sendUserInfoRequest after a successful reply and after the PIN settings
		// are applied.
		setOnboardingState(State.FINISHED_AND_CHECKED);
	}
	/**
	 * Sends the user info request in order to receive the pin code length settings
	 * @throws BaseException , NetworkException , IOException , InvalidKeyException , KeyManagementException , KeyStoreException 
	 * @throws NoSuchAlgorithmException , SignatureException , InvalidKeySpecException , AlveriaSecurityException 
	 */
	private void requestUserInfo() throws BaseException, NetworkException, IOException, InvalidKeyException, KeyManagementException, KeyStoreException,
			NoSuchAlgorithmException, SignatureException, InvalidKeySpecException, AlveriaSecurityException {
		// Runs before every user-info request; anything it throws reaches run() as a failure.
		RequestRateLimitingHandler.getInstance().handleCriticalLimit();
		sendUserInfoRequest();
	}
	
	private void sendUserInfoRequest() throws BaseException, NetworkException, IOException, InvalidKeyException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, SignatureException,
			InvalidKeySpecException, AlveriaSecurityException {
		// The state stays CHECKING unless the reply below succeeds.
		setOnboardingState(State.CHECKING);
		logger.info("[flow=USER_INFO] Send request");

		try{
			UserInfoRequest userInfoRequest = new UserInfoRequest();
			userInfoRequest.setDeviceId(PcTokenSingleton.INSTANCE.getPreferenceManager().getDeviceID());
			lastCommunicationManager = createCommunicationManager();
			lastCommunicationManager.setPingCheck(false);
			
			// Uses the device id stored during onboarding, read through the singleton's preference
			// manager.
			Pair<Integer, UserInfoResponse> responsePair = lastCommunicationManager.sendSyncRequest(true, true, userInfoRequest, new TypeToken<CommonResponse<UserInfoResponse>>(){});
			if (State.CANCELED == getOnboardingState()) {
				throw new BaseException("CANCELED");
			}
			 
			// A non-200 status or non-zero response status throws nothing; the state stays
			// CHECKING, and run() posts a failed event without an error code.
			if (responsePair.first == 200) {
				UserInfoResponse userInfoResponse = responsePair.second;
				if (userInfoResponse.getResponseStatus() == 0) {
					 logger.info(String.format("[flow=GET_USER_INFO], [result=success]"));
					 // The PIN settings are applied before the state moves to
					 // FINISHED_AND_CHECKED, so success is reported only after they are saved.
					 checkIfPinCodeSettingsShouldBeChanged(userInfoResponse.getServices());
					 onAfterFinalizeOnboarding();
				}
			}
		} catch (Throwable e) {
			logger.error(String.format("[process=ONBOARDING] [flow=CHECK_AFTER_ONBOARDING] [result=failed] [eMsg=%s] FAILED", e.getMessage()), e);
			throw e;
		}
		
		
	}
	
	private void checkIfPinCodeSettingsShouldBeChanged(List<UserInfoResponse.UserService> userServices) {
		
		// The required PIN length is derived from the services in the user-info reply; PinUtils
		// decides whether it differs from the current setting.
		int pinCodeLength = PinUtils.getPinCodeLengthFromUserServices(userServices);
		if (PinUtils.pinSettingShouldBeChanged(pinCodeLength)) {
			logger.info("pincode length should be adjusted to server requirement");
			// Any change clears the in-memory keys and flags the PIN for reset, whatever the new
			// length.
			InMemoryKeySingleton.INSTANCE.resetKeys();
			//not matter what is the new value, PIN should be reset
			PcTokenSingleton.INSTANCE.getPreferenceManager().setPincodeReset();
			// A length of 0 means no PIN is needed, so only the length is saved. Any other length
			// marks the PIN required, saves the length, clears the lockout with 0 and resets the
			// failed-attempt count to 0.
			if (pinCodeLength == 0) {
				//pin code is no longer needed
				PcTokenSingleton.INSTANCE.getPreferenceManager().setPincodeLength(0);
			} else {
				//save new pin code length value
				PcTokenSingleton.INSTANCE.getPreferenceManager().setPincodeRequired();
				PcTokenSingleton.INSTANCE.getPreferenceManager().setPincodeLength(pinCodeLength);
				//clear lockout
				PcTokenSingleton.INSTANCE.getPreferenceManager().lockPincode(0L);
				PcTokenSingleton.INSTANCE.getPreferenceManager().setPinFailedAttempts(0);
			}
		}

	}

	/**
	 * Returns the onboarding state
	 * 
	 * @return the onboarding state
	 */
	private synchronized State getOnboardingState() {
		// Synchronized with the setter because cancel() writes the state from another thread while
		// this thread reads it after each reply.
		return onboardingState;
    }
    
	/**
	 * Sets the onboarding state
	 * 
	 * @param onboardingState
	 *            the onboarding state
	 */
	private synchronized void setOnboardingState(State onboardingState) {
		// A cancel stands: no later step may overwrite it.
		if (this.onboardingState != State.CANCELED) {
			// Once CANCELED, later writes are dropped. For example, if cancel() runs during
			// verify, the later FINALIZING write leaves CANCELED in place, and run()'s catch posts
			// the canceled event.
			this.onboardingState = onboardingState;
		}
	}
	
	/**
	 * Meant to be called from another thread. The state is set before the current manager is
	 * canceled, and any manager created afterwards is canceled by createCommunicationManager.
	 */
	public void cancel() {
		setOnboardingState(State.CANCELED);
		if (lastCommunicationManager != null) {
			lastCommunicationManager.setCanceled(true);
		}
	}
	
	

    
    private void sendLogs() {
		// The data center for the upload falls back from the stored value, to the one derived from
		// the activation code, to US. On a new device the stored value is usually already cleared
		// by run()'s catch.
		DataCenter dataCenter = PcTokenSingleton.INSTANCE.getPreferenceManager().getDataCenter();
		if (dataCenter == null) {
			dataCenter = DataExtractorFromQrCode.getDataCenterFromActivationCode(activationCode);
			if (dataCenter == null ) {
				dataCenter = DataCenter.US;
			}
		}
		LogReporter logReporter = new LogReporter();
		// The callback only logs the send status; the onboarding result was already reported by
		// its event.
		logReporter.sendLogToServer(dataCenter, activationCode, true, new LogReporter.Executor() {

			@Override
			public void execute(LogReporter.SendStatus status, String reason) {
				// only the send status is logged; the onboarding result is reported by its own event
				logger.info(String.format("[flow=SEND_LOGS] [reason = Error] Logs sent with status %s.", status.name()));
			}
		});
	}

	private CommunicationManager createCommunicationManager() throws NetworkException {
		// Each request gets a new manager with its own ApacheCommunicationClient.
		CommunicationManager manager = new CommunicationManager(deviceHelper, preferenceManager, PcTokenSingleton.INSTANCE.getConfiguration(),new ApacheCommunicationClient());
		// Covers a cancel() that runs before the new manager is stored in
		// lastCommunicationManager: the manager starts out canceled.
		if (State.CANCELED == getOnboardingState()) {
			manager.setCanceled(true);
		}
		return manager;
	}
}
