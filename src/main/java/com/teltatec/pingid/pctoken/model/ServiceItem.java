/*
 * Mutable pair of a service's name and logo. Both stay null until their setters are called.
 */
package com.teltatec.pingid.pctoken.model;

public class ServiceItem {

	private String spName;
	private String spLogo;

	public String getSpName() {
		return spName;
	}

	public void setSpName(String spName) {
		this.spName = spName;
	}

	public String getSpLogo() {
		return spLogo;
	}

	public void setSpLogo(String spLogo) {
		this.spLogo = spLogo;
	}

}
