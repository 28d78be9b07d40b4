package com.telvino.sapphirepyramid.model;

import android.graphics.Typeface;

/**
 * A loaded font: its display name, its path under assets and the Typeface.
 */
public class TextFont {

    private String name;
    private String assetPath;
    private Typeface typeface;

    public void setName(String name) {
        this.name = name;
    }

    public void setAssetPath(String assetPath) {
        this.assetPath = assetPath;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }
}
