package com.belretec.wrlinux.core.model;

import com.belretec.pb.core.api.project.WRProjectCreationStrategy;

/**
 * This class provides a strategy for creating/configuring wrlinux projects.
 */
public class WRLinuxApplicationProjectCreationStrategy
        extends
            WRProjectCreationStrategy {

    /**
     * ORs the flag into the parent's options, so any flags the parent already sets stay set.
     */
    @Override
    protected int getLicenseOptions() {
        // add the wrlinux licensing flag
        return super.getLicenseOptions()
                | 2;
    }
}
