package app;

import v.Vdisplay;

// The desktop start: the window, then the game.
public class Main
{
    /**
     * Builds the app, opens its window, then runs the game.
     */
    public static void main(String[] args)
    {
        App app=new App();
        // The display links itself to the app and sizes the app's pixels before run starts.
        new Vdisplay(app,App.APPTITLE);
        app.run();
    }
}
