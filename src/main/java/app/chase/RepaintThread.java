/*
 * Repaints the canvas every GameCanvas.frameDelay ms until requestStop sets stopped. The flag is
 * checked again after each sleep, so a stop takes effect within one delay and skips the pending
 * repaint.
 */
package app.chase;

class RepaintThread extends Thread {

    boolean stopped;

    private final GameCanvas canvas;

    RepaintThread(GameCanvas canvas) {
        this.canvas = canvas;
        this.stopped = false;
    }

    public final void requestStop() {
        this.stopped = true;
    }

    /**
     * A Thread can start only once, so GameCanvas creates a new one for every restart.
     */
    public final void begin() {
        System.out.println("action start");
        this.stopped = false;
        super.start();
    }

    public final void run() {
        while (!this.stopped) {
            try {
                Thread.sleep(GameCanvas.frameDelay);
                if (!this.stopped) {
                    this.canvas.repaint();
                }
            } catch (Exception exc) {}
        }
    }
}
