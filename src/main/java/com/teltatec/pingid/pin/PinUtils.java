/*
 * Derives the PIN length the server requires from a user's services, and decides whether the
 * locally stored PIN setting differs from it, reading local state through the PcTokenSingleton
 * preference manager.
 */
package com.teltatec.pingid.pin;

import com.alveria.communication.beans.UserInfoResponse;
import com.teltatec.pingid.pctoken.PcTokenSingleton;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PinUtils {

	private static final Logger logger = LoggerFactory.getLogger(PinUtils.class);
	
	/**
	 * @param userServices
	 * @return Maximal value of all pin code lengths
	 */
	public static Integer getPinCodeLengthFromUserServices(List<UserInfoResponse.UserService> userServices) {
		// Starting at 0 means an empty list, or one with only null or non-numeric lengths, yields
		// 0; lengths "4", null, "6" give 6.
		Integer maxCodeLength = 0;
		for (UserInfoResponse.UserService userService : userServices) {
			if (userService.getPincodeLength() != null) {
				try {
					Integer pinCodeLength = Integer.valueOf(userService.getPincodeLength());
					
					if (pinCodeLength > maxCodeLength) {
						maxCodeLength = pinCodeLength;
					}
				} catch (NumberFormatException e) {
					logger.error(String.format("Error parsing pincode length from %s ", userService.getOrgAlias()), e);
				}
			}
		}
		
		return maxCodeLength;
	}
	
	public static boolean pinSettingShouldBeChanged(int pincodeLengthFromServer) {
		// && binds tighter than ||, so this is true when no PIN is set and the server asks for
		// one, or when the server length differs from the stored one (stored 4, server 6).
		boolean shouldChanged = !PcTokenSingleton.INSTANCE.getPreferenceManager().hasPincodeSet() && pincodeLengthFromServer != 0 
				|| pincodeLengthFromServer != PcTokenSingleton.INSTANCE.getPreferenceManager().getPincodeLength();
		return shouldChanged;		
	}

}
