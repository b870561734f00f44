/*
 * Stand-in for the host IDE's makefile generator.
 */
package com.belretec.pb.core.api.build;

public interface IWRMakeGenerator {
	/** The make definition of the variable name as value. */
	String generateFinalMacro(String name, String value);
}
