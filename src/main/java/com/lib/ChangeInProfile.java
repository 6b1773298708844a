/*
 * Holds the profile as it was read from the unit after connecting, for the profile diff and the
 * log report.
 */
package com.lib;

import com.dorririx.DstabiProfile;

public class ChangeInProfile {
    private static final ChangeInProfile instance = new ChangeInProfile();

    private DstabiProfile originalProfile;

    public static ChangeInProfile getInstance() {
        return instance;
    }

    public DstabiProfile getOriginalProfile() {
        return originalProfile;
    }

    public void setOriginalProfile(DstabiProfile originalProfile) {
        this.originalProfile = originalProfile;
    }
}
