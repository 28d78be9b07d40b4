/*
 * Carries one or more Unlockable items that became unlocked. Both constructors copy into the
 * event's own list, but setUnlockables swaps in the caller's list and getUnlockables hands that
 * list out directly, so changes through either reach the event.
 */
package com.telvino.sapphirepyramid.event;

import com.telvino.sapphirepyramid.model.Unlockable;

import java.util.ArrayList;
import java.util.List;

public class UnlockableUnlockedEvent {


    private List<Unlockable> unlockables = new ArrayList<>();

    public UnlockableUnlockedEvent(Unlockable unlockable){
        unlockables.add(unlockable);
    }

    public UnlockableUnlockedEvent(List<Unlockable> unlockables){
        this.unlockables.addAll(unlockables);
    }

    //Getters

    public List<Unlockable> getUnlockables() {
        return unlockables;
    }

    //Setters

    public void setUnlockables(List<Unlockable> unlockables) {
        this.unlockables = unlockables;
    }

}
