package com.belretec.wrlinux.core.model;

import com.belretec.pb.core.api.project.WRAbstractProjectCreationInput;

/**
 * The class could be used to initialize the location and name of a platform
 * project.
 */
public class WRDefaultPlatformProjectCreationInput
        extends
            WRAbstractProjectCreationInput {

}
