/*
 * Names six game mode and difficulty pairs and a sapphire unit.
 */
package com.telvino.sapphirepyramid.model;

public enum Unit {
    EASY_CLASSIC_GAME,
    MEDIUM_CLASSIC_GAME,
    HARD_CLASSIC_GAME,
    EASY_DISORDERED_GAME,
    MEDIUM_DISORDERED_GAME,
    HARD_DISORDERED_GAME,
    SAPPHIRE
}
