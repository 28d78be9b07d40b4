/*
 * Event object recording whether ads are enabled or disabled; the boolean constructor maps true to
 * DISABLED and false to ENABLED.
 */
package com.telvino.sapphirepyramid.event;

public class AdsEvent {

    enum AdsStatus {ENABLED, DISABLED}

    private AdsStatus adsStatus;

    public AdsEvent(AdsStatus adsStatus) {
        this.adsStatus = adsStatus;
    }

    public AdsEvent(boolean adsDisabled) {
        if (adsDisabled) {
            adsStatus = AdsStatus.DISABLED;
        } else {
            adsStatus = AdsStatus.ENABLED;
        }
    }
}
