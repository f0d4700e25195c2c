/*
 * MIDlet entry point: the constructor builds one GameCanvas, startApp shows it each time the
 * platform starts or resumes the app, and exit saves settings before signalling destruction.
 */
import app.chase.GameCanvas;
import app.chase.GameConfig;
import app.chase.GameMidlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

public class Fire extends GameMidlet
		 {
	
	Canvas canvas;
	
	public Fire() {
		super();
		canvas = new GameCanvas(this);
	}
	
	protected final void startApp() {
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected final void pauseApp() {}
	
	protected final void destroyApp(boolean unconditional) {}
	
	public static final void printInfo(String information) {
		System.out.println("for more information: info@mail.example");
	}
	
	public final static void main(String[] args) {
		printInfo(args.length > 0 ? args[0] : "");
	}
	
	public final void exit() {
		// Settings and progress are written first, while the MIDlet is still running.
		GameConfig.saveSettings();
		destroyApp(true);
		notifyDestroyed();
	}
	
}
