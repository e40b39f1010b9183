/*
 * Holds the update document's per-platform VersionItems, which Gson fills from the verified
 * payload by field name: windowsItem for 32-bit Windows, windows64Item for 64-bit Windows and
 * macItem for Mac; a missing key leaves its item null.
 */
package com.teltatec.pingid.update;

public class UpdateBean {
	private VersionItem windowsItem;
	private VersionItem windows64Item;
	private VersionItem macItem;
	
	public VersionItem getWindowsItem() {
		return windowsItem;
	}
	public void setWindowsItem(VersionItem windowsItem) {
		this.windowsItem = windowsItem;
	}
	public VersionItem getMacItem() {
		return macItem;
	}
	public void setMacItem(VersionItem macItem) {
		this.macItem = macItem;
	}
	public VersionItem getWindows64Item() {
		return windows64Item;
	}
	public void setWindows64Item(VersionItem windows64Item) {
		this.windows64Item = windows64Item;
	}
	
}
