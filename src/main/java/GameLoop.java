/**
 * Runs the game on its own thread. Each pass bumps a frame counter and sleeps to hold about
 * frameDelay ms per frame. It then either advances a screen transition or passes the current keys
 * to the handler for canvas.gameState, and finally clears keys and repaints. All state lives in
 * fields of the shared FishCanvas; most handlers ask for a new screen by setting prevGameState and
 * loadState, not gameState. updateState walks loadState down: 3 plays the outgoing effect, 2
 * prepares the target and makes it gameState, 1 plays the incoming effect, 0 resumes input.
 */
public class GameLoop extends Thread {
    FishCanvas canvas = null;
    Game midlet = null; // 启动项。
    HighScoreForm scoreForm; // 显示游戏finished用户输入记录姓名，当用户结束游戏后显示的界面。
    /**
     * Used both by throttle and by the fixed sleep on the opening screens.
     */
    int frameDelay = 100; // 刷新间隔
    long lastTime; // 上次刷新的时间
    long now; // 这次需要刷新的时间
    /**
     * SoundPlayer's members are static, so this instance shares playback state with every other
     * use of SoundPlayer.
     */
    SoundPlayer sound;


    public GameLoop(FishCanvas canvas, Game midlet) {
        this.canvas = canvas;
        this.midlet = midlet;
        sound = new SoundPlayer(); // 创建SoundPlayer对象
    }


    /**
     * A fixed sleep with no correction for time spent in the frame, so an opening-screen frame
     * lasts frameDelay plus the frame's own work.
     */
    public void delay(long ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Sleeps the rest of frameDelay since the previous tick, e.g. 30 ms elapsed gives a 70 ms
     * sleep. Past 100 ms it sleeps 1 ms. lastTime takes the time after sleeping, so the next tick
     * counts from its own start.
     */
    protected void throttle() {
        now = System.currentTimeMillis(); // 取得当前正确的时间
        int delay;
        if (now - this.lastTime > this.frameDelay)
            delay = 1;
        else
            delay = this.frameDelay - ((int) (now - this.lastTime));
        try {
            Thread.sleep(delay);
        } catch (Exception e) {
            e.printStackTrace();
        }
        lastTime = System.currentTimeMillis();
    }


    /**
     * 游戏状态变化。
     * 游戏实现功能：过关效果控制。
     */
    public void updateState() {
        // Indexed by canvas.transitionType. Effect 0 steps by 1 and ends on the 9th tick (9 > 8),
        // effect 1 ends on the 6th, and effect 2 steps 4, 8, … 36 and ends on the 9th (36 > 33).
        int[] transitionLimits = {8, 5, 33};         //过关效果的时间
        int[] transitionSteps = {1, 1, 4};
        if (canvas.loadState == 3) {
            canvas.transitionStep += transitionSteps[canvas.transitionType];    //间隔时间
            if (canvas.transitionStep > transitionLimits[canvas.transitionType]) {//正在过关
                canvas.loadState = canvas.loadState - 1;                //完成过关
            }
        } else if (canvas.loadState == 2) {
            // Steps down to 1 so the incoming effect plays next, except after the welcome screen,
            // which drops straight to 0.
            canvas.loadState = canvas.loadState - 1;                  //进入加载就绪状态
            if (canvas.prevGameState == 0) { // 欢迎画面
                canvas.loadState = 0;               // 设置加载状态为空
            } else if (canvas.prevGameState == 1) {   // 游戏进行
                sound.playBackgroundMusic();     // 播放背景音乐
                // With gameInProgress set, a resumed level continues instead of being reset.
                if (!canvas.gameInProgress) {
                    canvas.resetLevel();    //不在游戏中，重置游戏
                }
            } else if (canvas.prevGameState == 3) {   // 游戏主菜单
                canvas.mainMenuSelection = 0;    // 设置当前主菜单索引为0
                canvas.menuIndex = 0;
            } else if (canvas.prevGameState != 6 && canvas.prevGameState != 7) {
                if (canvas.prevGameState == 8) {  // 帮助
                    canvas.wrapText(canvas.helpText, 136); // 换行处理。
                } else if (canvas.prevGameState == 9) {  // 关于
                    canvas.wrapText(canvas.aboutText, 136); // 换行处理。
                } else if (canvas.prevGameState == 10) { // 游戏设置
                    // The cursor opens on the current setting, 0 for on and 1 for off, the same
                    // coding toggleSound writes back on confirm.
                    if (sound.soundOn) {
                        canvas.soundCursor = 0;
                    } else {
                        canvas.soundCursor = 1;
                    }
                } else if (canvas.prevGameState == 11) {  // 排行榜
                    canvas.sortScores(); // 显示记录文本时，进行最高得分排序。
                }
            }
            // The target becomes the current screen only after its data is prepared; -1 marks that
            // no target is pending.
            canvas.gameState = canvas.prevGameState;   // 将游戏的当前状态设置为前一状态
            canvas.prevGameState = -1;
            // Cleared so the incoming effect in loadState 1 counts from 0, since loadState 3 left
            // it above its limit.
            canvas.transitionStep = 0;
        } else if (canvas.loadState == 1) {
            // The incoming effect uses the same limits; at its end loadState reaches 0 and input
            // handling resumes.
            canvas.transitionStep += transitionSteps[canvas.transitionType];
            if (canvas.transitionStep > transitionLimits[canvas.transitionType]) {
                canvas.transitionStep = 0;
                canvas.loadState--;
            }
        }
    }


    public void run() {
        while (canvas.visible) {
            if (canvas.debugEnabled) {
                System.out.println("runstart=" + canvas.gameState + "intChangeStep="
                        + canvas.transitionStep);
            }
            // Counts 0 to 9999, then wraps back to 0.
            canvas.frameTick++;
            if (canvas.frameTick > 9999) {
                canvas.frameTick = 0;
            }

            /**
             * -3--游戏启动画面。
             * -2--游戏标题。
             * -1--游戏广告。
             * 0---欢迎画面。
             */
            if ((canvas.gameState == -3) || (canvas.gameState == -2) || (canvas.gameState == -1)) {
                delay(frameDelay);// 刷新流畅.
            } else {
                throttle(); // 刷新流畅.
            }
            // While any transition runs, no screen handler is called; only the transition
            // advances.
            if (canvas.loadState != 0) {
                updateState();
            } else {
                // 99 is the exit request. Sound stops, the MIDlet quits and the thread returns
                // without another repaint.
                if (canvas.gameState == 99) {
                    canvas.visible = false;
                    sound.stopPlayer();
                    this.midlet.quit();
                    return;
                }
                // While paused, only soft key 2 is handled: it restarts background music and
                // unpauses, and no screen handler runs.
                if (canvas.paused) {
                    if (canvas.softKey2Pressed == 1) {
                        sound.playBackgroundMusic();

                        canvas.paused = false;
                    }
                } else if (canvas.gameState == -3) {  // 游戏启动画面。
                    introScreen();
                } else if (canvas.gameState == -2) {  // 游戏标题。
                    titleScreen();
                } else if (canvas.gameState == -1) {  // 游戏广告
                    splashScreen();
                } else if (canvas.gameState == 0) {   // 欢迎画面
                    gameIntro();
                } else if (canvas.gameState == 3) {    // 主菜单
                    menuSelect(); // 主菜单选择
                } else if (canvas.gameState == 8 || canvas.gameState == 9) { // 帮助或关于
                    handleTextScreen();
                } else if (canvas.gameState == 10) {   // 游戏设置
                    toggleSound();                  // Toggle音乐开关。
                } else if (canvas.gameState == 6) {
                    onNoop();                  // 保留代码。
                } else if (canvas.gameState == 7) {
                    onNoop2();                 // 保留代码。
                } else if (canvas.gameState == 11) {   // 排行榜
                    handleScoreboard();
                } else if (canvas.gameState == 1) {   // 游戏进行
                    handleGameplay();
                }
            }
            // clearKeyState is called after the handlers on every pass, transition or not.
            // serviceRepaints then blocks until the paint is done, so the frame is drawn before
            // the next state change.
            canvas.clearKeyState();
            canvas.repaint();
            canvas.serviceRepaints();
            if (canvas.debugEnabled) {
                System.out.println("runend");
            }
        }
    }


    /**
     * Holds the start screen for 21 ticks from a zero counter, then switches straight to the title
     * with no transition effect.
     */
    public void introScreen() {
        canvas.stepCounter++;
        if (canvas.stepCounter > 20) {
            canvas.gameState = -2;
            canvas.stepCounter = 0;
        }
    }


    /**
     * 11 ticks from a zero counter, then straight to the splash screen.
     */
    public void titleScreen() {
        canvas.stepCounter++;
        if (canvas.stepCounter > 10) {
            canvas.gameState = -1;
            canvas.stepCounter = 0;
        }
    }


    /**
     * After 16 ticks it asks for the welcome screen (0) through the full outgoing transition.
     */
    public void splashScreen() {
        canvas.stepCounter++;
        if (canvas.stepCounter > 15) {
            canvas.prevGameState = 0;
            canvas.stepCounter = 0;
            canvas.loadState = 3;
        }
    }


    /**
     * 游戏欢迎画面。
     */
    public void gameIntro() {
        // loadStage receives the counter values 1 to 48 in turn. At 48, loadState 2 applies the
        // main menu without an outgoing effect.
        canvas.stepCounter++;
        canvas.loadStage(canvas.stepCounter);
        if (canvas.stepCounter >= 48) {
            canvas.prevGameState = 3;
            canvas.stepCounter = 0;
            canvas.loadState = 2;
        }
    }


    /**
     * 主菜单的方向键控制。
     */
    public void menuSelect() {
        // A nonzero mainMenuSelection runs a timer in the shared stepCounter and is reset to 0
        // after 7 ticks from a zero counter.
        if (canvas.mainMenuSelection > 0) {
            canvas.stepCounter++;
        }
        if (canvas.stepCounter > 6) {
            canvas.stepCounter = 0;
            canvas.mainMenuSelection = 0;
        }
        // Up/left step the index back and down/right step it forward. Indices 2, 3 and 6 are
        // skipped both ways, so moving back from 4 lands on 1 and moving forward from 5 lands on
        // 7.
        if ((canvas.upPressed == 1) || (canvas.leftPressed == 1)) {
            sound.playKeySound();
            canvas.menuIndex = canvas.menuIndex - 1;
            if (canvas.menuIndex == 2 || canvas.menuIndex == 3) {
                canvas.menuIndex = 1;
            }
            if (canvas.menuIndex == 6) {
                canvas.menuIndex = 5;
            }
            // Wraps from 0 to menuLabels.length - 2, the highest index the cursor may hold, e.g. 7
            // for nine labels.
            if (canvas.menuIndex < 0) {
                canvas.menuIndex = (canvas.menuLabels.length - 2);
            }
        } else if ((canvas.downPressed == 1) || (canvas.rightPressed == 1)) {
            sound.playKeySound();
            canvas.menuIndex = canvas.menuIndex + 1;
            if (canvas.menuIndex == 2 || canvas.menuIndex == 3) {
                canvas.menuIndex = 4;
            }
            if (canvas.menuIndex == 6) {
                canvas.menuIndex = 7;
            }
            // Past that highest index the cursor wraps to 0.
            if (canvas.menuIndex > (canvas.menuLabels.length - 2)) {
                canvas.menuIndex = 0;
            }
        } else if ((canvas.softKey1Pressed == 1) || (canvas.firePressed == 1)) {
            sound.playKeySound();
            if (canvas.menuIndex == 0) {   // 游戏开始
                canvas.prevGameState = 1;
                canvas.loadState = 3;
                canvas.visible = true;
            } else if (canvas.menuIndex == 1) {// 设置
                canvas.prevGameState = 10;
                canvas.loadState = 3;
            } else if (canvas.menuIndex == 2) {

                canvas.prevGameState = 7;
                canvas.loadState = 3;
            } else if (canvas.menuIndex == 3) {

                canvas.prevGameState = 6;
                canvas.loadState = 3;
            } else if (canvas.menuIndex == 4) {// 纪录

                canvas.prevGameState = 11;
                canvas.loadState = 3;
            } else if (canvas.menuIndex == 5) { // 帮助

                canvas.prevGameState = 8;
                canvas.loadState = 3;
            } else if (canvas.menuIndex == 6) { // 关于

                canvas.prevGameState = 9;
                canvas.loadState = 3;
            } else if (canvas.menuIndex == 7) {
                // Sets gameState 99 directly, with no transition. Because loadState is 0 here, run
                // quits on its next pass.
                canvas.gameState = 99;
            }
        } else {
            // Soft key 2 resumes a level in progress; gameInProgress stays set, so the level is
            // not reset.
            if (canvas.gameInProgress && (canvas.softKey2Pressed == 1)) {
                sound.playKeySound();
                canvas.prevGameState = 1;
                canvas.loadState = 3;
            }
        }
    }


    /**
     * Help and about screens: up pages back, down pages forward, and soft keys or fire return to
     * the menu on page 0.
     */
    public void handleTextScreen() {
        if (canvas.upPressed == 1) {
            canvas.pageUp();
        } else {
            if (canvas.downPressed == 1) {
                canvas.pageDown();
            } else {
                if ((canvas.softKey2Pressed == 1) || (canvas.softKey1Pressed == 1) || (canvas.firePressed == 1)) {
                    sound.playKeySound();
                    canvas.prevGameState = 3;
                    canvas.loadState = 3;
                    // textPage goes back to 0, so the next help, about or leaderboard screen opens
                    // on its first page.
                    canvas.textPage = 0;
                }
            }
        }
    }


    /**
     * Left or right flips soundCursor between 0 (on) and 1 (off): (0+1)%2 = 1, (1+1)%2 = 0. Soft
     * key 2 leaves without saving, while soft key 1 or fire writes the cursor into soundOn.
     */
    public void toggleSound() {
        if (canvas.leftPressed == 1 || canvas.rightPressed == 1) {
            canvas.soundCursor = (canvas.soundCursor + 1) % 2;
            if (canvas.soundCursor == 0) {
                // Sound is turned on only to play a preview click and then set back; the real
                // setting is written on confirm.
                boolean soundWasOn = sound.soundOn;
                sound.soundOn = true;
                sound.playKeySound();

                sound.soundOn = soundWasOn;
            }
        }
        if (canvas.softKey2Pressed == 1) {
            sound.playKeySound();

            canvas.prevGameState = 3;
            canvas.loadState = 3;
        } else if (canvas.softKey1Pressed == 1 || canvas.firePressed == 1) {
            canvas.prevGameState = 3;
            canvas.loadState = 3;
            if (canvas.soundCursor == 0) {
                // Turned on before the click so the confirming sound is heard; turning it off
                // plays nothing.
                sound.soundOn = true;
                sound.playKeySound();
            } else {
                sound.soundOn = false;
            }
        }
    }


    /**
     * Per-tick handler for gameState 6; it has no effect.
     */
    public void onNoop() {
    }


    /**
     * Per-tick handler for gameState 7; it has no effect.
     */
    public void onNoop2() {
    }


    /**
     * The leaderboard has two pages, 0 and 1; up and down switch between them.
     */
    public void handleScoreboard() {
        if (canvas.upPressed == 1) {
            if (canvas.textPage == 1) {
                canvas.textPage = 0;
            }
        } else if (canvas.downPressed == 1) {
            if (canvas.textPage == 0) {
                canvas.textPage = 1;
            }
        } else {
            if ((canvas.softKey2Pressed == 1) || (canvas.softKey1Pressed == 1) || (canvas.firePressed == 1)) {
                sound.playKeySound();
                canvas.softKey2Pressed = 0;
                canvas.prevGameState = 3;
                canvas.loadState = 3;
                // Resets the page so the leaderboard reopens on page 0.
                canvas.textPage = 0;
            }
        }
    }


    public void onNoop3() {
    }


    /**
     * Does nothing while the high-score form is up (enteringName). Otherwise it handles pausing on
     * soft key 1, the result countdown after a failure, leaving for the menu on soft key 2, and
     * movement and level checks during play.
     */
    public void handleGameplay() {
        if (!canvas.enteringName) {
            // Soft key 1 pauses only during live play, not on the result screen; music stops and
            // the click plays.
            if ((canvas.softKey1Pressed == 1) && (!canvas.paused) && (!canvas.failed)) {
                sound.stopPlayer();
                sound.playKeySound();
                canvas.paused = true;
            } else if (canvas.paused) {
                if (canvas.softKey1Pressed == 1) {
                    sound.playKeySound();

                    canvas.paused = false;
                }
            } else {
                if (canvas.failed) {
                    // The result screen counts stepCounter down and leaves at 0 or on a key.
                    canvas.stepCounter--;
                    if ((canvas.stepCounter <= 0) || (canvas.softKey2Pressed == 1) || (canvas.softKey1Pressed == 1) || (canvas.firePressed == 1)) {
                        canvas.resetPending = false;
                        canvas.stepCounter = 0;
                        // Only a score strictly above the last entry of scoreValues opens the name
                        // form: 120 against 100 does, while 100 against 100 goes back to the menu.
                        if (canvas.score > canvas.scoreValues[canvas.scoreValues.length - 1]) {
                            canvas.enteringName = true;
                            // A new form is built for each result. The thread keeps running with
                            // enteringName set, so this handler stays idle until the form clears
                            // it.
                            this.scoreForm = new HighScoreForm(canvas.display, canvas, canvas.score);
                            this.scoreForm.show();
                        } else {
                            canvas.prevGameState = 3;
                            canvas.stepCounter = 0;
                            canvas.loadState = 3;
                        }
                        // Clearing gameInProgress makes the next game start with a reset level.
                        canvas.gameInProgress = false;
                    }
                } else {
                    if (!canvas.paused) {  // 游戏未暂停。
                        // Soft key 2 stops music and returns to the menu, leaving gameInProgress
                        // as it is, which lets the menu's soft key 2 resume the level.
                        if (canvas.softKey2Pressed == 1) {
                            sound.stopPlayer();
                            canvas.prevGameState = 3;
                            canvas.stepCounter = 0;
                            canvas.loadState = 3;
                        } else {
                            // Movement is frozen while a popup is shown, but the level check still
                            // runs.
                            if (canvas.popupShown == false) {
                                movePlayer();  // 按键移动玩家。
                            }
                            checkStage(canvas.levelProgress); // 检查是否过关
                            if (canvas.popupShown && canvas.firePressed == 1) {
                                canvas.popupShown = false;
                                // Fire dismisses the popup and clears its tip flag at spawnCounter
                                // / 3 - 1; e.g. spawnCounter 6 clears entry 1.
                                canvas.tipsPending[canvas.spawnCounter / 3 - 1] = 0;
                            }
                            if (canvas.introShowing == 1 && canvas.firePressed == 1) {
                                canvas.introShowing = 0;
                            }
                            if (canvas.softKey2Pressed == 1) {
                                canvas.pauseGame(); // 游戏暂停显示。
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Moves the player only in phase 0. Up lowers Y and down raises it; right raises X and left
     * lowers it; keys 1, 3, 7 and 9 move diagonally. Bounds are checked before the step, so the
     * player can end up to one step past an edge. Several held keys add up in one tick.
     */
    public void movePlayer() {
        if (canvas.phase != 0)
            return;
        if ((canvas.upHeld == 1) || (canvas.upPressed == 1)) {
            if (canvas.playerY > 0) {
                canvas.playerY = canvas.playerY - canvas.moveStepY;
            }
        }
        if ((canvas.downHeld == 1) || (canvas.downPressed == 1)) {
            // The lower bound uses cellSize as the player's height, while the right bound uses the
            // level's width from playerSizes[level][0].
            if (canvas.playerY < canvas.screenHeight - canvas.cellSize) {
                canvas.playerY = canvas.playerY + canvas.moveStepY;
            }
        }
        if ((canvas.rightHeld == 1) || (canvas.rightPressed == 1)) {
            if (canvas.playerX + canvas.playerSizes[canvas.level][0] < canvas.screenWidth) {
                canvas.playerX = canvas.playerX + canvas.moveStepX;
            }
        }
        if ((canvas.leftHeld == 1) || (canvas.leftPressed == 1)) {
            if (canvas.playerX > 0) {
                canvas.playerX = canvas.playerX - canvas.moveStepX;
            }
        }
        if (canvas.key1Held == 1 || canvas.key1Pressed == 1) {
            if (canvas.playerY > 0) {
                canvas.playerY = canvas.playerY - canvas.moveStepY;
            }
            if (canvas.playerX > 0) {
                canvas.playerX = canvas.playerX - canvas.moveStepX;
            }
        }
        if (canvas.key3Held == 1 || canvas.key3Pressed == 1) {
            if (canvas.playerY > 0) {
                canvas.playerY = canvas.playerY - canvas.moveStepY;
            }
            if (canvas.playerX + canvas.playerSizes[canvas.level][0] < canvas.screenWidth) {
                canvas.playerX = canvas.playerX + canvas.moveStepX;
            }
        }
        if (canvas.key7Held == 1 || canvas.key7Pressed == 1) {
            if (canvas.playerX > 0) {
                canvas.playerX = canvas.playerX - canvas.moveStepX;
            }
            if (canvas.playerY < canvas.screenHeight - canvas.cellSize) {
                canvas.playerY = canvas.playerY + canvas.moveStepY;
            }
        }
        if (canvas.key9Held == 1 || canvas.key9Pressed == 1) {
            if (canvas.playerX + canvas.playerSizes[canvas.level][0] < canvas.screenWidth) {
                canvas.playerX = canvas.playerX + canvas.moveStepX;
            }
            if (canvas.playerY < canvas.screenHeight - canvas.cellSize) {
                canvas.playerY = canvas.playerY + canvas.moveStepY;
            }
        }
    }


    /**
     * 游戏级数
     */
    public void checkStage(int progress) {
        // Once level reaches the length of levelGoals, no goal is checked.
        if (canvas.level < canvas.levelGoals.length) {
            if (progress >= canvas.levelGoals[canvas.level]) {
                // Only flags are set; this method does not change level.
                canvas.advancing = true;
                canvas.transitioning = true;
                // E.g. goal 50 with progress 57 carries 7 into the next level.
                canvas.levelProgress = progress - canvas.levelGoals[canvas.level];  // 保留超出本级目标的部分
            }
        }
    }
}
