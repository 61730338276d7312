/*
 * Shows a form asking for a name of up to 4 characters after a qualifying score. On OK it writes
 * the score and name into the last leaderboard slot, sorts and saves, then hands the display back
 * to the canvas. It sets loadState 2, so the game loop opens the leaderboard without the outgoing
 * effect. Cancel returns to the leaderboard without recording. Both paths clear enteringName and
 * failed, which lets the gameplay handler run again.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class HighScoreForm extends Form implements CommandListener {

    Display display = null;
    FishCanvas canvas = null;
    Command cancelCommand = null;
    Command okCommand = null;
    TextField nameField = null;
    int score = 0;

    /**
     * 显示游戏finished用户输入记录姓名，当用户结束游戏后显示的界面。
     * display:Display 显示实例。
     * canvas:  游戏画面实例。
     * score:   用户得分。
     */
    public HighScoreForm(Display display, FishCanvas canvas, int score) {
        super("排行榜");
        this.display = display;
        this.score = score;
        this.canvas = canvas; // 游戏画面。
        cancelCommand = new Command("取消", Command.BACK, 1);//定义取消命令
        okCommand = new Command("确定", Command.OK, 1);//定义确定命令
        nameField = new TextField("高手，请留下大名！", "", 4, TextField.ANY);//定义输入字段
        this.addCommand(cancelCommand);//增加取消命令选项
        this.addCommand(okCommand);   //增加确定命令选项
        /**
         * 增加命令监听器，用于对用户点击命令按钮之后执行相应的操作。
         */
        this.setCommandListener(this);
        this.append(nameField);       //添加字段到Form中
    }

    public void show() {
        display.setCurrent(this); // 重新设置当前显示画面为Form。
    }


    /**
     * 接口CommandListener中定义的函数。
     * 该函数执行用户点击命令按钮之后相应的处理。
     */
    public void commandAction(Command cmd, Displayable s) {
        // Unpauses the canvas on any command, even one ignored below.
        this.canvas.paused = false;
        // Commands only act while enteringName is set; clearing it below turns any further press
        // into a no-op.
        if (this.canvas.enteringName) {
            if (cmd == this.cancelCommand) {        // 判断是否是取消命令。
                this.canvas.prevGameState = 11;
                this.canvas.loadState = 2;    //进入加载就绪状态。
                this.canvas.enteringName = false;
                this.canvas.failed = false;
                this.display.setCurrent(this.canvas);
            }
            if (cmd == this.okCommand && this.canvas.enteringName) {  //判断是否是确定命令。
                String name = this.nameField.getString();         //获取用户输入的字符串
                // A blank or all-space name is stored as the default 玩家.
                if (name.trim().length() == 0) {
                    name = "玩家";
                }
                /**
                 * 记录当前用户最高得分。
                 */
                this.canvas.scoreValues[this.canvas.scoreValues.length - 1] = this.score;
                // Overwrites the last slot and drops whatever entry was there; sortScores then
                // orders the new entry with the rest.
                this.canvas.scoreNames[this.canvas.scoreValues.length - 1] = name;
                this.canvas.prevGameState = 11;        // 设置前一个游戏状态。
                this.canvas.sortScores();
                this.canvas.saveScores();       // 存储游戏记录。
                this.canvas.loadState = 2;    // 进入加载就绪状态。
                this.canvas.enteringName = false;        // 退出记录输入状态。
                this.canvas.failed = false;
                this.display.setCurrent(this.canvas);     // 重新设置当前显示画面为当前画面。
            }
        }
    }
}
