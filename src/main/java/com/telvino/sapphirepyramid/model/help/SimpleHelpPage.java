/*
 * Holds one help page: a top image resource, a text and a bottom image resource, all changeable
 * through setters.
 */
package com.telvino.sapphirepyramid.model.help;

public class SimpleHelpPage {

    /**
     * Boxed Integer, so either image field can hold null; nothing in this class checks for it.
     */
    private Integer topImageResource;
    private String text;
    private Integer bottomImageResource;

    public SimpleHelpPage(Integer topImageResource, String text, Integer bottomImageResource) {
        this.topImageResource = topImageResource;
        this.text = text;
        this.bottomImageResource = bottomImageResource;
    }

    public Integer getTopImageResource() {
        return topImageResource;
    }

    public void setTopImageResource(Integer topImageResource) {
        this.topImageResource = topImageResource;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Integer getBottomImageResource() {
        return bottomImageResource;
    }

    public void setBottomImageResource(Integer bottomImageResource) {
        this.bottomImageResource = bottomImageResource;
    }
}
