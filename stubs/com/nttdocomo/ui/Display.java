// Stand-in for the DoJa phone runtime: the phone's display, its key codes and its event thread.
package com.nttdocomo.ui;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public final class Display {
    public static final int KEY_0 = 0;
    public static final int KEY_1 = 1;
    public static final int KEY_2 = 2;
    public static final int KEY_3 = 3;
    public static final int KEY_4 = 4;
    public static final int KEY_5 = 5;
    public static final int KEY_6 = 6;
    public static final int KEY_7 = 7;
    public static final int KEY_8 = 8;
    public static final int KEY_9 = 9;
    public static final int KEY_ASTERISK = 10;
    public static final int KEY_POUND = 11;
    public static final int KEY_LEFT = 16;
    public static final int KEY_UP = 17;
    public static final int KEY_RIGHT = 18;
    public static final int KEY_DOWN = 19;
    public static final int KEY_SELECT = 20;
    public static final int KEY_SOFT1 = 21;
    public static final int KEY_SOFT2 = 22;
    public static final int KEY_PRESSED_EVENT = 0;
    public static final int KEY_RELEASED_EVENT = 1;

    private static volatile Canvas current;
    private static volatile int keypad;
    private static final LinkedBlockingQueue<Runnable> events = new LinkedBlockingQueue<Runnable>();
    private static final AtomicInteger pending = new AtomicInteger();

    static {
        Thread t = new Thread("doja-events") {
            public void run() {
                for (;;) {
                    Runnable r;
                    try {
                        r = events.take();
                    } catch (InterruptedException e) {
                        return;
                    }
                    try {
                        r.run();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    } finally {
                        pending.decrementAndGet();
                    }
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    private Display() {}

    /** Shows the canvas and has it painted. */
    public static void setCurrent(final Canvas canvas) {
        // This setCurrent takes only a Canvas, where DoJa's takes any Frame, a Panel as well.
        current = canvas;
        PhoneWindow.show(canvas);
        invoke(new Runnable() {
            public void run() {
                canvas.repaint();
            }
        });
    }

    public static Canvas getCurrent() {
        return current;
    }

    /** Presses a phone key: the keypad state shows it at once, processEvent gets it on the event thread. */
    public static void keyPressed(final int key) {
        keypad |= 1 << key;
        post(KEY_PRESSED_EVENT, key);
    }

    /** Lets a phone key go. */
    public static void keyReleased(final int key) {
        keypad &= ~(1 << key);
        post(KEY_RELEASED_EVENT, key);
    }

    /** True until every posted event has been handled. */
    public static boolean isBusy() {
        return pending.get() > 0;
    }

    static int keypadState() {
        return keypad;
    }

    private static void post(final int type, final int key) {
        invoke(new Runnable() {
            public void run() {
                Canvas c = current;
                if (c != null) c.processEvent(type, key);
            }
        });
    }

    static void invoke(Runnable r) {
        pending.incrementAndGet();
        events.add(r);
    }
}
