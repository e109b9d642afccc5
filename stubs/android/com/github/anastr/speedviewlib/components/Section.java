/*
 * Stand-in for the SpeedView library (com.github.anastr.speedviewlib), which no registry serves
 * here. Written from the app's callers: the (start, end, color, width) constructor used by
 * BleProximityActivity.
 */
package com.github.anastr.speedviewlib.components;

/**
 * A coloured band of the gauge. startOffset and endOffset are fractions (0..1) of the gauge's
 * range; width is the band's stroke width in pixels.
 */
public class Section {

    private final float startOffset;
    private final float endOffset;
    private final int color;
    private final float width;

    public Section(float startOffset, float endOffset, int color, float width) {
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.color = color;
        this.width = width;
    }

    public float getStartOffset() {
        return startOffset;
    }

    public float getEndOffset() {
        return endOffset;
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }
}
