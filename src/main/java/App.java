import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class App extends MIDlet {
    private GameCanvas game;

    public final void destroyApp(boolean unconditional) {
        // game is null after an earlier destroy, so a second call only clears the display.
        if (game != null) {
            game.saveRecord(0);
            this.game.release();
            this.game = null;
        }
        Display.getDisplay( this ).setCurrent(null);
    }

    public final void pauseApp() {
        this.game.suspend();
    }

    public final void startApp() {
        // Only the first start builds the canvas and starts its thread; a restart after pauseApp
        // just calls wakeGame.
        if (this.game == null) {
            this.game = new GameCanvas(this);
            Display.getDisplay( this ).setCurrent(this.game);
            try {
                // GameCanvas is run as a Runnable on this new thread.
                Thread thread = new Thread(this.game);
                thread.start();
            } catch (Error e) {
                exit();
                return;
            }
            this.game.resetGame();
            return;
        }
        this.game.wakeGame();
    }

    public final void exit() {
        destroyApp(false);
        notifyDestroyed();
    }
}
