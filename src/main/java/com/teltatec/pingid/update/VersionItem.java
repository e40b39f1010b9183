package com.teltatec.pingid.update;

/**
 * One platform's entry of the signed update manifest, filled by Gson from the keys version, url,
 * releaseNotes, length and hash.
 */
public class VersionItem {
	private String version;
	private String url;
	private String releaseNotes;
	private long length;
	private String hash;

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

	/**
	 * The installer's size in bytes; 0 when the manifest gives none, and then it is not checked.
	 */
	public long getLength() {
		return length;
	}

	/**
	 * The installer's SHA-256 in hex; null when the manifest gives none, and then it is not checked.
	 */
	public String getHash() {
		return hash;
	}
}
