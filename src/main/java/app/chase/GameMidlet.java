/*
 * Abstract MIDlet base whose subclasses must provide an exit method.
 */
package app.chase;

import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet extends MIDlet {
	
	public abstract void exit();

}
