package com.mitanex.bluetoothchat.utils;

/**
 * Picks avatar colours from a fixed palette; the same key always gets the same colour.
 */
public class ColorGenerator {

    /**
     * Darker material shades, so white letters stay readable on each of them.
     */
    public static final ColorGenerator MATERIAL = new ColorGenerator(new int[]{
            0xFFD32F2F, 0xFFC2185B, 0xFF7B1FA2, 0xFF512DA8, 0xFF303F9F, 0xFF1976D2,
            0xFF0277BD, 0xFF00796B, 0xFF2E7D32, 0xFFE64A19, 0xFF5D4037, 0xFF455A64});

    private final int[] mColors;

    private ColorGenerator(int[] colors) {
        mColors = colors;
    }

    public int getColor(Object key) {
        return mColors[Math.abs(key.hashCode() % mColors.length)];
    }
}
