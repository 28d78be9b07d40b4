package com.telvino.sapphirepyramid.model;

/**
 * Version codes read from the version server: below minVersion an update is required, below
 * currentVersion one is available. Needs the empty constructor and setters for deserialization.
 */
public class AppVersion {

    private int minVersion;
    private int currentVersion;

    public int getMinVersion() {
        return minVersion;
    }

    public void setMinVersion(int minVersion) {
        this.minVersion = minVersion;
    }

    public int getCurrentVersion() {
        return currentVersion;
    }

    public void setCurrentVersion(int currentVersion) {
        this.currentVersion = currentVersion;
    }

    @Override
    public String toString() {
        return "AppVersion{minVersion=" + minVersion + ", currentVersion=" + currentVersion + "}";
    }
}
