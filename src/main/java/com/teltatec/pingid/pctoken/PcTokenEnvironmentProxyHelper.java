/*
 * Desktop version of the environment hooks with no behaviour of its own: the mask methods return
 * their input unchanged, isSslEnabled echoes the caller's default, and the init, preference and
 * logging hooks do nothing.
 */
package com.teltatec.pingid.pctoken;

import com.teltatec.pingid.EnvironmentProxyHelper;
import com.teltatec.pingid.PreferenceManager;

import java.net.UnknownHostException;

import org.slf4j.Logger;

public class PcTokenEnvironmentProxyHelper implements EnvironmentProxyHelper {

	@Override
	public String maskHierPartOfUrl(String discoveryUrl) {
		
		return discoveryUrl;
	}

	@Override
	public boolean isSslEnabled(boolean defaultValue) {
		
		return defaultValue;
	}

	@Override
	public void sendRequestIfNeed(UnknownHostException t) {

	}

	@Override
	public String maskSignature(String val) {
		
		return val;
	}

	@Override
	public String maskOtp(String adminOtp) {
		
		return adminOtp;
	}

	@Override
	public String maskPrivateKey(String privateKey) {
		
		return privateKey;
	}

	@Override
	public void init() {

	}

	@Override
	public void savedPrivatePreferences() {

	}

	@Override
	public void restorePrivatePreferences(PreferenceManager prefmgr) {

	}

	@Override
	public void addLogCatIfNeed(Logger aftLogger, String afterLogCat) {
		

	}

}
