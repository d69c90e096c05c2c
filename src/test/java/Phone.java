import com.nttdocomo.ui.Display;
import com.nttdocomo.ui.IApplication;
import com.nttdocomo.ui.PhoneWindow;

import java.io.File;

/** Starts the application headless on a fresh phone and works its keys, as a user would. */
final class Phone {
    static File dir;

    private Phone() {}

    /** Launches App on a fresh data folder and waits until its first screen is up. */
    static NESCanvas start() throws Exception {
        stop();
        dir = TestRom.freshPhone();
        return restart();
    }

    /** Launches App again on the same data folder. */
    static NESCanvas restart() throws Exception {
        stop();
        // Answers left over from an earlier run would otherwise go to this launch's dialogs.
        PhoneWindow.answers.clear();
        IApplication.launch("App");
        idle();
        return (NESCanvas) Display.getCurrent();
    }

    /** Stops the core of the application on screen, as ending it would. */
    static void stop() throws Exception {
        // With no game canvas on screen there is no core to stop.
        if (!(Display.getCurrent() instanceof NESCanvas)) return;
        TestRom.stop(core((NESCanvas) Display.getCurrent()));
    }

    /** Presses and lets go of each key in turn, each held long enough to be seen once. */
    static void press(int... keys) throws InterruptedException {
        for (int k : keys) {
            idle();
            Display.keyPressed(k);
            Thread.sleep(200);
            Display.keyReleased(k);
            idle();
        }
    }

    /** Waits until every key event, dialog and text entry has been handled. */
    static void idle() throws InterruptedException {
        // After 20 s it returns even if still busy, without failing.
        long end = System.currentTimeMillis() + 20000;
        while (Display.isBusy() && System.currentTimeMillis() < end) Thread.sleep(5);
    }

    /** Queues the answers the next dialogs and text entries get (Boolean.TRUE for yes, text, image number). */
    static void answer(Object... answers) {
        for (Object a : answers) PhoneWindow.answers.add(a);
    }

    static File sd(String name) {
        return new File(dir, "sd/" + name);
    }

    /** The canvas's running core. */
    static NESCore core(NESCanvas canvas) throws Exception {
        return (NESCore) field(canvas, "core");
    }

    /** A private field of the canvas. */
    static Object field(NESCanvas canvas, String name) throws Exception {
        java.lang.reflect.Field f = NESCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(canvas);
    }

    /**
     * A mapper-0 game: counts its boots in SRAM $6000, sets the backdrop colour $21, and each frame
     * counts in RAM $0300 and reads both pads' 8 bits into $0310-$0317 and $0318-$031F.
     */
    static byte[] game() {
        // The boot part is 3 + 3 × 5 = 18 bytes, so the frame loop starts at $F812, where the last
        // JMP goes back to: wait for vblank, INC $0300, strobe $4016, then eight reads each of
        // $4016 and $4017 indexed by X.
        TestRom.Code c = new TestRom.Code().op(0xee, 0x00, 0x60)
                .write(0x2006, 0x3f).write(0x2006, 0x00).write(0x2007, 0x21)
                .op(0xad, 0x02, 0x20, 0x10, 0xfb, 0xee, 0x00, 0x03)
                .write(0x4016, 1).write(0x4016, 0).op(0xa2, 0x00)
                .op(0xad, 0x16, 0x40, 0x9d, 0x10, 0x03, 0xad, 0x17, 0x40, 0x9d, 0x18, 0x03)
                .op(0xe8, 0xe0, 0x08, 0xd0, 0xef, 0x4c, 0x12, 0xf8);
        return TestRom.ines(0, 1, 1, 0, c);
    }

    /** Waits until the game has run n more frames. */
    static void frames(NESCanvas canvas, int n) throws Exception {
        NESCore core = core(canvas);
        long end = System.currentTimeMillis() + 20000;
        for (int i = 0; i < n && System.currentTimeMillis() < end; i++) {
            // A frame is seen as any change of $0300; after 20 s the loop gives up without an
            // error.
            int f = core.RAM[0x300];
            while (core.RAM[0x300] == f && System.currentTimeMillis() < end) Thread.sleep(1);
        }
    }

    /** Bytes pos..pos+len-1 of the scratchpad. */
    static byte[] scratchpad(int pos, int len) throws java.io.IOException {
        byte[] b = new byte[len];
        try (java.io.RandomAccessFile f = new java.io.RandomAccessFile(com.nttdocomo.io.PhoneData.scratchpad(), "r")) {
            f.seek(pos);
            f.readFully(b);
        }
        return b;
    }

    /** Starts a fresh phone with the test game as 001.NES, selected and running. */
    static NESCanvas play() throws Exception {
        start();
        // The ROM is written between two launches, so the second launch starts with it in the SD
        // folder.
        java.nio.file.Files.write(sd("001.NES").toPath(), game());
        NESCanvas canvas = restart();
        press(Display.KEY_SELECT);
        frames(canvas, 2);
        return canvas;
    }

    /** Waits up to 10 s for a file the core writes. */
    static byte[] await(File f) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!f.isFile() && System.currentTimeMillis() < end) Thread.sleep(5);
        // isFile turns true once the file is made, perhaps before all its bytes are in; the pause
        // gives the writer time to finish.
        Thread.sleep(50);
        return java.nio.file.Files.readAllBytes(f.toPath());
    }

    static String lastDialog() {
        // With no dialog shown yet, get(-1) throws IndexOutOfBoundsException.
        return com.nttdocomo.ui.Dialog.shown.get(com.nttdocomo.ui.Dialog.shown.size() - 1);
    }
}
