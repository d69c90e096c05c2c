/*
 * Starts the application by making a new NESCanvas the current display.
 */
import com.nttdocomo.ui.Display;
import com.nttdocomo.ui.IApplication;

public final class App extends IApplication {

	public void start() {
		Display.setCurrent(new NESCanvas());
	}
}
