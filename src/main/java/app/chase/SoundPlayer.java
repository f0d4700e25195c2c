/*
 * Plays tunes through the Nokia Sound API from byte arrays passed with format 1, each played once
 * and only while GameConfig.SOUND is on. The beep and crash sounds are built once when the class
 * loads, while playIntro builds a new intro Sound on each call. Exceptions thrown while playing
 * are ignored.
 */
package app.chase;

import com.nokia.mid.sound.Sound;

public class SoundPlayer {

    byte[] introNotes = new byte[] {
        2, 74, 58, 64, 4, 0, -55, 24, 86, 4, 32, -125, 80, 33, 4, -102, -127, 8, 26, 105,
        8, 25, 105, 8, 21, 65, 6, 17, 105, 8, 32, -45, 72, 64, -44, 8, 64, -28, 8, 64,
        -84, 8, 64, -44, 8, 65, 37, 96, 66, 6, -102, 66, 6, 26, 66, 4, -48, 65, -120, 48,
        -46, 16, 57, 2, 16, 73, 58, 16, -95, 10, 21, -127, 8, 19, -127, 8, 21, -127, 8, 32,
        -43, 72, 65, 38, -96, 66, 6, -102, 66, 6, 90, 66, 5, 80, 65, -124, 90, 66, 8, 52,
        -46, 16, 53, 82, 16, 57, 2, 16, 43, 2, 16, 53, 2, 16, 73, 88, 16, -127, -90, -112,
        -127, -122, -112, -127, 52, 16, 98, 12, 52, -124, 14, 84, -124, 18, 78, -124, 32, 86, -124,
        32, 78, 4, 32, -125, 72, 0
    };

    static byte[] beepNotes = new byte[] {
        2, 74, 58, 64, 4, 0, 11, 32, -125, 12, 33, 3, 8, 0
    };

    static byte[] crashNotes = new byte[] {
        2, 74, 58, 64, 4, 0, 25, 32, -125, 12, 38, -61, 12, 38, -61, 12, 38, -61,
        12, 38, -61, 12, 38, -64, 0
    };

    static Sound beepSound  = new Sound(beepNotes, 1);
    static Sound crashSound = new Sound(crashNotes, 1);

    final void playIntro() {
        if (!GameConfig.SOUND) return;
        playSound(new Sound(introNotes, 1));
    }

    private static final void playSound(Sound sound) {
        if (!GameConfig.SOUND) return;
        try {
            sound.play(1);
        } catch (Exception ex) {}
    }

    static final void playBeep() {
        playSound(beepSound);
    }

    static final void playCrash() {
        playSound(crashSound);
    }

    /**
     * Calling it initializes the class, which builds the two static Sound objects.
     */
    static final void preload() {}
}
