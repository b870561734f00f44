package com.belretec.wrlinux.core.model;

import com.belretec.pb.core.api.project.WRAbstractProjectNature;

/**
 * Implements Eclipse nature specific for WRLinux.
 */
public class WRLinuxPlatformProjectNature extends WRAbstractProjectNature {

    // --------------------------------------------------
    // Properties
    // --------------------------------------------------

    /**
     * The ID associated with the WRLinux project builder.
     */
    private static final String WR_BUILDER_ID = "com.belretec.wrlinux.core.wrbuilder"; //$NON-NLS-1$

    /** the unique nature identifier */
    private static final String WR_NATURE_ID = "com.belretec.wrlinux.core.wrlinux_platform_project_nature"; //$NON-NLS-1$

   /**
    * These fixed ID strings link this nature to its builder. A change must match every place the
    * IDs are registered or recorded in project descriptions.
    */
   @Override
   public String getNatureId() {
      return WR_NATURE_ID;
   }

   @Override
   public String getBuilderId() {
      return WR_BUILDER_ID;
   }


}
