/*
 * Runs a phone game on a fixed 128x160 canvas as one state machine: the state field picks what
 * paint draws and how keyPressed reacts. The screens run from a loading splash and an intro image
 * through the menus, a per-level objectives panel, play, results and score submission. A
 * background thread in run asks for a repaint about every 60 ms and counts the level timer down
 * once a second, so every animation and timed switch is counted in paint calls. Each level is an
 * anonymous RoundUpdater built by loadLevel that draws its targets from the shared targets table
 * and tests kisses against the cursor, which keyPressed and moveCursor steer. MIDI clips read once
 * at construction feed the one player field, which menu music and hit sounds take turns using.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Full-screen canvas that is also the Runnable driving its own repaint loop; all screens, levels
 * and menus share its fields.
 */
public final class GameCanvas extends FullCanvas implements Runnable
{
    GameMIDlet midlet;
    /**
     * Screen size is set here rather than read from the device, and every layout coordinate in
     * this class assumes 128 by 160.
     */
    int width = 128;
    int height = 160;
    /**
     * Current screen code read by paint and keyPressed: 9 splash, 0 intro image, 1 menu, 2 blank,
     * 3 play, 4 level objectives and loading, 5 level results, 6 submit prompt, 7 failed screen,
     * 10 country picker, 11 final summary, 100 to 102 result images.
     */
    int state;
    /**
     * Null during play, because the transition into state 3 drops it; keyPressed and the results
     * code build a new one when a menu is needed again.
     */
    MenuPanel menu;
    Image fontDark;
    Image fontLight;
    TextBox textBox;
    ScoreSubmitForm submitForm;
    GlobalScorecardForm scorecardScreen;
    CountrySelector countrySelector;
    Player player;
    byte[] introMidi;
    byte[] kissMidi;
    byte[] wrongMidi;
    Image bannerImage;
    Image resultImage;
    Image resultBackground;
    Image selectorImage;
    Image titleImage;
    Image menuBackground;
    /**
     * Frame count for the current screen; the splash, intro, transition, results and failed
     * screens each time their steps or their key locks by its value, so state changes usually
     * reset it to 0.
     */
    int frameCounter;
    /**
     * Level to load next, 1 to 4; the level-select menu sets it straight from the selected row,
     * and the results screen raises it after a passed level.
     */
    int levelIndex;
    int playerX;
    int playerY;
    /**
     * The running level; in state 3 paint calls its paint and then its update each frame.
     */
    RoundUpdater level;
    /**
     * Level score during play, but outside play it also serves as the page number of two-page
     * screens, 0 or 1 on the objectives panel, so every path into play resets it to 0.
     */
    int score;
    int totalScore;
    Random random;
    Thread thread;
    /**
     * Target table rebuilt by each level: level 1 keeps a countdown in column 0, a frame in column
     * 1 and a slot in column 3; levels 2 to 4 keep a state in 0, an age in 2, x in 3, y in 4 and a
     * frame in 5.
     */
    int targets[][];
    /**
     * Target images for the current level: in pieceFrames0 and pieceFrames1 indexes 0 to 4 load
     * from the shared /r/pe folder and score when kissed, while higher indexes load from the level
     * folder and cost points.
     */
    Image pieceFrames0[];
    Image pieceFrames1[];
    Image pieceFrames2[];
    /**
     * Eight player figure frames; drawHud picks one from the cursor's x position.
     */
    Image manFrames[];
    Image cursorImage;
    Image pressImage;
    Image reloadImage;
    Image lifeImage;
    Image introImage;
    Image loveImage;
    /**
     * Kisses left before a reload, 6 when full; a press at 0 still takes it to -1, which drawHud
     * shows with the press image and which stops the level code from counting kisses.
     */
    int lives;
    /**
     * Outcome of the last level: 1 shows the completed banner and leads on to the next level, -1
     * leads to the failed screen.
     */
    int levelResult;
    /**
     * hits counts kisses that scored, misses counts every fire press; loadLevel sets both to 0
     * with accuracy and bonus.
     */
    int hits;
    int misses;
    int accuracy;
    int bonus;
    /**
     * Running totals over a whole four-level run; the final summary divides each by 4, and the
     * failed path and the summary's key handler reset them.
     */
    int accuracySum;
    int bonusSum;
    int scoreSum;
    boolean paused;
    /**
     * Set by key 5 on the objectives panel; paint then steps frameCounter by 5 through the unload,
     * load and start points.
     */
    boolean transitioning;
    /**
     * True from a fire press until any key is released; the target code counts a kiss only while
     * it is set.
     */
    boolean firePressed;
    /**
     * Set by key 0; drawHud refills one kiss per frame until there are six, then clears it.
     */
    boolean reloading;
    /**
     * Direction of the last pressed move key: 16 right, 8 left, 128 up, 64 down, 0 none;
     * keyReleased clears it.
     */
    int keyMask;
    /**
     * Active hit effect: 1 for a kiss, -1 for a penalty, 0 for none; while it is nonzero playSound
     * ignores new calls.
     */
    int soundType;
    int soundTicks;
    int soundX;
    int soundY;
    /**
     * Seconds left in the level; run decrements it once a second unless paused and holds it at 0.
     */
    int timeLeft;
    /**
     * Timing for run: frameStart marks the start of a frame, lastSecond the start of the current
     * second, and clearing secondStarted makes the next frame start a new second.
     */
    long frameStart;
    long frameTime;
    long lastSecond;
    boolean secondStarted;
    /**
     * 1 means music on, so the menu offers "Sound off"; 2 means off.
     */
    int soundMode;
    /**
     * Last image made by loadImage; a failed load returns this earlier value instead of null.
     */
    Image loadedImage;

    /**
     * Starts in the splash state 9 with the intro music prepared but not started; the splash's own
     * paint steps load the game images at frame 105 and start the player at 140.
     */
    public GameCanvas(GameMIDlet midlet)
    {
        random = new Random();
        this.midlet = midlet;
        textBox = new TextBox(width, height);
        scorecardScreen = new GlobalScorecardForm(midlet);
        state = 9;
        frameCounter = 0;
        levelIndex = 1;
        soundMode = 1;
        loadMusic();
        startMusic();
        menu = createMenu(0);
        introImage = loadImage("/r/in/i.png");
        lifeImage = loadImage("/r/pl/life.png");
        fontDark = loadImage("/r/t/bNT.png");
        fontLight = loadImage("/r/t/wNT.png");
        titleImage = loadImage("/r/m_t.png");
        menuBackground = loadImage("/r/mbg.png");
        bannerImage = loadImage("/r/l_s40.png");
        selectorImage = loadImage("/r/b1.png");
    }

    // Builds the menu panel, opened at the given menu screen
    private MenuPanel createMenu(final int initialState)
    {
        // The anonymous panel keeps its own screen code and selection and reaches the canvas
        // through the captured outer instance; its drawing and keys only run while the canvas is
        // in state 1.
        return new MenuPanel()
        {
            // Row highlighted in the current list; every setState puts it back to 0.
            int selected;
            // Menu screen code, separate from the canvas state: 0 main, 10 mode, 20 level select,
            // 99 pause, 1 instructions, 30 story, 5 about, 6 run complete, 4 scorecard notice, 2
            // top scores.
            int state;
            int itemCount;
            Image dimImage;
            Image selectImage;
            String items[];
            private final GameCanvas canvas;

            {
                canvas = GameCanvas.this;
                dimImage = canvas.loadImage("/r/b0.png");
                selectImage = canvas.loadImage("/r/btn.png");
                // Runs after the images load. Text-only screens keep the old items array, so the
                // first screen must be a list screen; createMenu is called here with 0 or 99.
                setState(initialState);
            }

            // Switches screen and rebuilds its list; screens without a list keep the previous
            // items array, so itemCount still comes from the last list shown and items must not be
            // null.
            final void setState(int state)
            {
                this.state = state;
                switch(this.state)
                {
                case 0:
                    items = (new String[] {
                        "Start Game", "Instructions", "", "Top Score", "Global Scorecard", "About Brightbyte", "Exit"
                    });
                    // Row 2 shows the action the player can take, which is the opposite of the
                    // current sound mode.
                    switch(soundMode)
                    {
                    case 1:
                        items[2] = "Sound off";
                        itemCount = items.length;
                        selected = 0;
                        return;

                    case 2:
                        items[2] = "Sound on";
                        itemCount = items.length;
                        selected = 0;
                        return;

                    default:
                        itemCount = items.length;
                        selected = 0;
                        return;
                    }

                case 10:
                    items = (new String[] {
                        "Main Menu", "Story Mode", "Action Mode"
                    });
                    break;

                case 20:
                    items = (new String[] {
                        "Main Menu", "Level 1", "Level 2", "Level 3", "Level 4"
                    });
                    break;

                case 99:
                    items = (new String[] {
                        "Continue", "New Game", "Main Menu", "Exit"
                    });
                    break;

                case 1:
                    canvas.textBox.setText("Use Key 2 / 4 / 6 / 8  to navigate.Press 5 to kiss. Press 0 to reload. So pop a breath mint & let's get kissing! ", 20);
                    break;

                case 30:
                    // Sets the page number to 1, the first story page; the 8 and 2 keys later
                    // switch it between 2 and 1 and drawPanel reads it.
                    score = 1;
                    break;

                case 5:
                    score = 1;
                    break;

                case 6:
                    canvas.textBox.setText("Congratulation!All Mission Completed!Thanks For Playing", 20);
                    break;

                case 4:
                    canvas.textBox.setText("Retrieval of" +
                                           " Global Scorecard depends on carrier network and handset compatibility", 20);
                    break;

                }
                // Reached for every screen except 0, which returns above after setting the same
                // two fields.
                itemCount = items.length;
                selected = 0;
            }

            // Clears to black, draws the shared background and title, then the current screen:
            // list screens through drawItems, text screens through drawPanel, the score table and
            // the scorecard notice inline.
            final void drawMenu(Graphics g)
            {
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, canvas.width, canvas.height);
                canvas.drawBackground(g);
                switch(state)
                {
                case 0:
                case 10:
                case 20:
                case 99:
                    drawItems(g, items);
                    return;

                case 1:
                case 5:
                case 6:
                case 30:
                    drawPanel(g);
                    break;

                case 2:
                {
                    // Table rows are 16 pixels apart: separator lines at y 77, 93, 109 and so on,
                    // text at 82, 98, 114; the headings sit above at y 67.
                    TextBox.drawText(g, "Top Score", canvas.width / 2, 54, canvas.fontDark);
                    TextBox.drawText(g, "Top 5", 20, 67, canvas.fontDark);
                    TextBox.drawText(g, "Name", 60, 67, canvas.fontDark);
                    TextBox.drawText(g, "Score", 100, 67, canvas.fontDark);
                    for(int i = 0; i < 5; i++)
                        g.fillRect(10, 25 + 16 * i + 52, 108, 1);

                    for(int j = 0; j < 5; j++)
                    {
                        TextBox.drawText(g, "" + (j + 1), 20, 30 + 16 * j + 52, canvas.fontDark);
                    }

                    for(int k = 0; k < 5; k++)
                    {
                        // Reads exactly five entries, so highScoreNames and highScores must each hold
                        // at least five elements.
                        TextBox.drawText(g, "" + canvas.midlet.highScoreNames[k], 60, 30 + 16 * k + 52, canvas.fontDark);
                    }

                    for(int l = 0; l < 5; l++)
                    {
                        TextBox.drawText(g, "" + canvas.midlet.highScores[l], 100, 30 + 16 * l + 52, canvas.fontDark);
                    }

                    break;
                }
                case 4:
                    canvas.textBox.drawBox(g, 67, 13, canvas.fontDark);
                    // The hints match handleKey case 4: # goes back to the main menu, * opens the
                    // scorecard and starts the fetch.
                    TextBox.drawText(g, "Back(#)", canvas.width - 20, canvas.height - 20, canvas.fontDark);
                    TextBox.drawText(g, "Continue(*)", 30, canvas.height - 20, canvas.fontDark);
                    return;
                }
            }

            // Rows are 15 pixels apart from y 52, and anchor 17 (top and horizontal centre)
            // centres each image and label on x 64. The selected row gets the bright bar plus a
            // marker shifted left by the label length: "Start Game" has 10 characters, so the
            // marker sits at 64 - 10 - 25 = 29.
            private void drawItems(Graphics g, String items[])
            {
                for(int i = 0; i < items.length; i++)
                    if(i == selected)
                    {
                        g.drawImage(canvas.selectorImage, canvas.width / 2, 52 + i * 15, 17);
                        TextBox.drawText(g, items[i], canvas.width / 2, 54 + i * 15, canvas.fontLight);
                        g.drawImage(selectImage, (canvas.width / 2 - items[i].length()) - 25, 52 + i * 15, 17);
                    } else
                    {
                        g.drawImage(dimImage, canvas.width / 2, 52 + i * 15, 17);
                        TextBox.drawText(g, items[i], canvas.width / 2, 54 + i * 15, canvas.fontLight);
                    }
            }

            // Story (30) and about (5) set the text box from the page number on every frame before
            // drawing it; the other text screens draw text that setState set once.
            private void drawPanel(Graphics g)
            {
                switch(state)
                {
                case 30:
                    switch(score)
                    {
                    case 1:
                        canvas.textBox.setText("Welcome to the Casanova Academy of Kissing? Where some of the best kissers of the world have graduated from. Now it's your turn! No more turning the other cheek when ", 20);
                        // Page marker at the bottom: '}' on the first page, '{' on the second; key
                        // 8 moves to page 2 and key 2 back.
                        TextBox.drawText(g, "}", canvas.width / 2, canvas.height - 10, canvas.fontDark);
                        break;

                    case 2:
                        canvas.textBox.setText("it's to a kiss. Put on your best pout.  Get out there & earn your degree as the best pecker in the world! So pop a breath mint & let's get kissing!", 20);
                        TextBox.drawText(g, "{", canvas.width / 2, canvas.height - 10, canvas.fontDark);
                        break;
                    }
                    break;

                }
                switch(state)
                {
                case 5:
                    switch(score)
                    {
                    case 1:
                        canvas.textBox.setText("Did you know that Fugu is a fatal delicacy? Now experience the same heart pounding but yet deliciously", 20);
                        TextBox.drawText(g, "}", canvas.width / 2, canvas.height - 15, canvas.fontDark);
                        break;
                    case 2:
                        canvas.textBox.setText(" prepared menu of games " +
                                               " @www.brightbyte.example. What r u waiting for? Get Hooked!", 20);
                        TextBox.drawText(g, "{", canvas.width / 2, canvas.height - 15, canvas.fontDark);
                        break;
                    }
                    // About draws the box with its own arguments and returns, so the default box
                    // below is not drawn a second time.
                    canvas.textBox.drawBox(g, 58, 11, canvas.fontDark);
                    return;

                default:
                    canvas.textBox.drawBox(g, 57, 10, canvas.fontDark);
                    break;
                }
            }

            // Screens that only go back (1 and 2), the scorecard notice (4) and the run-complete
            // screen (6) are handled here; every other screen goes on to handleCommand.
            final void handleKey(int keyCode)
            {
                switch(state)
                {
                case 1:
                case 2:
                    switch(keyCode)
                    {
                    case KEY_NUM5:
                    case -5:
                        // Assigning state directly skips setState, so items still holds the main
                        // list left there when this screen was opened and the selection stays at
                        // 0.
                        state = 0;
                        break;

                    default:
                        break;
                    }
                    return;

                case 4:
                    switch(keyCode)
                    {
                    case KEY_POUND:
                    case -7:
                        state = 0;
                        break;

                    case KEY_STAR:
                    case -6:
                        // The scorecard screen is made current before the fetch thread starts, so
                        // it shows while the scores load.
                        canvas.midlet.display.setCurrent(canvas.scorecardScreen);
                        // The fetch runs on its own thread, not on the one that delivers keys.
                        new Thread() {
                            public void run()
                            {
                                canvas.scorecardScreen.fetchScores();
                            }
                        }.start();
                        break;
                    default:
                        return;
                    }
                    return;

                case 6:
                    // Any key here moves the canvas to its submit prompt (state 6) with this text
                    // and sets the next run to start at level 1.
                    canvas.textBox.setText("Submit your score to compete with gamers all around the globe. (This feature will depend on carrier networks and handset compatibility)", 20);
                    canvas.state = 6;
                    canvas.levelIndex = 1;
                    return;
                }
                handleCommand(keyCode);
            }

            // Key 5 acts on the selected row of the current list; keys 8 and 2 move the selection
            // with wraparound, or flip the page on the story and about screens.
            private void handleCommand(int keyCode)
            {
                switch(keyCode)
                {
                case KEY_NUM5:
                case -5:
                    switch(state)
                    {
                    case 0:
                        switch(selected)
                        {
                        // Start Game opens the story pages (30), and key 5 on those pages goes to
                        // level 1's objectives.
                        case 0:
                            setState(30);
                            break;
                        case 6:
                            canvas.midlet.exit();
                            return;
                        case 3:
                            setState(2);
                            break;
                        case 4:
                            setState(4);
                            break;
                        case 5:
                            setState(5);
                            break;
                        case 1:
                            setState(1);
                            return;
                        case 2:
                            switch(soundMode)
                            {
                            // Toggling only changes the label in place, without setState, so the
                            // highlight stays on row 2.
                            case 1:
                                items[2] = "Sound on";
                                soundMode = 2;
                                try
                                {
                                    player.stop();
                                }
                                catch(MediaException ignored) { }
                                return;
                            case 2:
                                items[2] = "Sound off";
                                soundMode = 1;
                                try
                                {
                                    player.start();
                                }
                                catch(MediaException ignored){ }
                                return;
                            }
                            return;
                        }
                        break;

                    case 5:
                        switch(keyCode)
                        {
                        case KEY_NUM5:
                        case -5:
                            state = 0;
                            break;

                        default:
                            break;
                        }
                        return;

                    case 10:
                        switch(selected)
                        {
                        case 0:
                            setState(0);
                            break;
                        case 1:
                            setState(30);
                            break;
                        case 2:
                            setState(20);
                            return;
                        }
                        return;

                    case 99:
                        switch(selected)
                        {
                        default:
                            break;
                        case 0:
                            // Continue: paused was switched on when the pause menu opened, so
                            // switching it again resumes play in state 3.
                            canvas.state = 3;
                            canvas.paused = !canvas.paused;
                            break;
                        case 3:
                            canvas.midlet.exit();
                            break;
                        case 1:
                            // New Game replays the current levelIndex from its objectives panel;
                            // score 0 shows its first page.
                            canvas.state = 4;
                            canvas.score = 0;
                            break;
                        case 2:
                            // Main Menu drops the whole run and builds the intro music again,
                            // because the hit sounds in play close and replace the player.
                            canvas.levelIndex = 1;
                            canvas.totalScore = canvas.score = 0;
                            canvas.accuracySum = canvas.bonusSum = canvas.scoreSum = 0;
                            canvas.clearLevel();
                            canvas.menu.setState(0);
                            canvas.stopMusic();
                            canvas.startMusic();
                            // startMusic leaves the new player unstarted, so only sound mode 1
                            // starts it.
                            switch(canvas.soundMode)
                            {
                            case 1:
                                try
                                {
                                    canvas.player.start();
                                }
                                catch(MediaException ignored)
                                {

                                }
                                break;

                            case 2:
                                try
                                {
                                    canvas.player.stop();
                                }
                                catch(MediaException ignored)
                                {

                                }
                                break;
                            }
                            // canvas.menu is this panel, since keyPressed stored it there when
                            // pausing, so the setState(0) above already shows the main menu once
                            // state 1 takes over.
                            canvas.state = 1;
                            break;
                        }
                        break;

                    case 20:
                        switch(selected)
                        {
                        case 0:
                            setState(0);
                            break;
                        default:
                            // The row index equals the level number: row 1 is Level 1, row 4 is
                            // Level 4.
                            canvas.levelIndex = selected;
                            canvas.score = 0;
                            canvas.state = 4;
                            break;
                        }
                        break;

                    // Key 5 on either story page starts level 1's objectives and stops the menu
                    // music.
                    case 30:
                        canvas.state = 4;
                        canvas.score = 0;
                        // Nulling the old banner first lets it be collected before the new image
                        // loads; the same pattern appears wherever images are swapped.
                        canvas.bannerImage = null;
                        canvas.bannerImage = canvas.loadImage("/r/c1.png");
                        canvas.stopMusic();
                        break;
                    }
                    return;

                case KEY_NUM8:
                case -2:
                    switch(state)
                    {
                    case 5:
                    case 30:
                        canvas.score = 2;
                        return;
                    default:
                        // Wraps past the last row to row 0; key 2 below wraps from row 0 to
                        // itemCount - 1.
                        selected = (selected + 1) % itemCount;
                        break;

                    }
                    return;

                case KEY_NUM2:
                case -1:
                    switch(state)
                    {
                    case 5:
                    case 30:
                        canvas.score = 1;
                        break;
                    default:
                        if(--selected < 0)
                            selected += itemCount;
                        break;
                    }
                    break;
                }
            }

        };
    }

    /**
     * Does nothing when called from the loop thread itself; from any other thread it starts a
     * fresh loop thread and records it in thread.
     */
    final void startThread()
    {
        if(Thread.currentThread() != thread)
        {
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Loads the images play needs and centres the cursor at (64, 80); the splash runs it once, at
     * frame 105.
     */
    private void loadGameImages()
    {
        cursorImage = loadImage("/r/cursor.png");
        pressImage = loadImage("/r/press0.png");
        reloadImage = loadImage("/r/reloading.png");
        loveImage = loadImage("/r/love.png");
        // drawHud indexes this array by playerX / 16; with playerX held to -5..110 that gives 0 to
        // 6, since Java division truncates toward zero and -5 / 16 is 0.
        manFrames = new Image[8];
        for(int i = 0; i < manFrames.length; i++)
            manFrames[i] = loadImage("/r/man/m" + i + ".png");

        playerX = width / 2;
        playerY = height / 2;
    }

    /**
     * Keeps the raw MIDI bytes so that a new player can be built from them each time a clip plays.
     */
    private void loadMusic()
    {
        introMidi = readResource("/r/sd/intro.mid");
        kissMidi = readResource("/r/sd/kiss.mid");
        wrongMidi = readResource("/r/sd/wrong.mid");
    }

    /**
     * Builds the looping intro player without starting it; prefetch already takes it through the
     * realized state, and a loop count of -1 repeats it until stopped.
     */
    final void startMusic()
    {
        try
        {
            player = null;
            player = createPlayer(introMidi);
            player.prefetch();
            player.realize();
            player.setLoopCount(-1);
        }catch(MediaException ignored){ }
    }

    /**
     * Draws the bottom status strip, the man figure, the timer box at the top, the cursor and the
     * kiss icons, then the score; during a reload it also refills kisses, one per frame.
     */
    public final void drawHud(Graphics g)
    {
        g.setColor(0xffd800);
        g.fillRect(0, 149, 128, 11);
        g.setColor(0);
        g.fillRect(0, 148, 128, 1);
        // The figure frame follows the cursor: playerX 64 gives 64 / 16 = frame 4, playerX 110
        // gives frame 6.
        g.drawImage(manFrames[playerX / 16], 41, 117, 20);
        g.setColor(0);
        g.fillRect(37, 0, 1, 12);
        g.fillRect(37, 11, 50, 1);
        g.fillRect(87, 0, 1, 12);
        g.setColor(0xffd800);
        g.fillRect(38, 0, 49, 11);
        TextBox.drawText(g, "Time:", width / 2 - 10, 1, fontDark);
        // Timer digits are drawn one at a time: 125 gives 1, 2, 5; 7 gives 0, 7; a negative value
        // shows 00.
        if(timeLeft >= 100)
        {
            TextBox.drawText(g, "" + timeLeft / 100, width / 2 + 5, 1, fontDark);
            TextBox.drawText(g, "" + timeLeft % 100 / 10, width / 2 + 12, 1, fontDark);
            TextBox.drawText(g, "" + timeLeft % 10, width / 2 + 19, 1, fontDark);
        } else
        if(timeLeft >= 0)
        {
            TextBox.drawText(g, "" + timeLeft / 10, width / 2 + 5, 1, fontDark);
            TextBox.drawText(g, "" + timeLeft % 10, width / 2 + 12, 1, fontDark);
        } else
        {
            TextBox.drawText(g, "0", width / 2 + 5, 1, fontDark);
            TextBox.drawText(g, "0", width / 2 + 12, 1, fontDark);
        }
        if(reloading)
        {
            g.drawImage(reloadImage, playerX, playerY, 20);
            // The refill happens while drawing, one kiss per painted frame, so a full reload from
            // 0 takes six frames.
            lives++;
            if(lives >= 6)
                reloading = false;
            for(int i = 0; i < lives; i++)
                g.drawImage(lifeImage, 3 + i * 7, 151, 20);

        } else
        if(lives > 0)
        {
            g.drawImage(cursorImage, playerX, playerY, 20);
            for(int j = 0; j < lives; j++)
                g.drawImage(lifeImage, 3 + j * 7, 151, 20);
        } else
        {
            // With no kisses left (0, or -1 after a press at 0) the press prompt replaces the
            // cursor and no kiss icons are drawn.
            g.drawImage(pressImage, playerX, playerY, 20);
        }
        drawScore(g);
    }

    /**
     * Resets the per-level counters, then for levels 1 to 4 frees the previous level with
     * clearLevel, builds that level's RoundUpdater, whose initializer loads images and fills
     * targets, and sets the time limit: 80 seconds for levels 1 and 2, 120 for 3, 180 for 4. For
     * -1 or any other number only the counters are reset.
     */
    private void loadLevel(int number)
    {
        bonus = accuracy = misses = hits = 0;
        paused = false;
        switch(number)
        {
        case -1:
            break;

        case 1:
            clearLevel();
            // Level 1 has five fixed spots: slots 0 to 3 sit in the scene and slot 4 runs along
            // the top row at a random x. Two targets take turns on them, and used marks which
            // slots are held so the two never share one.
            level = new RoundUpdater(this)
            {
                Image backgrounds[];
                Image zImages[];
                Image yImages[];
                int index;
                int used[];
                int targetX;
                private final GameCanvas canvas;

                {
                    canvas = GameCanvas.this;
                    canvas.pieceFrames0 = new Image[7];
                    for(int i = 0; i < 5; i++)
                        canvas.pieceFrames0[i] = canvas.loadImage("/r/pe/p" + i + "0.png");
                    for(int j = 5; j < canvas.pieceFrames0.length; j++)
                        canvas.pieceFrames0[j] = canvas.loadImage("/r/l1/p" + j + "0.png");

                    canvas.pieceFrames1 = new Image[7];
                    for(int k = 0; k < 5; k++)
                        canvas.pieceFrames1[k] = canvas.loadImage("/r/pe/p" + k + "1.png");
                    for(int l = 5; l < canvas.pieceFrames1.length; l++)
                        canvas.pieceFrames1[l] = canvas.loadImage("/r/l1/p" + l + "1.png");

                    canvas.pieceFrames2 = new Image[4];
                    for(int i1 = 0; i1 < 2; i1++)
                        canvas.pieceFrames2[i1] = canvas.loadImage("/r/pe/p" + i1 + "2.png");
                    for(int j1 = 2; j1 < canvas.pieceFrames2.length; j1++)
                        canvas.pieceFrames2[j1] = canvas.loadImage("/r/l1/p" + j1 + "2.png");

                    // Two background layers: the second is drawn at y 25 over the top row, so only
                    // the strip above it shows the top-row target.
                    backgrounds = new Image[2];
                    backgrounds[0] = canvas.loadImage("/r/l1/bg.png");
                    backgrounds[1] = canvas.loadImage("/r/l1/bg1.png");
                    zImages = new Image[4];
                    for(int k1 = 0; k1 < zImages.length; k1++)
                        zImages[k1] = canvas.loadImage("/r/l1/z" + k1 + ".png");

                    yImages = new Image[4];
                    for(int l1 = 0; l1 < zImages.length; l1++)
                        yImages[l1] = canvas.loadImage("/r/l1/y" + l1 + ".png");

                    used = new int[5];
                    canvas.targets = new int[2][5];
                    for(int i2 = 0; i2 < canvas.targets.length; i2++)
                        canvas.targets[i2][3] = -1;

                    for(int j2 = 0; j2 < canvas.targets.length; j2++)
                        spawnTarget(j2);

                }

                final void paint(Graphics g)
                {
                    // Layer order: far background, top-row target, nearer background, y sprites,
                    // scene targets, then z sprites over them, the HUD and the hit effect last.
                    g.drawImage(backgrounds[0], 0, 0, 20);
                    drawTopRow(g);
                    g.drawImage(backgrounds[1], 0, 25, 20);
                    drawYSprites(g);
                    drawTargets(g);
                    drawZSprites(g);
                    canvas.drawHud(g);
                    canvas.drawSoundEffect(g);
                }

                private void drawYSprites(Graphics g)
                {
                    g.drawImage(yImages[3], 104, 31, 20);
                    g.drawImage(yImages[2], 27, 33, 20);
                    g.drawImage(yImages[1], 74, 77, 20);
                    g.drawImage(yImages[0], 31, 101, 20);
                }

                private void drawZSprites(Graphics g)
                {
                    g.drawImage(zImages[3], 82, 30, 20);
                    g.drawImage(zImages[2], 3, 42, 20);
                    g.drawImage(zImages[1], 75, 75, 20);
                    g.drawImage(zImages[0], 4, 106, 20);
                }

                private void spawnTarget(int index)
                {
                    // Masking with 0x7fffffff clears the sign bit so % 5 gives 0 to 4; every
                    // random value in the levels is picked this way.
                    int slot = (canvas.random.nextInt() & 0x7fffffff) % 5;
                    // If the slot is taken, the countdown is set to -1 and the target stays
                    // hidden, holding no slot. drawTargets keeps counting it down and retries once
                    // it reaches -30.
                    if(slot < 0 || slot > 4 || used[slot] != 0)
                    {
                        canvas.targets[index][0] = -1;
                        canvas.targets[index][3] = -1;
                        return;
                    }
                    canvas.targets[index][3] = slot;
                    used[slot] = 1;
                    switch(slot)
                    {
                    default:
                        // Slots 0 to 3 draw from 7-frame arrays, so the frame is 0 to 6; slot 4
                        // draws from pieceFrames2, which holds 4 frames here.
                        canvas.targets[index][1] = (canvas.random.nextInt() & 0x7fffffff) % 7;
                        break;

                    case 4:
                        canvas.targets[index][1] = (canvas.random.nextInt() & 0x7fffffff) % 4;
                        // One shared targetX serves slot 4, which used lets only one target hold
                        // at a time.
                        targetX = (canvas.random.nextInt() & 0x7fffffff) % 30 + 10;
                        break;
                    }
                    // Countdown in frames: 28 to 57, with 28 to 34 raised to 30, so a target shows
                    // for 30 frames or for 35 to 57.
                    canvas.targets[index][0] = (canvas.random.nextInt() & 0x7fffffff) % 30 + 28;
                    if(canvas.targets[index][0] < 35 && canvas.targets[index][0] > 0)
                        canvas.targets[index][0] = 30;
                }

                private void drawTargets(Graphics g)
                {
                    for(index = 0; index < 2; index++)
                        // Slot 4 is counted down and respawned in drawTopRow.
                        if(canvas.targets[index][3] == 4)
                            continue;
                        else
                        if(canvas.targets[index][0]-- > 0)
                        {
                            // Reached only while the count was above 0 before the decrement; after
                            // that the target stays hidden, still counting down, until -30.
                            switch(canvas.targets[index][3])
                            {
                            case 0:
                                // Slot 0 uses pieceFrames0; slots 1 to 3 share pieceFrames1 at
                                // three different places.
                                g.drawImage(canvas.pieceFrames0[canvas.targets[index][1]], 32, 82, 20);
                                checkHit(index, 39, 86);
                                break;

                            case 1:
                                g.drawImage(canvas.pieceFrames1[canvas.targets[index][1]], 72, 63, 20);
                                checkHit(index, 80, 63);
                                break;

                            case 2:
                                g.drawImage(canvas.pieceFrames1[canvas.targets[index][1]], 21, 25, 20);
                                checkHit(index, 31, 25);
                                break;

                            case 3:
                                g.drawImage(canvas.pieceFrames1[canvas.targets[index][1]], 95, 15, 20);
                                checkHit(index, 103, 21);
                                break;
                            }
                        } else
                        if(canvas.targets[index][0] <= -30)
                        {
                            // Frees the slot before respawning so that the new roll may pick it
                            // again.
                            if(canvas.targets[index][3] >= 0)
                                used[canvas.targets[index][3]] = 0;
                            spawnTarget(index);
                        }

                }

                // A kiss counts only when the 15x15 cursor box overlaps the 20x20 target box, fire
                // is held and lives is not negative. Frames 0 to 4 add 100 and count a hit, the
                // level's own frames subtract 75. Either way the countdown drops to -1, hiding the
                // target for the 29 frames until -30.
                private void checkHit(int index, int x, int y)
                {
                    if(GameCanvas.collides(canvas.playerX, canvas.playerY, 15, 15, x, y, 20, 20) && canvas.firePressed && canvas.lives >= 0)
                        if(canvas.targets[index][1] <= 4)
                        {
                            canvas.score += 100;
                            canvas.targets[index][0] = -1;
                            canvas.playSound(1, x, y + 10);
                            canvas.hits++;
                        } else
                        {
                            canvas.score -= 75;
                            canvas.targets[index][0] = -1;
                            canvas.playSound(-1, x, y + 10);
                        }
                }

                // Handles only targets on slot 4: drawn at (targetX, 11) while counting down and
                // respawned at -30 like the scene slots; its cursor box is inset by 4 pixels and
                // 11x11.
                private void drawTopRow(Graphics g)
                {
                    for(index = 0; index < 2; index++)
                        switch(canvas.targets[index][3])
                        {
                        case 4:
                            if(canvas.targets[index][0]-- > 0)
                                g.drawImage(canvas.pieceFrames2[canvas.targets[index][1]], targetX, 11, 20);
                            else
                            if(canvas.targets[index][0] <= -30)
                            {
                                if(canvas.targets[index][3] >= 0)
                                    used[canvas.targets[index][3]] = 0;
                                spawnTarget(index);
                                continue;
                            }
                            // The collision is tested only while the target shows, not in its
                            // hidden pause.
                            if(canvas.targets[index][0] >= 0 && GameCanvas.collides(canvas.playerX + 4, canvas.playerY + 4, 11, 11, targetX, 11, 20, 20) && canvas.firePressed && canvas.lives >= 0)
                                if(canvas.targets[index][1] <= 1)
                                {
                                    // Top-row frames 0 and 1 come from /r/pe and score; frames 2
                                    // and 3 come from the level folder and cost 75.
                                    canvas.score += 100;
                                    canvas.targets[index][0] = -1;
                                    canvas.playSound(1, targetX, 11);
                                    canvas.hits++;
                                } else
                                {
                                    canvas.score -= 75;
                                    canvas.targets[index][0] = -1;
                                    canvas.playSound(-1, targetX, 11);
                                }
                            break;
                        }

                }

            };
            // Time limits are in seconds; run counts them down.
            timeLeft = 80;
            break;

        case 2:
            clearLevel();
            // Level 2 runs three targets at fixed depths: index 0 lowest (y 85..99), index 1 in
            // the middle (70..79) and index 2 highest (60..69), drawn only in its state 0. Each is
            // timed by an age counter instead of a countdown.
            level = new RoundUpdater(this)
            {
                Image background;
                Image xImages[];
                Image lImages[];
                int frameA;
                int frameB;
                private final GameCanvas canvas;

                {
                    canvas = GameCanvas.this;
                    // frameA counts 9 down to 0 for the x animation, and frameA / 5 picks image 1
                    // and then 0; frameB counts 20 down to 0 for the l animation through frameB /
                    // 11.
                    frameA = 9;
                    frameB = 20;
                    background = canvas.loadImage("/r/l2/bg.png");
                    canvas.pieceFrames0 = new Image[7];
                    for(int i = 0; i < 5; i++)
                        canvas.pieceFrames0[i] = canvas.loadImage("/r/pe/p" + i + "0.png");

                    for(int j = 5; j < canvas.pieceFrames0.length; j++)
                        canvas.pieceFrames0[j] = canvas.loadImage("/r/l2/p" + j + "0.png");

                    canvas.pieceFrames1 = new Image[7];
                    for(int k = 0; k < 5; k++)
                        canvas.pieceFrames1[k] = canvas.loadImage("/r/pe/p" + k + "1.png");

                    for(int l = 5; l < canvas.pieceFrames1.length; l++)
                        canvas.pieceFrames1[l] = canvas.loadImage("/r/l2/p" + l + "1.png");

                    canvas.pieceFrames2 = new Image[1];
                    for(int i1 = 0; i1 < 1; i1++)
                        canvas.pieceFrames2[i1] = canvas.loadImage("/r/l2/p" + i1 + "2.png");

                    xImages = new Image[2];
                    for(int j1 = 0; j1 < 2; j1++)
                        xImages[j1] = canvas.loadImage("/r/l2/x" + (j1 + 1) + ".png");

                    lImages = new Image[2];
                    for(int k1 = 0; k1 < 2; k1++)
                        lImages[k1] = canvas.loadImage("/r/l2/l" + (k1 + 1) + ".png");

                    canvas.targets = new int[3][6];
                    for(int l1 = 0; l1 < canvas.targets.length; l1++)
                        spawnTarget(l1);

                }

                private void spawnTarget(int index)
                {
                    // State 0 or 1 for a live target; -1 later means hidden and waiting to
                    // respawn.
                    canvas.targets[index][0] = (canvas.random.nextInt() & 0x7fffffff) % 2;
                    canvas.targets[index][1] = (canvas.random.nextInt() & 0x7fffffff) % 3 + 1;
                    // Age starts at 20 to 29 and the target shows until it reaches 60, so for 30
                    // to 39 frames.
                    canvas.targets[index][2] = (canvas.random.nextInt() & 0x7fffffff) % 10 + 20;
                    canvas.targets[index][3] = (canvas.random.nextInt() & 0x7fffffff) % 85 + 15;
                    switch(index)
                    {
                    case 0:
                        canvas.targets[index][4] = (canvas.random.nextInt() & 0x7fffffff) % 15 + 85;
                        rollFrame(0);
                        break;

                    case 1:
                        canvas.targets[index][4] = (canvas.random.nextInt() & 0x7fffffff) % 10 + 70;
                        rollFrame(1);
                        break;

                    case 2:
                        // Index 2 gets a y and a frame only in state 0; in state 1 it keeps its
                        // earlier values and updateTarget does not draw it.
                        if(canvas.targets[index][0] == 0)
                        {
                            canvas.targets[index][4] = (canvas.random.nextInt() & 0x7fffffff) % 10 + 60;
                            canvas.targets[index][5] = 0;
                        }
                        break;
                    }
                }

                private void rollFrame(int index)
                {
                    // A y divisible by 3 gives a level frame 5 or 6 that costs points, otherwise a
                    // shared frame 0 to 4 that scores: y 87 gives 87 % 3 = 0 and a penalty frame,
                    // y 88 a scoring one.
                    if(canvas.targets[index][4] % 3 == 0)
                        canvas.targets[index][5] = (canvas.random.nextInt() & 0x7fffffff) % 2 + 5;
                    else
                        canvas.targets[index][5] = (canvas.random.nextInt() & 0x7fffffff) % 5;
                }

                final void paint(Graphics g)
                {
                    // Draw order puts index 2 behind index 1, the l animation in front of both,
                    // and index 0 last, so the lowest target is nearest.
                    g.drawImage(background, 0, 0, 20);
                    g.drawImage(xImages[frameA / 5], 20, 83, 20);
                    if(frameA <= 0)
                        frameA = 9;
                    else
                        frameA--;
                    updateTarget(g, 2);
                    updateTarget(g, 1);
                    g.drawImage(lImages[frameB / 11], 90, 36, 20);
                    if(frameB <= 0)
                        frameB = 20;
                    else
                        frameB--;
                    updateTarget(g, 0);
                    canvas.drawHud(g);
                    canvas.drawSoundEffect(g);
                }

                // Ages the target one step per frame: it shows while age is below 60, then becomes
                // state -1 with its position moved to -1000 so collides cannot match it, and
                // respawns once age passes 95.
                private void updateTarget(Graphics g, int index)
                {
                    canvas.targets[index][2]++;
                    switch(canvas.targets[index][0])
                    {
                    case -1:
                        if(canvas.targets[index][2] > 95)
                            spawnTarget(index);
                        break;

                    default:
                        if(canvas.targets[index][2] < 60)
                        {
                            switch(index)
                            {
                            case 0:
                                g.drawImage(canvas.pieceFrames0[canvas.targets[index][5]], canvas.targets[index][3], canvas.targets[index][4], 20);
                                break;

                            case 1:
                                g.drawImage(canvas.pieceFrames1[canvas.targets[index][5]], canvas.targets[index][3], canvas.targets[index][4], 20);
                                break;

                            case 2:
                                if(canvas.targets[index][0] == 0)
                                    g.drawImage(canvas.pieceFrames2[canvas.targets[index][5]], canvas.targets[index][3], canvas.targets[index][4], 20);
                                break;
                            }
                        } else
                        {
                            canvas.targets[index][0] = -1;
                            canvas.targets[index][4] = canvas.targets[index][3] = -1000;
                        }
                        // Tested on every frame the target is not hidden, with the cursor box
                        // inset by 4 against a 16x25 target box.
                        if(GameCanvas.collides(canvas.playerX + 4, canvas.playerY + 4, 11, 11, canvas.targets[index][3], canvas.targets[index][4], 16, 25) && canvas.firePressed && canvas.lives >= 0)
                        {
                            switch(index)
                            {
                            case 0:
                            case 1:
                                if(canvas.targets[index][5] <= 4)
                                {
                                    canvas.score += 100;
                                    canvas.hits++;
                                    // The hit effect is placed below the target's top edge: 25
                                    // pixels down for a kiss, 52 for a penalty.
                                    canvas.playSound(1, canvas.targets[index][3], canvas.targets[index][4] + 25);
                                } else
                                {
                                    canvas.score -= 75;
                                    canvas.playSound(-1, canvas.targets[index][3], canvas.targets[index][4] + 52);
                                }
                                break;

                            case 2:
                                canvas.score -= 75;
                                canvas.playSound(-1, canvas.targets[index][3], canvas.targets[index][4] + 52);
                                break;
                            }
                            canvas.targets[index][0] = -1;
                            canvas.targets[index][4] = canvas.targets[index][3] = -1000;
                            // Age 65 after a hit leaves 31 frames before age passes 95 and the
                            // target respawns.
                            canvas.targets[index][2] = 65;
                        }
                        break;
                    }
                }

            };
            timeLeft = 80;
            break;

        case 3:
            clearLevel();
            // Level 3 uses level 2's age scheme in one loop with no foreground animations; targets
            // sit at y 70..84, 65..74 and 55..69 with x 15..104 and respawn once age reaches 105.
            level = new RoundUpdater(this)
            {
                Image background;
                int index;
                private final GameCanvas canvas;

                {
                    canvas = GameCanvas.this;
                    background = canvas.loadImage("/r/l3/bg.png");
                    // Only six frames here, so the one level frame of pieceFrames0 is index 5.
                    canvas.pieceFrames0 = new Image[6];
                    for(int i = 0; i < 5; i++)
                        canvas.pieceFrames0[i] = canvas.loadImage("/r/pe/p" + i + "0.png");
                    for(int j = 5; j < canvas.pieceFrames0.length; j++)
                        canvas.pieceFrames0[j] = canvas.loadImage("/r/l3/p" + j + "0.png");

                    canvas.pieceFrames1 = new Image[7];
                    for(int k = 0; k < 5; k++)
                        canvas.pieceFrames1[k] = canvas.loadImage("/r/pe/p" + k + "1.png");

                    for(int l = 5; l < canvas.pieceFrames1.length; l++)
                        canvas.pieceFrames1[l] = canvas.loadImage("/r/l3/p" + l + "1.png");

                    canvas.pieceFrames2 = new Image[1];
                    for(int i1 = 0; i1 < 1; i1++)
                        canvas.pieceFrames2[i1] = canvas.loadImage("/r/l3/p" + i1 + "2.png");

                    canvas.targets = new int[3][6];
                    for(int j1 = 0; j1 < canvas.targets.length; j1++)
                        spawnTarget(j1);
                }

                private void spawnTarget(int index)
                {
                    canvas.targets[index][0] = (canvas.random.nextInt() & 0x7fffffff) % 2;
                    canvas.targets[index][1] = (canvas.random.nextInt() & 0x7fffffff) % 3 + 1;
                    canvas.targets[index][2] = (canvas.random.nextInt() & 0x7fffffff) % 10 + 20;
                    canvas.targets[index][3] = (canvas.random.nextInt() & 0x7fffffff) % 90 + 15;
                    switch(index)
                    {
                    case 0:
                        canvas.targets[index][4] = (canvas.random.nextInt() & 0x7fffffff) % 15 + 70;
                        rollFrame(0);
                        break;

                    case 1:
                        canvas.targets[index][4] = (canvas.random.nextInt() & 0x7fffffff) % 10 + 65;
                        rollFrame(1);
                        break;

                    case 2:
                        if(canvas.targets[index][0] == 0)
                        {
                            canvas.targets[index][4] = (canvas.random.nextInt() & 0x7fffffff) % 15 + 55;
                            canvas.targets[index][5] = 0;
                        }
                        break;
                    }
                }

                private void rollFrame(int index)
                {
                    // Every fourth y gives a penalty frame: index 0 then always gets frame 5 and
                    // index 1 frame 5 or 6; y 72 gives 72 % 4 = 0, a penalty frame.
                    switch(index)
                    {
                    case 0:
                        if(canvas.targets[index][4] % 4 == 0)
                            canvas.targets[index][5] = 5;
                        else
                            canvas.targets[index][5] = (canvas.random.nextInt() & 0x7fffffff) % 5;
                        break;

                    case 1:
                        if(canvas.targets[index][4] % 4 == 0)
                            canvas.targets[index][5] = (canvas.random.nextInt() & 0x7fffffff) % 2 + 5;
                        else
                            canvas.targets[index][5] = (canvas.random.nextInt() & 0x7fffffff) % 5;
                        break;

                    }
                }

                final void paint(Graphics g)
                {
                    g.drawImage(background, 0, 0, 20);
                    drawTargets(g);
                    canvas.drawHud(g);
                    canvas.drawSoundEffect(g);
                }

                private void drawTargets(Graphics g)
                {
                    // Targets update from index 2 down to 0, so lower targets are drawn over
                    // higher ones.
                    for(index = canvas.targets.length - 1; index >= 0; index--)
                    {
                        canvas.targets[index][2]++;
                        switch(canvas.targets[index][0])
                        {
                        case -1:
                            if(canvas.targets[index][2] >= 105)
                                spawnTarget(index);
                            break;

                        default:
                            if(canvas.targets[index][2] < 60)
                            {
                                switch(index)
                                {
                                case 0:
                                    g.drawImage(canvas.pieceFrames0[canvas.targets[index][5]], canvas.targets[index][3], canvas.targets[index][4], 20);
                                    break;

                                case 1:
                                    g.drawImage(canvas.pieceFrames1[canvas.targets[index][5]], canvas.targets[index][3], canvas.targets[index][4], 20);
                                    break;

                                case 2:
                                    // Index 2's frame is always 0 here, since spawnTarget only
                                    // ever sets it to 0 and the array starts zeroed; any kiss on
                                    // it costs 75.
                                    g.drawImage(canvas.pieceFrames2[canvas.targets[index][5]], canvas.targets[index][3], canvas.targets[index][4], 20);
                                    break;
                                }
                            }else
                            {
                                canvas.targets[index][0] = -1;
                                canvas.targets[index][4] = canvas.targets[index][3] = -1000;
                            }
                            if(GameCanvas.collides(canvas.playerX + 4, canvas.playerY + 4, 11, 11, canvas.targets[index][3], canvas.targets[index][4], 16, 25) && canvas.firePressed && canvas.lives >= 0)
                            {
                                switch(index)
                                {
                                case 0:
                                case 1:
                                    if(canvas.targets[index][5] <= 4)
                                    {
                                        canvas.score += 100;
                                        canvas.hits++;
                                        canvas.playSound(1, canvas.targets[index][3], canvas.targets[index][4] + 25);
                                    } else
                                    {
                                        canvas.score -= 75;
                                        canvas.playSound(-1, canvas.targets[index][3], canvas.targets[index][4] + 52);
                                    }
                                    break;

                                case 2:
                                    canvas.score -= 75;
                                    canvas.playSound(-1, canvas.targets[index][3], canvas.targets[index][4] + 52);
                                    break;
                                }
                                canvas.targets[index][0] = -1;
                                canvas.targets[index][4] = canvas.targets[index][3] = -1000;
                                // Age 65 after a hit leaves 40 frames until the respawn at 105.
                                canvas.targets[index][2] = 65;
                            }
                            break;
                        }
                    }

                }

            };
            timeLeft = 120;
            break;

        case 4:
            clearLevel();
            // Level 4 runs four targets: three at y 85..99, 70..79 and 64..78, and a fourth along
            // the top at y 2 on one of four fixed x positions; targets show until age 66 and
            // respawn at 122.
            level = new RoundUpdater(this)
            {
                Image background;
                int index;
                private final GameCanvas canvas;

                {
                    canvas = GameCanvas.this;
                    background = canvas.loadImage("/r/l4/bg.png");
                    canvas.pieceFrames0 = new Image[8];
                    for(int i = 0; i < 5; i++)
                        canvas.pieceFrames0[i] = canvas.loadImage("/r/pe/p" + i + "0.png");

                    for(int j = 5; j < canvas.pieceFrames0.length; j++)
                        canvas.pieceFrames0[j] = canvas.loadImage("/r/l4/p" + j + "0.png");

                    canvas.pieceFrames1 = new Image[8];
                    for(int k = 0; k < 5; k++)
                        canvas.pieceFrames1[k] = canvas.loadImage("/r/pe/p" + k + "1.png");

                    for(int l = 5; l < canvas.pieceFrames1.length; l++)
                        canvas.pieceFrames1[l] = canvas.loadImage("/r/l4/p" + l + "1.png");

                    canvas.pieceFrames2 = new Image[2];
                    for(int i1 = 0; i1 < 2; i1++)
                        canvas.pieceFrames2[i1] = canvas.loadImage("/r/l4/p" + i1 + "2.png");

                    canvas.targets = new int[4][6];
                    for(int j1 = 0; j1 < canvas.targets.length; j1++)
                        spawnTarget(j1);

                }

                private void spawnTarget(int index)
                {
                    canvas.targets[index][0] = (canvas.random.nextInt() & 0x7fffffff) % 2;
                    canvas.targets[index][1] = (canvas.random.nextInt() & 0x7fffffff) % 3 + 1;
                    canvas.targets[index][2] = (canvas.random.nextInt() & 0x7fffffff) % 10 + 20;
                    canvas.targets[index][3] = (canvas.random.nextInt() & 0x7fffffff) % 90 + 15;
                    switch(index)
                    {
                    case 0:
                        canvas.targets[index][4] = (canvas.random.nextInt() & 0x7fffffff) % 15 + 85;
                        rollFrame(0);
                        break;

                    case 1:
                        canvas.targets[index][4] = (canvas.random.nextInt() & 0x7fffffff) % 10 + 70;
                        rollFrame(1);
                        break;

                    case 2:
                        canvas.targets[index][4] = (canvas.random.nextInt() & 0x7fffffff) % 15 + 64;
                        rollFrame(2);
                        break;

                    case 3:
                        // Index 3 uses its random x only to choose a spot: x 42 gives 42 % 4 = 2,
                        // so x becomes 102.
                        canvas.targets[index][4] = 2;
                        canvas.targets[index][5] = (canvas.random.nextInt() & 0x7fffffff) % 2;
                        switch(canvas.targets[index][3] % 4)
                        {
                        case 0:
                            canvas.targets[index][3] = 5;
                            break;

                        case 1:
                            canvas.targets[index][3] = 80;
                            break;

                        case 2:
                            canvas.targets[index][3] = 102;
                            break;

                        case 3:
                            canvas.targets[index][3] = 111;
                            break;
                        }
                        break;
                    }
                }

                private void rollFrame(int index)
                {
                    // A y divisible by 3 picks level frame 5, 6 or 7 of the eight, otherwise a
                    // shared frame 0 to 4.
                    if(canvas.targets[index][4] % 3 == 0)
                        canvas.targets[index][5] = (canvas.random.nextInt() & 0x7fffffff) % 3 + 5;
                    else
                        canvas.targets[index][5] = (canvas.random.nextInt() & 0x7fffffff) % 5;
                }

                final void paint(Graphics g)
                {
                    g.drawImage(background, 0, 0, 20);
                    drawTargets(g);
                    canvas.drawHud(g);
                    canvas.drawSoundEffect(g);
                }

                private void drawTargets(Graphics g)
                {
                    for(index = canvas.targets.length - 1; index >= 0; index--)
                    {
                        canvas.targets[index][2]++;
                        switch(canvas.targets[index][0])
                        {
                        case -1:
                            if(canvas.targets[index][2] >= 122)
                                spawnTarget(index);
                            break;

                        default:
                            if(canvas.targets[index][2] < 66)
                            {
                                switch(index)
                                {
                                case 0:
                                    g.drawImage(canvas.pieceFrames0[canvas.targets[index][5]], canvas.targets[index][3], canvas.targets[index][4], 20);
                                    break;

                                case 1:
                                case 2:
                                    g.drawImage(canvas.pieceFrames1[canvas.targets[index][5]], canvas.targets[index][3], canvas.targets[index][4], 20);
                                    break;

                                case 3:
                                    g.drawImage(canvas.pieceFrames2[canvas.targets[index][5]], canvas.targets[index][3], canvas.targets[index][4], 20);
                                    break;
                                }
                            } else
                            {
                                canvas.targets[index][0] = -1;
                                canvas.targets[index][4] = canvas.targets[index][3] = -1000;
                            }
                            if(GameCanvas.collides(canvas.playerX + 4, canvas.playerY + 4, 11, 11, canvas.targets[index][3], canvas.targets[index][4], 16, 25) && canvas.firePressed && canvas.lives >= 0)
                            {
                                switch(index)
                                {
                                case 0:
                                case 1:
                                case 2:
                                    if(canvas.targets[index][5] <= 4)
                                    {
                                        canvas.score += 100;
                                        canvas.hits++;
                                        canvas.playSound(1, canvas.targets[index][3], canvas.targets[index][4] + 25);
                                    } else
                                    {
                                        canvas.score -= 75;
                                        canvas.playSound(-1, canvas.targets[index][3], canvas.targets[index][4] + 52);
                                    }
                                    break;

                                // Index 3 always costs points, since both of its frames load from
                                // the level folder.
                                case 3:
                                    canvas.score -= 75;
                                    canvas.playSound(-1, canvas.targets[index][3], canvas.targets[index][4] + 52);
                                    break;
                                }
                                canvas.targets[index][0] = -1;
                                canvas.targets[index][4] = canvas.targets[index][3] = -1000;
                                // Age 65 after a kiss leaves 57 frames until the respawn at 122.
                                canvas.targets[index][2] = 65;
                            }
                            break;
                        }
                    }

                }

            };
            timeLeft = 180;
            break;
        }
    }

    /**
     * Drops every per-level reference before System.gc so the old images can be freed before the
     * next level loads; also refills kisses to 6 and clears the hit effect. loadLevel calls it,
     * and the transition also calls it one step before loading.
     */
    final void clearLevel()
    {
        level = null;
        pieceFrames0 = null;
        pieceFrames1 = null;
        pieceFrames2 = null;
        targets = null;
        submitForm = null;
        countrySelector = null;
        lives = 6;
        reloading = false;
        soundY = soundX = soundTicks = soundType = 0;
        System.gc();
    }

    /**
     * repaint only queues a paint request; paint runs later on the system's event thread.
     */
    private void refresh()
    {
        repaint();
    }

    /**
     * Draws the current screen and advances its timers; each call counts as one frame, and run
     * asks for about one every 60 ms.
     */
    @Override
    public final void paint(Graphics g)
    {
        switch(state)
        {
        case 0:
            // The intro image is held for 20 frames, then the menu opens; it stays as the penalty mark.
            g.drawImage(introImage, 0, 0, 20);
            frameCounter++;
            if(frameCounter >= 20)
            {
                state = 1;
                frameCounter = 0;
            }
            break;

        // The loading bar is frameCounter - 5 pixels wide. The extra steps make it move two per
        // frame from 11 to 15 and 61 to 90 and cancel out from 16 to 60, so it reaches its full
        // 100 pixels at 105.
        case 9:
            g.setColor(0xffffff);
            g.fillRect(0, 0, width, height);
            g.drawImage(bannerImage, width / 2, height / 2, 3);
            frameCounter++;
            if(frameCounter < 105)
            {
                g.setColor(0, 0, 0);
                g.fillRect((width - 100) / 2, height - 15, 100, 5);
            }
            if(frameCounter <= 105 && frameCounter >= 5)
            {
                if(frameCounter > 10 && frameCounter <= 90)
                    frameCounter++;
                if(frameCounter > 15 && frameCounter <= 60)
                    frameCounter--;
                g.setColor(0xff0000);
                g.fillRect((width - 100) / 2, height - 15, frameCounter - 5, 5);
            }
            // From 91 on frameCounter moves by one per frame, so it lands exactly on 105 and on
            // 140.
            switch(frameCounter)
            {
            // At 140 the intro screen begins and the prepared intro music starts.
            case 140:
                state = 0;
                frameCounter = 0;
                bannerImage = null;
                try
                {
                    player.start();
                }catch(MediaException ignored){ }
                break;

            // At 105 the game images load behind the full bar, and a new banner shows until 140.
            case 105:
                bannerImage = null;
                bannerImage = loadImage("/r/g2w.png");
                loadGameImages();
                break;
            }
            break;

        case 1:
            menu.drawMenu(g);
            break;

        case 2:
            return;

        // The level code draws targets and tests kisses inside paint, then update runs for the
        // same frame.
        case 3:
            if(!paused)
            {
                level.paint(g);
                level.update();
                return;
            } else
            {
                // While paused the level is neither drawn nor updated; only the PAUSE banner is
                // painted.
                g.drawImage(selectorImage, width / 2, height / 2 - 21, 17);
                g.setColor(0xffffff);
                TextBox.drawText(g, "PAUSE", width / 2, (height / 2) - 18, fontDark);
                return;
            }

        case 4:
            drawBackground(g);
            drawLevelPanel(g);
            if(transitioning)
            {
                // Steps of 5 reach 20, 40 and 60 exactly only if frameCounter is a multiple of 5
                // when the transition begins, as the 0 left by earlier screens is.
                frameCounter += 5;
                switch(frameCounter)
                {
                case 20:
                    // Unloading at 20 and loading at 40 happen on separate frames, so the old
                    // level's images can be freed before the new ones load.
                    clearLevel();
                    break;

                case 40:
                    loadLevel(levelIndex);
                    break;

                case 60:
                    state = 3;
                    frameCounter = 0;
                    transitioning = false;
                    // The menu is dropped for play; keyPressed builds the pause menu on demand.
                    menu = null;
                    // score held the objectives page number; resetting it starts the level at zero
                    // points.
                    score = 0;
                    System.gc();
                    break;
                }
                g.setColor(0);
                // The loading bar grows 10 pixels per step and reaches 120 at the end.
                g.fillRect(20, height - 15, frameCounter * 2, 5);
            }
            break;

        case 5:
            frameCounter++;
            drawBackground(g);
            switch(levelResult)
            {
            case 1:
                TextBox.drawText(g, "COURSE COMPLETED", width / 2, 62, fontDark);
                break;

            default:
                break;
            }
            TextBox.drawText(g, "ACCURACY", width / 2 - 20, 80, fontDark);
            TextBox.drawText(g, accuracy + "%", width / 2 + 36, 80, fontDark);
            TextBox.drawText(g, "Level Score:", width / 2 - 15, 96, fontDark);
            g.fillRect(width / 2 + 20, 95, 40, 10);
            TextBox.drawText(g, "" + score, width / 2 + 36, 96, fontLight);
            TextBox.drawText(g, "Bonus:", width / 2 - 32, 113, fontDark);
            g.fillRect(width / 2 + 20, 112, 40, 10);
            TextBox.drawText(g, "" + bonus, width / 2 + 36, 113, fontLight);
            TextBox.drawText(g, "Total Score:", width / 2 - 15, 129, fontDark);
            g.fillRect(width / 2 + 20, 129, 40, 10);
            TextBox.drawText(g, "" + totalScore, width / 2 + 36, 130, fontLight);
            switch(frameCounter)
            {
            // At frame 15 a failed level loads the game-over images that state 7 draws.
            case 15:
                switch(levelResult)
                {
                case -1:
                    resultImage = null;
                    resultImage = loadImage("/r/go.png");
                    bannerImage = null;
                    bannerImage = loadImage("/r/go_h.png");
                    System.gc();
                    break;
                default:
                    break;
                }
                break;

            }
            if(frameCounter >= 20)
            {
                // At 25 it steps back to 24, so frameCounter settles on 24, and keyPressed waits
                // for that value before taking key 5.
                switch(frameCounter)
                {
                case 25:
                    frameCounter--;
                    break;
                }
                return;
            }
            break;

        case 6:
            drawHintBar(g);
            return;

        // Failed screen: frameCounter climbs to 6 and steps back, settling on 5, the value
        // keyPressed needs before key 5 moves on.
        case 7:
            frameCounter++;
            g.drawImage(menuBackground, 0, 0, 20);
            g.drawImage(bannerImage, 67, 2, 20);
            g.drawImage(resultImage, 5, 10, 20);
            TextBox.drawText(g, "TSK TSK...", width / 2 - 25, 66, fontDark);
            TextBox.drawText(g, "YOU FAILED!!", width / 2 - 20, 77, fontDark);
            TextBox.drawText(g, "Looks Like you need", width / 2 - 5, 87, fontDark);
            TextBox.drawText(g, " more practice to ", width / 2 - 12, 97, fontDark);
            TextBox.drawText(g, " pass with flying ", width / 2 - 16, 107, fontDark);
            TextBox.drawText(g, " colours!! ", width / 2 - 28, 117, fontDark);
            TextBox.drawText(g, "Your Score", width / 2 - 25, 135, fontDark);
            g.setColor(0);
            g.fillRect(68, 133, 45, 15);
            TextBox.drawText(g, "" + totalScore, width / 2 + 22, 135, fontLight);
            switch(frameCounter)
            {
            case 2:
                return;
            case 6:
                frameCounter--;
                break;
            }
            return;

        case 10:
            countrySelector.paint(g);
            return;

        // Shows averages over the four levels: a score sum of 9000 shows 2250.
        case 11:
            g.drawImage(resultBackground, 0, 0, 20);
            TextBox.drawText(g, accuracySum / 4 + "%", width / 2 + 20, 70, fontDark);
            // Sums from 0 to 3 print unchanged, since % 4 leaves them as they are.
            if(scoreSum < 4)
                TextBox.drawText(g, "" + scoreSum % 4, width / 2 + 20, 87, fontDark);
            else
                TextBox.drawText(g, "" + scoreSum / 4, width / 2 + 20, 87, fontDark);
            if(bonusSum < 4)
                TextBox.drawText(g, "" + bonusSum % 4, width / 2 + 20, 105, fontDark);
            else
                TextBox.drawText(g, "" + bonusSum / 4, width / 2 + 20, 105, fontDark);
            TextBox.drawText(g, "" + totalScore, width / 2 + 20, 120, fontDark);
            return;

        // Shows resultImage with its bottom centre at the screen centre (anchor 33) for 20 frames,
        // then switches to the results screen.
        case 100:
            g.drawImage(resultImage, width / 2, height / 2, 33);
            frameCounter++;
            if(frameCounter >= 20)
            {
                state = 5;
                frameCounter = 0;
                resultImage = null;
            }
            break;

        // Waits the same 20 frames as state 100 without drawing, then goes to the results screen.
        case 101:
            frameCounter++;
            if(frameCounter >= 20)
            {
                state = 5;
                frameCounter = 0;
                resultImage = null;
            }
            break;

        case 102:
            g.drawImage(resultBackground, width / 2, height / 2, 33);
            break;
        }
    }

    /**
     * Submit prompt: # sends the score without a country, * opens the country picker, as
     * keyPressed state 6 handles them.
     */
    private void drawHintBar(Graphics g)
    {
        drawBackground(g);
        textBox.drawBox(g, 55, 11, fontDark);
        TextBox.drawText(g, "Back(#)", width - 20, height - 15, fontDark);
        TextBox.drawText(g, "Continue(*)", 30, height - 15, fontDark);
    }

    /**
     * Only levels 1 to 4 have objectives; any other levelIndex leaves just the background.
     */
    private void drawLevelPanel(Graphics g)
    {
        switch(levelIndex)
        {
        default:
            break;

        case 1:
        case 2:
        case 3:
        case 4:
            drawObjectives(g);
            break;

        }
    }

    /**
     * Each level has two pages picked by score, 0 for the objective and 1 for the penalty list,
     * plus the target points bar; level 4's bar sits 4 pixels lower under its longer first page.
     */
    private void drawObjectives(Graphics g)
    {
        switch(levelIndex)
        {
        case 1:
            switch(score)
            {
            case 0:
                TextBox.drawText(g, "  THE CAFE           ", 60, 53, fontDark);
                TextBox.drawText(g, "Your Objective:      ", 65, 68, fontDark);
                TextBox.drawText(g, "Kiss the hot girls and", 70, 83, fontDark);
                TextBox.drawText(g, "to pass score points ", 70, 93, fontDark);
                TextBox.drawText(g, "with flying colours. ", 65, 103, fontDark);
                TextBox.drawText(g, "}", width - 20, 122, fontDark);
                break;

            case 1:
                TextBox.drawText(g, "Negative Marks for ", 65, 53, fontDark);
                TextBox.drawText(g, "Kissing...         ", 59, 62, fontDark);
                TextBox.drawText(g, "-Ugly waiters       ", 65, 73, fontDark);
                TextBox.drawText(g, "-The fat pimply geek", 67, 85, fontDark);
                TextBox.drawText(g, "-Large & hungry love", 70, 97, fontDark);
                TextBox.drawText(g, " struck aunty.      ", 70, 109, fontDark);
                TextBox.drawText(g, "{", width - 20, 122, fontDark);
                break;
            }
            g.setColor(0xffffff);
            g.fillRect(15, 133, 42, 15);
            TextBox.drawText(g, "Target  ", 42, 136, fontDark);
            g.setColor(0);
            g.fillRect(57, 133, 60, 15);
            TextBox.drawText(g, "1500 points", 87, 136, fontLight);
            break;

        case 2:
            switch(score)
            {
            case 0:
                TextBox.drawText(g, "  DISCO DUDE         ", 60, 53, fontDark);
                TextBox.drawText(g, "Your Objective:      ", 65, 68, fontDark);
                TextBox.drawText(g, "Kiss the hot girls and", 70, 83, fontDark);
                TextBox.drawText(g, "to pass score points ", 70, 93, fontDark);
                TextBox.drawText(g, "with flying colours. ", 65, 103, fontDark);
                TextBox.drawText(g, "}", width - 20, 122, fontDark);
                break;

            case 1:
                TextBox.drawText(g, "Negative Marks for ", 65, 53, fontDark);
                TextBox.drawText(g, "Kissing...         ", 59, 62, fontDark);
                TextBox.drawText(g, "-Ugly waiters        ", 65, 71, fontDark);
                TextBox.drawText(g, "-Bouncers            ", 67, 83, fontDark);
                TextBox.drawText(g, "-Hippie Male Dancers ", 70, 95, fontDark);
                TextBox.drawText(g, " that look like women.", 70, 107, fontDark);
                TextBox.drawText(g, "{", width - 20, 122, fontDark);
                break;
            }
            g.setColor(0xffffff);
            g.fillRect(15, 133, 42, 15);
            TextBox.drawText(g, "Target  ", 42, 136, fontDark);
            g.setColor(0);
            g.fillRect(57, 133, 60, 15);
            TextBox.drawText(g, "2000 points", 87, 136, fontLight);
            break;

        case 3:
            switch(score)
            {
            case 0:
                TextBox.drawText(g, "  MOVIE JUNKIE       ", 60, 53, fontDark);
                TextBox.drawText(g, "Your Objective:      ", 65, 68, fontDark);
                TextBox.drawText(g, "Kiss the hot girls and", 70, 83, fontDark);
                TextBox.drawText(g, "to pass score points ", 70, 93, fontDark);
                TextBox.drawText(g, "with flying colours. ", 65, 103, fontDark);
                TextBox.drawText(g, "}", width - 20, 122, fontDark);
                break;

            case 1:
                TextBox.drawText(g, "Negative Marks for ", 65, 53, fontDark);
                TextBox.drawText(g, "Kissing...         ", 59, 62, fontDark);
                TextBox.drawText(g, "-The usher ugly girls", 65, 71, fontDark);
                TextBox.drawText(g, "-The envious old man ", 67, 83, fontDark);
                TextBox.drawText(g, "-The fat lady who can't", 70, 95, fontDark);
                TextBox.drawText(g, " resist your charm.  ", 70, 107, fontDark);
                TextBox.drawText(g, "{", width - 20, 122, fontDark);
                break;
            }
            g.setColor(0xffffff);
            g.fillRect(15, 133, 42, 15);
            TextBox.drawText(g, "Target  ", 42, 136, fontDark);
            g.setColor(0);
            g.fillRect(57, 133, 60, 15);
            TextBox.drawText(g, "3000 points", 87, 136, fontLight);
            break;

        case 4:
            switch(score)
            {
            case 0:
                TextBox.drawText(g, "THE CASANOVA ACADEMY", 60, 52, fontDark);
                TextBox.drawText(g, " FINALS             ", 60, 62, fontDark);
                TextBox.drawText(g, "Your Objective:      ", 58, 76, fontDark);
                TextBox.drawText(g, "Kiss the hot girls    ", 62, 87, fontDark);
                TextBox.drawText(g, " and score points To  ", 62, 99, fontDark);
                TextBox.drawText(g, " graduate.with flying ", 59, 111, fontDark);
                TextBox.drawText(g, " colours.             ", 57, 123, fontDark);
                TextBox.drawText(g, "}", width - 20, 126, fontDark);
                break;

            case 1:
                TextBox.drawText(g, "Negative Marks for ", 65, 53, fontDark);
                TextBox.drawText(g, "Kissing...         ", 59, 62, fontDark);
                TextBox.drawText(g, "-The sweeper         ", 58, 75, fontDark);
                TextBox.drawText(g, "-The watchman,ugly girls", 67, 87, fontDark);
                TextBox.drawText(g, "-The dean of the,    ", 58, 99, fontDark);
                TextBox.drawText(g, " academy Dr. Mojo    ", 60, 111, fontDark);
                TextBox.drawText(g, "{", width - 20, 126, fontDark);
                break;
            }
            g.setColor(0xffffff);
            g.fillRect(15, 137, 42, 15);
            TextBox.drawText(g, "Target  ", 42, 140, fontDark);
            g.setColor(0);
            g.fillRect(57, 137, 60, 15);
            TextBox.drawText(g, "4000 points", 87, 140, fontLight);
            break;
        }
    }

    /**
     * Routes keys by canvas state; the negative codes are the device's arrow, select and soft
     * keys, each paired with a number key (-5 with 5, -1 with 2, -2 with 8, -3 with 4, -4 with 6,
     * -6 with *, -7 with #).
     */
    public final void keyPressed(int keyCode)
    {
        switch(state)
        {
        case 4:
            switch(keyCode)
            {
            case KEY_NUM5:
            case -5:
                // From here paint runs the unload, load and start sequence.
                transitioning = true;
                break;

            case KEY_NUM8:
            // score serves as the objectives page: 8 shows the penalty list, 2 the objective.
            case -2:
                score = 1;
                break;

            case KEY_NUM2:
            case -1:
                score = 0;
                break;
            }
            return;

        case 1:
            menu.handleKey(keyCode);
            return;

        case 3:
            // -7 toggles pause in place; -6 opens the pause menu over play.
            if(keyCode == -7)
            {
                paused = !paused;
                return;
            }
            if(keyCode == -6)
            {
                // menu is null after the transition into play, so the pause menu is built on first
                // use and reused afterwards.
                if(menu == null)
                    menu = createMenu(99);
                else
                    menu.setState(99);

                // paused stays true while the menu shows, which also stops the timer in run.
                paused = !paused;
                state = 1;
                return;
            }
            // Only one direction is stored: a second key replaces the first, and moveCursor
            // applies it.
            if(keyCode == KEY_NUM6 || keyCode == -4)
                keyMask = 16;
            else
            if(keyCode == KEY_NUM4 || keyCode == -3)
                keyMask = 8;
            else
            if(keyCode == KEY_NUM2 || keyCode == -1)
                keyMask = 128;
            else
            if(keyCode == KEY_NUM8 || keyCode == -2)
                keyMask = 64;
            else
            if(keyCode == KEY_NUM0)
            {
                // A reload starts only below six kisses and not during a reload; drawHud completes
                // it.
                if(lives < 6 && !reloading)
                    reloading = true;
                return;
            }
            if(keyCode == KEY_NUM5 || keyCode == -5)
            {
                // Every press counts as a miss, including presses that kiss; hits are counted by
                // the level code. A kiss is used only while lives is at least 0 and no reload
                // runs.
                firePressed = true;
                misses++;
                if(lives >= 0 && !reloading)
                    lives--;
                return;
            } else
            {
                return;
            }

        case 5:
            switch(keyCode)
            {
            case KEY_NUM5:
            case -5:
                switch(levelResult)
                {
                case -1:
                    // frameCounter equals 24 only once the results screen has settled, so earlier
                    // presses are ignored.
                    if(frameCounter == 24)
                    {
                        state = 7;
                        // The run is over: the next one starts at level 1 with no statistics.
                        levelIndex = 1;
                        accuracySum = bonusSum = scoreSum = 0;
                        frameCounter = 0;
                        textBox.setText("Submit your score to compete with gamers all around the globe. (This feature will depend on carrier networks and handset compatibility)", 20);
                    }
                    break;

                case 1:
                    switch(frameCounter)
                    {
                    case 24:
                        // A levelIndex past 4 ends the run with the final summary instead of
                        // another level.
                        levelIndex++;
                        if(levelIndex <= 4)
                        {
                            score = 0;
                            state = 4;
                            switch(levelIndex)
                            {
                            case 2:
                                bannerImage = null;
                                bannerImage = loadImage("/r/c2.png");
                                break;

                            case 3:
                                bannerImage = null;
                                bannerImage = loadImage("/r/c3.png");
                                break;

                            case 4:
                                bannerImage = null;
                                bannerImage = loadImage("/r/c4.png");
                                break;
                            }
                        } else
                        {
                            // The summary's key handler calls menu.setState, so the menu must
                            // exist before state 11.
                            if(menu == null)
                                menu = createMenu(0);
                            state = 11;
                            this.resultImage = null;
                        }
                        frameCounter = 0;
                        return;
                    default:
                        break;
                    }
                    return;

                }
                return;
            }
            break;

        case 6:
            // The menu and submit form are built on demand, since clearLevel or the transition may
            // have dropped them.
            if(menu == null)
                menu = createMenu(0);
            if(submitForm == null)
                submitForm = new ScoreSubmitForm(midlet);
            switch(keyCode)
            {
            case KEY_POUND:
            case -7:
                // # submits without a country and shows the form at once.
                submitForm.setResult(false, totalScore);
                midlet.display.setCurrent(submitForm);
                break;

            case KEY_STAR:
            case -6:
                // Country picker built on first use: row is a letter from a to z and col a country
                // under it; each list ends with other, and letters without countries list only
                // other.
                if(countrySelector == null)
                    countrySelector = new CountrySelector() {

                        int row;
                        int col;
                        String countries[][];
                        String letters[];
                        private final GameCanvas canvas;

                        {
                            canvas = GameCanvas.this;
                            row = 0;
                            col = 0;
                            letters = (new String[] {
                                "a", "b", "c", "d", "e", "f", "g", "h", "i", "j",
                                "k", "l", "m", "n", "o", "p", "q", "r", "s", "t",
                                "u", "v", "w", "x", "y", "z"
                            });
                            countries = (new String[][] {
                                {
                                    "Algeria", "Argentina", "Armenia", "Australia", "Austria", "Azerbaijan", "other"
                                }, {
                                    "Bahrain", "Bangladesh", "Belgium", "Bolivia", "Bosnia", "Botswana", "Brazil", "Brunei", "Bulgaria", "other"
                                }, {
                                    "Cambodia", "Canada", "Chile", "China", "Colombia", "Croatia", "Cuba", "Cyprus", "Czech Republic", "other"
                                }, {
                                    "Denmark", "other"
                                }, {
                                    "Ecuador", "Egypt", "Estonia", "Ethiopia", "other"
                                }, {
                                    "Finland", "France", "other"
                                }, {
                                    "Germany", "Ghana", "Greece", "other"
                                }, {
                                    "Hong Kong", "Hungary", "other"
                                }, {
                                    "India", "Indonesia", "Iran", "Ireland", "Israel", "Italy", "other"
                                }, {
                                    "Jamaica", "Japan", "Jordan", "other"
                                }, {
                                    "Kazakhstan", "Kenya", "Kuwait", "other"
                                }, {
                                    "Latvia", "Lebanon", "Libya", "Lithuania", "other"
                                }, {
                                    "Macao", "Macedonia", "Malaysia", "Mauritius", "Mexico", "Morocco", "other"
                                }, {
                                    "Namibia", "Nepal", "Netherlands", "New Zealand", "Nigeria", "Norway", "other"
                                }, {
                                    "Oman", "other"
                                }, {
                                    "Pakistan", "Paraguay", "Peru", "Philippines", "Poland", "Portugal", "other"
                                }, {
                                    "Qatar", "other"
                                }, {
                                    "Romania", "Russia", "other"
                                }, {
                                    "Saudi Arabia", "Serbia", "Singapore", "Slovakia", "Slovenia", "South Africa", "Spain", "Sri Lanka", "Sweden", "Switzerland",
                                    "Syria", "other"
                                }, {
                                    "Taiwan", "Tanzania", "Thailand", "Turkey", "other"
                                }, {
                                    "Uganda", "Ukraine", "United Arab Emirates", "United Kingdom", "United States", "Uruguay", "other"
                                }, {
                                    "Venezuela", "Vietnam", "other"
                                }, {
                                    "other"
                                }, {
                                    "other"
                                }, {
                                    "Yemen", "other"
                                }, {
                                    "Zambia", "Zimbabwe", "other"
                                }
                            });
                        }

                        // Lists the current letter's countries at y 71 + 7 * index with the
                        // selected one in the bright font.
                        final void paint(Graphics g)
                        {
                            canvas.drawBackground(g);
                            TextBox.drawText(g, "select your country", canvas.width / 2, 52, canvas.fontDark);
                            // Ten letters are shown; past 'j' the strip scrolls so the current letter is last
                            for(int c = 0; c < 10; c++)
                                if(row < 10)
                                {
                                    // While row is below 10 the first ten letters stay in place
                                    // with row bright; for row 15 the other branch shows letters 6
                                    // to 15, g to p, with p last and bright.
                                    if(c == row)
                                        TextBox.drawText(g, letters[c], 15 + c * 10, 64, canvas.fontLight);
                                    else
                                        TextBox.drawText(g, letters[c], 15 + c * 10, 64, canvas.fontDark);
                                } else
                                if(c == 9)
                                    TextBox.drawText(g, letters[c + (row - 9)], 15 + c * 10, 64, canvas.fontLight);
                                else
                                    TextBox.drawText(g, letters[c + (row - 9)], 15 + c * 10, 64, canvas.fontDark);

                            for(int r = 0; r < countries[row].length; r++)
                                if(r == col)
                                    TextBox.drawText(g, countries[row][r], canvas.width / 2, 21 + r * 7 + 50, canvas.fontLight);
                                else
                                    TextBox.drawText(g, countries[row][r], canvas.width / 2, 21 + r * 7 + 50, canvas.fontDark);

                        }

                        final void handleKey(int keyCode)
                        {
                            switch(keyCode)
                            {
                            default:
                                break;

                            case KEY_NUM4:
                            case -3:
                                // Left from a wraps to z (0 + 25), right from z wraps back to a;
                                // changing letter resets col to the first country.
                                row = row <= 0 ? row + 25 : row - 1;
                                col = 0;
                                return;

                            case KEY_NUM6:
                            case -4:
                                row = row >= 25 ? 0 : row + 1;
                                col = 0;
                                return;

                            case KEY_NUM8:
                            case -2:
                                // Down wraps from the last entry of the current list to 0; up from
                                // 0 wraps to the last entry.
                                col = col >= countries[row].length - 1 ? 0 : col + 1;
                                return;

                            case KEY_NUM2:
                            case -1:
                                col = col <= 0 ? col + (countries[row].length - 1) : col - 1;
                                return;

                            case KEY_NUM5:
                            case -5:
                                // Stores the chosen name on the midlet and shows the submit form,
                                // which keyPressed state 6 primed with setResult(true,
                                // totalScore).
                                canvas.midlet.country = countries[row][col];
                                canvas.showSubmitForm();
                                break;
                            }
                        }

                    };
                // The form is primed before state 10, so it holds the score by the time the picker
                // shows it.
                submitForm.setResult(true, totalScore);
                state = 10;
                break;
            }
            frameCounter = 0;
            return;

        case 10:
            countrySelector.handleKey(keyCode);
            return;


        case 7:
            // Key 5 is taken only once frameCounter has settled on 5; the game-over images are
            // then freed before the submit prompt.
            if((keyCode == KEY_NUM5 || keyCode == -5) && frameCounter == 5)
            {
                frameCounter = 0;
                state = 6;
                resultBackground = null;
                resultImage = null;
                bannerImage = null;
            }
            return;


        case 11:
            // Any key on the final summary opens the run-complete menu screen, whose next key
            // leads to the submit prompt in state 6.
            menu.setState(6);
            if(submitForm == null)
                submitForm = new ScoreSubmitForm(midlet);
            state = 1;
            resultBackground = null;
            scoreSum = accuracySum = bonusSum = 0;
            return;

        case 2:

        default:
            return;
        }
    }

    @Override
    public final void keyReleased(int keyCode)
    {
        // Any release clears both movement and fire, even while another key is still held.
        keyMask = 0;
        firePressed = false;
    }

    /**
     * Shows the hit effect for three frames while soundTicks goes 0, 1, 2; on the third frame the
     * clip's player is stopped and closed and the effect ends.
     */
    final void drawSoundEffect(Graphics g)
    {
        switch(soundType)
        {
        case 1:
            if(soundTicks < 2)
                soundTicks++;
            else
            {
                stopMusic();
                soundType = 0;
            }
            // The heart rises one pixel per tick, drawn with its bottom centre 10 pixels right of
            // and above the hit point.
            g.drawImage(loveImage, soundX + 10, (soundY - soundTicks) - 10, 33);
            break;

        case -1:
            if(soundTicks < 2)
                soundTicks++;
            else
            {
                stopMusic();
                soundType = 0;
            }
            g.drawImage(introImage, soundX + 10, soundY - 10, 33);
            return;
        }
    }

    /**
     * Stops and closes the current player and clears the field, so the next clip or startMusic
     * builds a new one; does nothing when no player exists.
     */
    final synchronized void stopMusic()
    {
        if(player == null)
            return;
        try
        {
            player.stop();
        }
        catch(MediaException ignored) { }
        player.close();
        player = null;
    }

    /**
     * Starts a hit effect at (x, y) only when none is showing: the current player, music or clip,
     * is closed and replaced by the kiss or wrong clip. A hit during an effect still changes the
     * score but plays and shows nothing.
     */
    final void playSound(int type, int x, int y)
    {
        switch(soundType)
        {
        case 0:
            soundX = x;
            soundY = y;
            soundTicks = 0;
            soundType = type;
            stopMusic();
            switch(type)
            {
            default:
                break;

            case -1:
                player = createPlayer(wrongMidi);
                break;

            case 1:
                player = createPlayer(kissMidi);
                break;
            }
            try
            {
                player.start();
            }
            catch(MediaException ignored){ }
            return;

        default:
            return;
        }
    }

    /**
     * Draws the size of score as fixed digits with a separate minus sign: below 1000 three
     * zero-padded digits, so -75 shows - 0 7 5; from 1000 four digits, so 1500 shows 1 5 0 0. From
     * 10000 the first slot holds two digits.
     */
    private void drawScore(Graphics g)
    {
        TextBox.drawText(g, "Score:", width / 2 + 22, height - 9, fontDark);
        if(Math.abs(score) >= 1000)
        {
            TextBox.drawText(g, "" + Math.abs(score) / 1000, width / 2 + 42, height - 9, fontDark);
            TextBox.drawText(g, "" + Math.abs(score) % 1000 / 100, width / 2 + 48, height - 9, fontDark);
            TextBox.drawText(g, "" + Math.abs(score) % 100 / 10, width / 2 + 54, height - 9, fontDark);
            TextBox.drawText(g, "" + Math.abs(score) % 10, width / 2 + 60, height - 9, fontDark);
            if(score < 0)
                TextBox.drawText(g, "-", width / 2 + 37, height - 10, fontDark);
        } else
        {
            TextBox.drawText(g, "" + Math.abs(score) / 100, width / 2 + 42, height - 9, fontDark);
            TextBox.drawText(g, "" + Math.abs(score) % 100 / 10, width / 2 + 48, height - 9, fontDark);
            TextBox.drawText(g, "" + Math.abs(score) % 10, width / 2 + 54, height - 9, fontDark);
            if(score < 0)
                TextBox.drawText(g, "-", width / 2 + 37, height - 10, fontDark);
        }
    }

    /**
     * Moves the cursor 8 pixels in the held direction and clamps it to x -5..110 and y 0..105,
     * which keeps drawHud's frame index playerX / 16 within 0 to 6.
     */
    public final void moveCursor()
    {
        switch(keyMask & 0xffff)
        {
        case 16:
            playerX += 8;
            break;

        case 8:
            playerX -= 8;
            break;

        case 64:
            playerY += 8;
            break;

        case 128:
            playerY -= 8;
            break;
        }
        if(playerX < -5)
            playerX = -5;
        else
        if(playerX > 110)
            playerX = 110;
        if(playerY < 0)
            playerY = 0;
        else
        if(playerY > 105)
            playerY = 105;
    }

    /**
     * Endless loop: each pass asks for a repaint and sleeps out the rest of 60 ms, or loops at
     * once when the pass took longer.
     */
    @Override
    public final void run()
    {
        do
        {
            frameStart = System.currentTimeMillis();
            if(!secondStarted)
            {
                lastSecond = System.currentTimeMillis();
                secondStarted = true;
            }
            refresh();
            // frameTime is how long the repaint request took; only the remainder of the 60 ms is
            // slept.
            if((frameTime = System.currentTimeMillis() - frameStart) < 60L)
                try
                {
                    Thread.sleep(60L - frameTime);
                }
                catch(InterruptedException ignored) { }
            if(System.currentTimeMillis() - lastSecond >= 1000L)
            {
                // The timer runs in every state unless paused, and loadLevel resets it. A new
                // second starts on the frame after each tick, so ticks come a frame or so over
                // 1000 ms apart. At 0 the post-decrement makes it -1 and it is set back to 0.
                if(!paused &&  timeLeft-- <= 0)
                    timeLeft = 0;
                secondStarted = false;
            }
        } while(true);
    }

    /**
     * Axis-aligned box overlap with inclusive edges: boxes that only touch count, so a 15-wide box
     * at x 0 and a box at x 15 collide.
     */
    static boolean collides(int sprite1x, int sprite1y, int sprite1width, int sprite1height, int sprite2x, int sprite2y, int sprite2width, int sprite2height)
    {
        if(sprite2y + sprite2height >= sprite1y && sprite2y <= sprite1y + sprite1height && sprite2x + sprite2width >= sprite1x && sprite2x <= sprite1x + sprite1width)
            return true;
        else
            return false;
    }

    /**
     * Background at the top-left (anchor 20) and the title centred at the top (anchor 17).
     */
    final void drawBackground(Graphics g)
    {
        g.drawImage(menuBackground, 0, 0, 20);
        g.drawImage(titleImage, width / 2, 5, 17);
    }

    /**
     * Builds a MIDI player from bytes in memory; any failure is printed and gives null.
     */
    private static synchronized Player createPlayer(byte[] data)
    {
        try
        {
            return Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
        }
        catch(Exception e)
        {
            System.out.println(e);
        }
        return null;
    }

    /**
     * Copies a resource into memory one byte at a time; any exception, including one from a
     * missing resource, leaves the result null.
     */
    private byte[] readResource(String filename)
    {
        byte data[] = null;
        DataInputStream is = null;
        ByteArrayOutputStream baos = null;
        int currByte = 0;
        try
        {
            is = new DataInputStream(getClass().getResourceAsStream(filename));
            baos = new ByteArrayOutputStream();
            while((currByte = is.read()) > -1)
                baos.write(currByte);

            data = baos.toByteArray();
            is.close();
            baos.close();
        }
        catch(Exception ignored) { }
        return data;
    }

    /**
     * On failure this returns the image from the last successful load, since loadedImage is a
     * shared field.
     */
    final Image loadImage(String filename)
    {
        try
        {
            loadedImage = Image.createImage(filename);
        }
        catch(Exception ignored) { }
        return loadedImage;
    }

    /**
     * Called by the country picker after it stores the chosen country.
     */
    public final void showSubmitForm()
    {
        midlet.display.setCurrent(submitForm);
    }

}
