/*
 * Checked exception holding only a message, thrown by package-manager queries and commit.
 */
package com.belretec.wrlinux.core.rpm;

public class PackageException extends Exception {
    
	private static final long serialVersionUID = -3998513264034413664L;

	public PackageException(String message) {
        super(message);
    }

}
