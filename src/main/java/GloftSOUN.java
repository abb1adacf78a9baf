/*
 * MIDlet entry point: the constructor runs the registration check before anything else, startApp
 * builds and initializes the game screen once and resumes it on every call, and pause and destroy
 * are passed on to GameBase.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftSOUN extends MIDlet
{
    private static GameScreen _game = null;
    public static GloftSOUN instance;

    public GloftSOUN()
    {
        RegStarter.start(this);
        GloftSOUN.instance = this;
    }

    public final void startApp()
    {
        // startApp runs again after each pause, so the screen is created only the first time.
        if (_game == null)
        {
            _game = new GameScreen(this, Display.getDisplay(this));
            _game.initialize();
        }
        _game.resume();
    }

    public final void pauseApp()
    {
        GameBase.pause();
    }

    public final void destroyApp(final boolean unconditional)
    {
        if (_game != null)
        {
            GameBase.shutdown();
        }
    }
}
