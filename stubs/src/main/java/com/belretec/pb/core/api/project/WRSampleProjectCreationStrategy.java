/*
 * Stand-in for the host IDE's sample project creation strategy: creates a project like the base
 * strategy (the host's samples are not available).
 */
package com.belretec.pb.core.api.project;

public class WRSampleProjectCreationStrategy extends WRProjectCreationStrategy {
}
