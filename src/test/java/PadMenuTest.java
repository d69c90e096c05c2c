import static org.junit.Assert.assertEquals;

import com.nttdocomo.ui.Display;

import org.junit.Test;

public class PadMenuTest {
    private NESCanvas canvas;

    /** The A bits that the game read from a pad over six frames: 1 for 0 seen, 2 for 1 seen. */
    private int seen(int pad) throws Exception {
        int seen = 0;
        for (int i = 0; i < 6; i++) {
            Phone.frames(canvas, 1);
            // Each read here is 0 or 1, so bit 0 records a released A and bit 1 a pressed one; 3
            // means both happened, as rapid fire gives.
            seen |= 1 << Phone.core(canvas).RAM[pad];
        }
        return seen;
    }

    /** Opens the pad menu with the right soft key, picks a row and goes back to the game. */
    private void set(int row) throws Exception {
        Phone.press(Display.KEY_SOFT2, row, Display.KEY_SOFT2);
    }

    @Test
    public void rapidFireHoldAndSecondPadChangeWhatTheGameReads() throws Exception {
        canvas = Phone.play();
        set(Display.KEY_2); // A hold: pressed while the key is up
        assertEquals(2, seen(0x310));
        Display.keyPressed(Display.KEY_3);
        assertEquals(1, seen(0x310));
        Display.keyReleased(Display.KEY_3);
        set(Display.KEY_3); // rapid fire + hold
        assertEquals(3, seen(0x310));
        set(Display.KEY_3); // both off
        set(Display.KEY_7); // 1P/2P: pad 2 reads the same buttons
        Display.keyPressed(Display.KEY_3);
        // Both pads must see only a pressed A, so the AND of their two results is 2.
        assertEquals(2, seen(0x318) & seen(0x310));
        Display.keyReleased(Display.KEY_3);
        set(Display.KEY_7); // 2P only: pad 1 reads nothing
        set(Display.KEY_1); // A rapid fire 1
        Display.keyPressed(Display.KEY_3);
        // Rapid fire makes pad 2 alternate while pad 1 stays released.
        assertEquals(3, seen(0x318));
        assertEquals(1, seen(0x310));
        Display.keyReleased(Display.KEY_3);
    }
}
