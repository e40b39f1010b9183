/*
 * Chooses the shared system store or the per-user store; only USER stores take a profile sub-node.
 */
package com.teltatec.pingid.pctoken;

public enum PreferenceRole {
	USER,
	SYSTEM
}
