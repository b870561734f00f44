/*
 * Stand-in for the host IDE's licence lease: the answer of the licence server.
 */
package com.belretec.core.license.interfaces;

public interface ILicenseLease {
	boolean isOk();

	String getMessage();
}
