// Stand-in for the DoJa phone runtime: the 240x240 screen, its soft keys, keypad and text entry.
package com.nttdocomo.ui;

import java.awt.image.BufferedImage;

public abstract class Canvas {
    public static final int SOFT_KEY_1 = 0;
    public static final int SOFT_KEY_2 = 1;
    public static final int IME_COMMITTED = 0;
    public static final int IME_CANCELED = 1;

    final BufferedImage screen = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
    final String[] softLabels = new String[2];
    /** The text that the last text entry was opened with. */
    public static volatile String lastEntryText;

    public int getWidth() {
        return 240;
    }

    public int getHeight() {
        return 240;
    }

    public void setSoftLabel(int key, String label) {
        softLabels[key] = label;
    }

    public String getSoftLabel(int key) {
        return softLabels[key];
    }

    public void setBackground(int color) {
        Graphics g = getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 240, 240);
    }

    public Graphics getGraphics() {
        return new Graphics(screen);
    }

    /** Runs paint at once, on the caller's thread. */
    public void repaint() {
        // DoJa's repaint instead only asks for a later paint on the event thread.
        paint(getGraphics());
    }

    public int getKeypadState() {
        return Display.keypadState();
    }

    /** The colour of a screen pixel, 0xRRGGBB. */
    public int getScreenRGB(int x, int y) {
        synchronized (screen) {
            return screen.getRGB(x, y) & 0xffffff;
        }
    }

    /** Opens a text entry holding text; the result comes to processIMEEvent on the event thread. */
    public void imeOn(final String text, int displayMode, int inputMode) {
        Display.invoke(new Runnable() {
            public void run() {
                String s = PhoneWindow.textEntry(text);
                if (s == null) processIMEEvent(IME_CANCELED, "");
                else processIMEEvent(IME_COMMITTED, s);
            }
        });
    }

    public abstract void paint(Graphics g);

    public void processEvent(int type, int param) {}

    public void processIMEEvent(int type, String text) {}
}
