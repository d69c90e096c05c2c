// Stand-in for the DoJa phone runtime: the i-appli base class, and the launcher that plays the phone's part.
package com.nttdocomo.ui;

import com.nttdocomo.io.PhoneConnector;

public abstract class IApplication {
    private static IApplication current;
    private static final Object ended = new Object();
    private static boolean terminated;

    public abstract void start();

    public static IApplication getCurrentApp() {
        return current;
    }

    /** Ends the application: the window closes and the launcher's main returns. */
    public void terminate() {
        PhoneWindow.close();
        synchronized (ended) {
            terminated = true;
            ended.notifyAll();
        }
    }

    /** Registers the phone's URL schemes, creates the application class named by args[0] and starts it. */
    public static IApplication launch(String className) throws Exception {
        PhoneConnector.register();
        synchronized (ended) {
            terminated = false;
        }
        current = (IApplication) Class.forName(className).getDeclaredConstructor().newInstance();
        current.start();
        return current;
    }

    /** True once the application has called terminate(). */
    public static boolean isTerminated() {
        synchronized (ended) {
            return terminated;
        }
    }

    public static void main(String[] args) throws Exception {
        launch(args.length > 0 ? args[0] : "App");
        synchronized (ended) {
            while (!terminated) ended.wait();
        }
        System.exit(0);
    }
}
