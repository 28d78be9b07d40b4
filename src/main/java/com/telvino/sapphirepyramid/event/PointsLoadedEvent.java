/*
 * Event carrying no data; its type alone signals that points loaded.
 */
package com.telvino.sapphirepyramid.event;

public class PointsLoadedEvent {
    public PointsLoadedEvent(){
        //Default constructor
    }
}
