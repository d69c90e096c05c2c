// Stand-in for the DoJa phone runtime: the phone's screen and keys in a window, and the answers
// that stand in for a user when there is no display (java.awt.headless).
package com.nttdocomo.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public final class PhoneWindow {
    /**
     * Headless, dialogs, text entries and image selections take their answers from here in turn:
     * Boolean.TRUE answers yes, a String is the entered text, an Integer picks an image entry. An
     * empty queue answers no or cancel.
     */
    public static final ConcurrentLinkedQueue<Object> answers = new ConcurrentLinkedQueue<Object>();

    private static JFrame frame;

    /** The phone key that each held PC key (by key code) pressed. */
    private static final java.util.Map<Integer, Integer> held = new java.util.HashMap<Integer, Integer>();

    private PhoneWindow() {}

    static boolean headless() {
        return GraphicsEnvironment.isHeadless();
    }

    static void show(final Canvas canvas) {
        if (headless()) return;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (frame == null) frame = createFrame();
                JPanel panel = new JPanel() {
                    protected void paintComponent(java.awt.Graphics g) {
                        super.paintComponent(g);
                        synchronized (canvas.screen) {
                            g.drawImage(canvas.screen, 0, 0, null);
                        }
                        g.setColor(Color.WHITE);
                        g.setFont(Font.getDefaultFont().awt);
                        String l = canvas.softLabels[Canvas.SOFT_KEY_1];
                        String r = canvas.softLabels[Canvas.SOFT_KEY_2];
                        if (l != null) g.drawString("[F1] " + l, 4, 254);
                        if (r != null) g.drawString(r + " [F2]", 236 - g.getFontMetrics().stringWidth(r + " [F2]"), 254);
                    }
                };
                panel.setBackground(Color.DARK_GRAY);
                panel.setPreferredSize(new Dimension(240, 260));
                frame.getContentPane().removeAll();
                frame.getContentPane().add(panel, BorderLayout.CENTER);
                frame.pack();
                frame.setVisible(true);
                new Timer(30, e -> panel.repaint()).start();
            }
        });
    }

    private static JFrame createFrame() {
        JFrame f = new JFrame("i-appli");
        f.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        f.setResizable(false);
        f.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                IApplication app = IApplication.getCurrentApp();
                if (app != null) app.terminate();
                else System.exit(0);
            }
        });
        f.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                int k = phoneKey(e);
                if (k >= 0 && held.putIfAbsent(e.getKeyCode(), k) == null && (Display.keypadState() & (1 << k)) == 0) Display.keyPressed(k);
            }

            public void keyReleased(KeyEvent e) {
                Integer k = held.remove(e.getKeyCode());
                if (k != null) Display.keyReleased(k);
            }
        });
        return f;
    }

    /** Arrows, Enter = SELECT, 0-9, * and #, F1/F2 = soft keys. */
    static int phoneKey(KeyEvent e) {
        switch (e.getKeyCode()) {
            case KeyEvent.VK_LEFT: return Display.KEY_LEFT;
            case KeyEvent.VK_UP: return Display.KEY_UP;
            case KeyEvent.VK_RIGHT: return Display.KEY_RIGHT;
            case KeyEvent.VK_DOWN: return Display.KEY_DOWN;
            case KeyEvent.VK_ENTER: return Display.KEY_SELECT;
            case KeyEvent.VK_F1: return Display.KEY_SOFT1;
            case KeyEvent.VK_F2: return Display.KEY_SOFT2;
            default: break;
        }
        char c = e.getKeyChar();
        if (c >= '0' && c <= '9') return Display.KEY_0 + (c - '0');
        if (c == '*') return Display.KEY_ASTERISK;
        if (c == '#') return Display.KEY_POUND;
        return -1;
    }

    static void close() {
        if (frame != null) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    frame.dispose();
                }
            });
        }
    }

    /** A yes/no question: true for yes. */
    static boolean ask(String title, String text) {
        if (headless()) return Boolean.TRUE.equals(answers.poll());
        return JOptionPane.showConfirmDialog(frame, text, title, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
    }

    static void tell(String title, String text, boolean error) {
        if (headless()) return;
        JOptionPane.showMessageDialog(frame, text, title, error ? JOptionPane.ERROR_MESSAGE : JOptionPane.INFORMATION_MESSAGE);
    }

    /** A multi-line text entry holding text: the entered text, or null on cancel. */
    static String textEntry(String text) {
        Canvas.lastEntryText = text;
        if (headless()) {
            Object a = answers.poll();
            return a instanceof String ? (String) a : null;
        }
        JTextArea area = new JTextArea(text, 12, 30);
        int r = JOptionPane.showConfirmDialog(frame, new JScrollPane(area), "", JOptionPane.OK_CANCEL_OPTION);
        return r == JOptionPane.OK_OPTION ? area.getText() : null;
    }

    /** Picks one of names: its index, or -1 on cancel. */
    public static int choose(String title, String[] names) {
        if (headless()) {
            Object a = answers.poll();
            return a instanceof Integer ? ((Integer) a).intValue() : -1;
        }
        Object r = JOptionPane.showInputDialog(frame, title, title, JOptionPane.PLAIN_MESSAGE, null, names, null);
        for (int i = 0; i < names.length; i++) if (names[i].equals(r)) return i;
        return -1;
    }
}
