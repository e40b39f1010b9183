package com.teltatec.pingid.pctoken.model;

/**
 * Display model for one profile in the profiles list.
 */
public class ProfileListItem {

	private final String profileName;

	public ProfileListItem(String profileName) {
		this.profileName = profileName;
	}

	public String getProfileName() {
		return profileName;
	}
}
