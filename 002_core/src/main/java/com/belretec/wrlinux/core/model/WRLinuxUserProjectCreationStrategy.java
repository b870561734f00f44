/*
 * Project creation strategy for user projects that ORs value 2 into the inherited license options.
 */
package com.belretec.wrlinux.core.model;

import com.belretec.pb.core.api.project.WRProjectCreationStrategy;

public class WRLinuxUserProjectCreationStrategy extends	WRProjectCreationStrategy {

	@Override
	protected int getLicenseOptions() {
		return super.getLicenseOptions() | 2;
	}

}
