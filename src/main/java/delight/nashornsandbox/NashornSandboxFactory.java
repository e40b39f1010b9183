package delight.nashornsandbox;

import delight.nashornsandbox.internal.NashornSandboxImpl;

/**
 * Every sandbox comes from NashornSandboxImpl.
 */
public class NashornSandboxFactory {

	/**
	 * Creates a sandbox.
	 *
	 * @return the sandbox
	 */
	public static NashornSandbox create() {
		final NashornSandbox sandbox = new NashornSandboxImpl();
		return sandbox;
	}

	/**
	 * Creates a sandbox.
	 *
	 * @param allowedClasses
	 *            whitelisted classes
	 *
	 * @return the sandbox
	 */
	public static NashornSandbox create(String... allowedClasses) {
		final NashornSandbox sandbox = new NashornSandboxImpl(allowedClasses);
		return sandbox;
	}

}
