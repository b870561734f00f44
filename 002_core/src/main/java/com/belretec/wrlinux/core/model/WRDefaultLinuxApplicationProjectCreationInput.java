package com.belretec.wrlinux.core.model;

import com.belretec.pb.core.api.project.WRAbstractProjectCreationInput;

/**
 * The class maintains user input to ultimately configure a new wrlinux project.
 */
public class WRDefaultLinuxApplicationProjectCreationInput
        extends
            WRAbstractProjectCreationInput {
}
