/*
 * Response bean for user info holding first name, image, advertisement text, an enc_sid string and
 * a list of services. Each service is an inner class with logo, organisation, unpair and
 * pin-length fields. isUnpairDisabled scans that list for a service that turns unpairing off.
 * UserService defines value equality and a matching hash over its name, logo, logo timestamp and
 * organisation fields, so services can be compared or kept in sets and maps.
 */
package com.alveria.communication.beans;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class UserInfoResponse extends BaseResponse implements Serializable {

    /**
     * An explicit serialVersionUID means Java serialization does not rely on a computed one.
     */
    private static final long serialVersionUID = -8549773921099625945L;

	@SerializedName(value = "first_name")
	private String firstName = null;

	@SerializedName(value= "user_image")
	private String userImage = null;

	@SerializedName(value= "adv")
	private String advertisement = null;

	@SerializedName(value= "services_list")
	private List<UserService> services = null;

	@SerializedName(value= "enc_sid")
	private String encSid = null;

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getUserImage() {
		return userImage;
	}

	public void setUserImage(String userImage) {
		this.userImage = userImage;
	}

	public String getAdvertisement() {
		return advertisement;
	}
	
	public void setAdvertisement(String advertisement) {
		this.advertisement = advertisement;
	}
	
	/**
	 * Returns true as soon as any service has disableUnpair equal to the exact string "true";
	 * "TRUE", null, an empty list or a null list give false. Example: services with disable_unpair
	 * null and then "true" give true at the second.
	 */
	public boolean isUnpairDisabled() {
		boolean disabled = false;
		
		if(services != null && services.size() > 0) {
			for(UserService service : services) {
				if("true".equals(service.getDisableUnpair())) {
					disabled = true;
					break;
				}
			}
		}
		
		return disabled;	
	}

	public List<UserService> getServices() {
		return services;
	}

	/**
	 * Stores the caller's list as given, unlike GetSessionInfoResponse, which copies its list.
	 */
	public void setServices(List<UserService> services) {		
		this.services = services;
	}

	public String getEncSid() {
		return encSid;
	}

	public void setEncSid(String encSid) {
		this.encSid = encSid;
	}


	public class UserService implements Serializable {
		
		private static final long serialVersionUID = -39325147740458774L;

		@SerializedName(value= "sp_name")
		private String spName = null;

		@SerializedName(value= "sp_logo")
		private String spLogo = null;

		/**
		 * This is a primitive field, so an absent key leaves 0, and equals compares it by value.
		 */
		@SerializedName(value= "sp_logo_last_modified")
		private long spLogoLastModified = 0;

		@SerializedName(value= "org_name")
		private String orgName = null;

		@SerializedName(value= "org_alias")
		private String orgAlias = null;

		@SerializedName(value= "org_logo")
		private String orgLogo = null;

		@SerializedName(value= "org_icon")
		private String orgIcon = null;
		
		/**
		 * Held as a string; isUnpairDisabled only treats "true" as set.
		 */
		@SerializedName(value= "disable_unpair")
		private String disableUnpair = null;
		
		/**
		 * Only a getter exists, so the value arrives through deserialization.
		 */
		@SerializedName(value= "pin_code_length")
		private String pincodeLength = null;

		public String getSpName() {
			return spName;
		}

		public void setSpName(String spName) {
			this.spName = spName;
		}

		public String getOrgName() {
			return orgName;
		}

		public void setOrgName(String orgName) {
			this.orgName = orgName;
		}

		public String getOrgAlias() {
			return orgAlias;
		}

		public void setOrgAlias(String orgAlias) {
			this.orgAlias = orgAlias;
		}

		public String getOrgIcon() {
			return orgIcon;
		}

		public void setOrgIcon(String orgIcon) {
			this.orgIcon = orgIcon;
		}

		public String getSpLogo() {
			return spLogo;
		}

		public void setSpLogo(String spLogo) {
			this.spLogo = spLogo;
		}
		
		public String getOrgLogo() {
			return orgLogo;
		}

		public void setOrgLogo(String orgLogo) {
			this.orgLogo = orgLogo;
		}

		public long getSpLogoLastModified() {
			return spLogoLastModified;
		}

		public void setSpLogoLastModified(long spLogoLastModified) {
			this.spLogoLastModified = spLogoLastModified;
		}

		public String getDisableUnpair() {
			return disableUnpair;
		}

		public void setDisableUnpair(String disableUnpair) {
			this.disableUnpair = disableUnpair;
		}
		
		public String getPincodeLength() {
			return pincodeLength;
		}


		@Override
		public boolean equals(Object obj) {
			
			if (this == obj) {
				return true;
			}

			if (obj == null) {
				return false;
			}

			// instanceof also admits subclasses of UserService.
			if (!(obj instanceof UserService)) {
				return false;
			}

			UserService userService = (UserService) obj;
			
			if(spName == null) {
				if(userService.spName != null) {
					return false;
				}
			}
			else {
				if(!spName.equals(userService.spName)) {
					return false;
				}
			}
			
			if(spLogo == null) {
				if(userService.spLogo != null) {
					return false;
				}
			}
			else {
				if(!spLogo.equals(userService.spLogo)) {
					return false;
				}
			}
			
			if(spLogoLastModified != userService.spLogoLastModified) {
				return false;
			}
			
			if(orgName == null) {
				if(userService.orgName != null) {
					return false;
				}
			}
			else {
				if(!orgName.equals(userService.orgName)) {
					return false;
				}
			}
			
			if(orgAlias == null) {
				if(userService.orgAlias != null) {
					return false;
				}
			}
			else {
				if(!orgAlias.equals(userService.orgAlias)) {
					return false;
				}
			}
			
			if(orgLogo == null) {
				if(userService.orgLogo != null) {
					return false;
				}
			}
			else {
				if(!orgLogo.equals(userService.orgLogo)) {
					return false;
				}
			}
			
			if(orgIcon == null) {
				if(userService.orgIcon != null) {
					return false;
				}
			}
			else {
				if(!orgIcon.equals(userService.orgIcon)) {
					return false;
				}
			}

			return true;
		}
		
		@Override
		public int hashCode() {
			int hash = 17;
			
			hash = 11 * hash + (spName == null ? 0 : spName.hashCode());
			hash = 11 * hash + (spLogo == null ? 0 : spLogo.hashCode());
			hash = 11 * hash + (Long.valueOf(spLogoLastModified).hashCode());
			hash = 11 * hash + (orgName == null ? 0 : orgName.hashCode());
			hash = 11 * hash + (orgAlias == null ? 0 : orgAlias.hashCode());
			hash = 11 * hash + (orgLogo == null ? 0 : orgLogo.hashCode());
			hash = 11 * hash + (orgIcon == null ? 0 : orgIcon.hashCode());
			
			return hash;
		}
	}
}
