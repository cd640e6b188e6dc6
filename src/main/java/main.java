/*
 * Entry point that shows a single GameCanvas: startApp makes it current and starts the game,
 * pauseApp marks the game paused, and destroyApp stops it before telling the platform it is done.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class main extends MIDlet
{
    private Display display;
    private GameCanvas canvas;
    public boolean started = false;

    public main()
    {
        canvas = new GameCanvas(this);
    }

    public void startApp() throws MIDletStateChangeException
    {
        // The Display is fetched once and reused when the app resumes.
        if (display == null)
            display = Display.getDisplay(this);

        display.setCurrent(canvas);
        canvas.startGame();
    }
    
    public void pauseApp()
    {
    	GameCanvas.markPaused();
    }

    public void destroyApp(boolean unconditional)
    {
        canvas.stopGame();
        notifyDestroyed();
    }

    public void exitRequested()
    {
        destroyApp(false);
    }
}
