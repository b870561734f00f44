/*
 * Stand-in for the host IDE's build console: where a build's output goes.
 */
package com.belretec.pb.core.api.build;

public interface IWRConsole {
	void print(String text);
}
