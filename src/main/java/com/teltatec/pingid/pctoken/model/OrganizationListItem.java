/*
 * Holds one organization's alias, name, logo and icon, plus a list of its services that starts
 * empty and is filled through the getter. The list can also be rendered as one comma-separated
 * line of service names.
 */
package com.teltatec.pingid.pctoken.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class OrganizationListItem {

	private String orgAlias;
	private String orgName;
	private String orgLogo;
	private String orgIcon;
	private List<ServiceItem> services;

	public OrganizationListItem(String orgAlias, String orgNmae, String orgLogo, String orgIcon) {
		this.orgAlias = orgAlias;
		this.orgName = orgNmae;
		this.orgLogo = orgLogo;
		this.orgIcon = orgIcon;
		this.services = new ArrayList<>();
	}

	public String getOrgAlias() {
		return orgAlias;
	}

	public String getOrgName() {
		return orgName;
	}

	public String getOrgLogo() {
		return orgLogo;
	}

	public String getOrgIcon() {
		return orgIcon;
	}

	/**
	 * Returns the list object itself, not a copy, so callers add services to this item through it.
	 */
	public List<ServiceItem> getServices() {
		return services;
	}

	/**
	 * Joins each service's name with ", ", for example services "A" and "B" give "A, B". The
	 * separator goes only between names, and an empty list gives "".
	 */
	public String getServicesAsString() {
		if (this.services.isEmpty())
			return "";
		StringBuilder sb = new StringBuilder();

		Iterator<ServiceItem> iterator = services.iterator();
		while (iterator.hasNext()) {
			sb.append(iterator.next().getSpName());
			if (iterator.hasNext()) {
				sb.append(", ");
			}
		}

		return sb.toString();
	}
}
