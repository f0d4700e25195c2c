/*
 * Runs the game screen as a state machine held in the state byte: a splash image with the intro
 * tune, two timed waits, the menu, the running game at 7, and dialog, pause, restart and end
 * states. Each paint acts on the current state. RepaintThread repaints every frameDelay ms while
 * it runs, which drives the waits and the game loop; the menu stops that thread and repaints only
 * on request. Key releases move between states, and key presses reach the game only in state 7.
 */
package app.chase;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import text.BitmapFont;

public class GameCanvas extends FullCanvas {

    /**
     * Starts at -2 (splash); showDialog sets -127.
     */
    private byte              state           = -2;

    private final byte        statePaused     = -126;
    private final byte        stateRestart    = 8;
    private final byte        stateEnd        = 9;

    private int               frameCounter    = 0;

    private MenuView          screen;
    ChaseGame                 game;
    RepaintThread             repaintThread;
    private GameMidlet        host;

    static int                frameDelay      = 100;

    public GameCanvas(GameMidlet host) {
        BitmapFont.loadFont();
        this.host = host;
        GameConfig.loadSettings();
        startRepaint();
    }

    final void quit() {
        host.exit();
    }

    private final void showMenu() {
        // Releases any running game before building the menu, and repaints once by hand because
        // the thread is stopped.
        stopRepaint();
        if (game != null) {
            game.release();
            game = null;
            System.gc();
        }
        state = 1;
        screen = new MenuView(this);
        repaint();
    }

    final void startLevel(int levelIndex) {
        screen.dispose();
        screen = null;
        System.gc();
        state = 7;
        game = new ChaseGame(this, levelIndex);
        startRepaint();
    }

    protected final void keyReleased(int keyCode) {
        switch (state) {
            // Dialog state: only select (-5) or key 5 resumes the game.
            case -127:
                if (keyCode == -5 || keyCode == KEY_NUM5) {
                    state = 7;
                    startRepaint();
                    break;
                }
                break;
            // Paused: key 0 returns to the menu, and any other key resumes.
            case statePaused:
                if (keyCode == KEY_NUM0) {
                    showMenu();
                    break;
                }
                state = 7;
                startRepaint();
                break;
            case 1:
                screen.handleKey(keyCode);
                break;
            case 7:
                game.onKey(keyCode, false);
                break;
            case stateRestart:
                if (keyCode == KEY_NUM5 || keyCode == -5) {
                    showMenu();
                    break;
                }
                break;
            // End state: any key restarts from the splash.
            case stateEnd:
                state = -2;
                startRepaint();
                break;
        }
    }

    protected final void keyPressed(int keyCode) {
        switch (state) {
            case 7:
                game.onKey(keyCode, true);
                break;
        }
    }

    public final void paint(Graphics g) {
        switch (state) {
            case -2:
                g.drawImage(GameConfig.loadImage("/res/is"), 0, 0, 0);
                frameCounter = 0;
                new SoundPlayer().playIntro();
                state++;
                break;
            case -1:
                frameCounter++;
                // Waits 19 repaints, about 1.9 s at frameDelay 100, before drawing the menu
                // background.
                if (frameCounter > 18) {
                    screen = new MenuView(this);
                    screen.drawBackground(g);
                    frameCounter = 0;
                    state++;
                }
                break;
            case 0:
                frameCounter++;
                if (frameCounter > 18) {
                    frameCounter = 0;
                    state = 1;
                }
                break;
            case 1:
                if (screen == null) {
                    showMenu();
                    g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                    screen.drawBackground(g);
                }
                // From here on, menu paints come only from explicit repaint calls.
                stopRepaint();
                screen.paintMenu(g);
                break;
            case 7:
                // One game tick per repaint: update, then render.
                game.update();
                game.render(g);
                break;
            case stateRestart:
            case stateEnd:
                stopRepaint();
                break;
        }
    }

    final void showDialog() {
        stopRepaint();
        state = -127;
    }

    final void showRestart() {
        state = stateRestart;
    }

    final void resetScreen() {
        stopRepaint();
        state = statePaused;
        repaint();
    }

    public final void stopRepaint() {
        if (repaintThread != null) {
            repaintThread.requestStop();
            repaintThread = null;
            System.gc();
        }
    }

    public final void startRepaint() {
        repaintThread = new RepaintThread(this);
        repaintThread.begin();
    }
}
