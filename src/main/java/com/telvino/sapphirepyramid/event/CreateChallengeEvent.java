/*
 * Event carrying no data; only its type is meaningful to receivers.
 */
package com.telvino.sapphirepyramid.event;

public class CreateChallengeEvent {
    public CreateChallengeEvent(){
        //Default constructor
    }
}
