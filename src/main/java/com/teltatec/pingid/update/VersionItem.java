package com.teltatec.pingid.update;

/**
 * One platform's entry of the signed update manifest, filled by Gson from the keys version, url
 * and releaseNotes.
 */
public class VersionItem {
	private String version;
	private String url;
	private String releaseNotes;

	/**
	 * Dotted numbers with an optional "-qualifier", compared by VersionComparator.
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * Where the installer is downloaded from; its last path segment names the file.
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * HTML shown in the update window.
	 */
	public String getReleaseNotes() {
		return releaseNotes;
	}
}
