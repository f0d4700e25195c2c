/*
 * Holds the screen size and play-area size, clipping and image-loading helpers, and persistence
 * through RecordStorage. The sound flag is saved under "_sound_", and a fifteen-value progress
 * array under "_sav_" as '#'-terminated numbers.
 */
package app.chase;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import text.RecordStorage;

public abstract class GameConfig {
	
	///Screen
	
	static int screenWidth=128;
	static int screenHeight=128;
	
	static int areaWidth=screenWidth;
	static int areaHeight=108;
	
	
	///Supportfunctions
	
	/** Clips the rectangle to the play area; returns false if nothing is left to draw */
	static final boolean setClipClamped(Graphics graph, int x, int y, int w, int h) {
			// Trims the rectangle to the play area; x=-5, w=20 becomes x=0, w=15.
			if (x<0) {
				w=w+x;
				x=0;
			}
			if (y<0) {
				h=h+y;
				y=0;
			}
			if ((x+w)>areaWidth) {
				w=areaWidth-x;
			}
			if ((y+h)>areaHeight) {
				h=areaHeight-y;
			}
			if ((w>0) && (h>0)) {
				graph.setClip(x, y, w, h);
				return true;
			} else {
				return false;
			}
			
		
	}
	
	static final boolean[] flags= {true};
	
	/// Reference Images
	
	static Image fallbackImage=loadImage("/res/if");
	
	/**
	 * Any exception or out-of-memory error yields fallbackImage instead.
	 */
	public static final Image loadImage(String url) {
		try {
			return Image.createImage(url);
		} catch (Exception ex) {
			return fallbackImage;
		} catch (OutOfMemoryError ex) {
			return fallbackImage;
		}
	}
	
	/// Settings
	 static boolean SOUND=true;
	
	static int formatVersion=2;
	static final void loadSettings() {
		String TON=new RecordStorage().getValue("_sound_");
		String savedData=new RecordStorage().getValue("_sav_");
		parseValues(savedData);
		
		// An empty stored value keeps sound on; only "0" turns it off.
		if (TON.length()==0) { return; }
		if (TON.equals("0")) {
			SOUND=false;
		}
	}
	
	
	static int[] savedValues={1,screenWidth/2,screenWidth/2,screenWidth/2,screenWidth/2,2,2,1,1,1,1,1,1,screenWidth/2,screenWidth/2};
	
	/**
	 * values may not be longer than savedValues' fifteen entries.
	 */
	static final void setValues(int[] values) {
		for (int i=0;i<values.length;i++) {
			savedValues[i]=values[i];
		}
	}
	
	static final void saveValues() {
		String b="";
		for (int i=0;i<savedValues.length;i++) {
			b=b+savedValues[i]+"#";
		}
		writeSavedValues(b);
	}
	
	/** Reads the '#'-terminated numbers back into savedValues */
	private static final void parseValues(String values) {
		int x=0;
		int lastx=0;
		int i=0;
		// "3#64#" sets savedValues[0]=3 and savedValues[1]=64; any text after the last '#' is
		// ignored.
		while ((x=values.indexOf("#",lastx))>-1) {
			savedValues[i]=Integer.parseInt(values.substring(lastx, x));
			lastx=x+1;
			i=i+1;
		}
	}
	
	
	
	
	public static final void writeSavedValues(String b) {
		new RecordStorage().putValue(b,"_sav_");
	}

	
	public static final void saveSettings() {
		
		saveValues();
		
		String TON=SOUND ? "1" : "0";
		new RecordStorage().putValue(TON,"_sound_");
	}
	
}
