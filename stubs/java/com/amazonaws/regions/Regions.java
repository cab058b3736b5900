// Stand-in for the AWS SDK's Regions.
package com.amazonaws.regions;

public enum Regions {
    US_EAST_1, US_EAST_2, US_WEST_1, US_WEST_2, CA_CENTRAL_1, EU_WEST_1, EU_CENTRAL_1
}
