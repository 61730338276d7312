/*
 * Creates the game canvas with this MIDlet's Display and shows it on start while the canvas is
 * visible. Pausing also pauses the canvas, and quitting clears the screen and drops the canvas
 * before reporting destruction.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Game extends MIDlet {
    Display display;
    FishCanvas canvas = null;

    public Game() {
        display = Display.getDisplay(this);
        canvas = new FishCanvas(this, display);
    }

    public void startApp() throws MIDletStateChangeException {
        if (canvas.visible) {
            canvas.showDisplay(); // 设置当前显示画面到Display。
        }
    }

    public void pauseApp() {
        canvas.pauseGame();           // 暂停游戏。
        notifyPaused();        // 暂停MIDlet。
    }

    public void quit() {
        // destroyApp runs before notifyDestroyed, so the screen is cleared first.
        destroyApp(true);      // 调用destroyApp() 方法，参数为true表示无条件退出。
        notifyDestroyed();     // 通知管理软件MIDlet已销毁。
    }

    public void destroyApp(boolean unconditional) {
        display.setCurrent(null); // 设置当前显示画面为null。
        canvas = null;
    }
}
