/*
 * Project creation strategy for sample projects that adds bit value 2 to the inherited license
 * options.
 */
package com.belretec.wrlinux.core.model;

import com.belretec.pb.core.api.project.WRSampleProjectCreationStrategy;

public class WRLinuxSampleProjectCreationStrategy extends WRSampleProjectCreationStrategy {

	@Override
	protected int getLicenseOptions() {
		return super.getLicenseOptions() | 2;
	}

}
