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
        dir = TestRom.freshPhone();
        return restart();
    }

    /** Launches App again on the same data folder. */
    static NESCanvas restart() throws Exception {
        PhoneWindow.answers.clear();
        IApplication.launch("App");
        idle();
        return (NESCanvas) Display.getCurrent();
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
}
