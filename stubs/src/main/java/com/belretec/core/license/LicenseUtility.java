/*
 * Stand-in for the host IDE's licence client. There is no licence server outside the host IDE:
 * every request is refused.
 */
package com.belretec.core.license;

import com.belretec.core.installregistry.IWRInstallRegistry;
import com.belretec.core.license.interfaces.ILicenseLease;

public class LicenseUtility {

	/** The feature that using the platform needs. */
	public static String getBasicFeature(IWRInstallRegistry.IWRPlatform platform) {
		return platform == null ? "platform" : platform.getType(); //$NON-NLS-1$
	}

	/** Asks for a lease of the feature for the action; refused. */
	public static ILicenseLease pingLicense(String feature, String action, Object context) {
		final String message = "No licence is available for " + feature + " (" + action + ")."; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return new ILicenseLease() {
			public boolean isOk() {
				return false;
			}

			public String getMessage() {
				return message;
			}
		};
	}

	/** Asks for a lease of the option flags of a creation or command; refused. */
	public static ILicenseLease checkOptions(int options, String action) {
		return pingLicense(action, "licence options " + options, null); //$NON-NLS-1$
	}
}
