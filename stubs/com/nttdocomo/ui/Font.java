// Stand-in for the DoJa phone runtime: the phone's 12-pixel font.
package com.nttdocomo.ui;

public final class Font {
    private static final Font DEFAULT = new Font(new java.awt.Font(java.awt.Font.DIALOG, java.awt.Font.PLAIN, 11));

    final java.awt.Font awt;

    private Font(java.awt.Font awt) {
        this.awt = awt;
    }

    public static Font getDefaultFont() {
        return DEFAULT;
    }

    public int getHeight() {
        // Fixed here; DoJa's font measures its own height.
        return 12;
    }

    public int getAscent() {
        return 10;
    }
}
