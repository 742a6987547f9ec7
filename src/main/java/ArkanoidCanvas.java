/*
 * Runs a complete brick-breaker game on one thread. playGame asks once whether to start looping
 * MIDI music, then repeats splash screen, difficulty menu, play and score screen forever. Key and
 * pointer callbacks only store input (pressedKey here, the pointer in InputState), and the game
 * thread polls that state in busy-wait loops and once per frame. Each frame is drawn through the
 * static graphics and pushed out with repaint and serviceRepaints, after which paint copies
 * screenImage onto the canvas. All game state lives in static fields and arrays that playGame
 * allocates before the first frame, and the best score is kept as text in record 1 of the store
 * named Arkanoid.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * All game state is static; the input callbacks below only record events, and run executes the
 * game loop on whichever thread calls it.
 */
public class ArkanoidCanvas extends GameCanvas implements Runnable {

    /**
     * Frame that paint copies to the display at the top-left corner; its width and height drive
     * every layout value, such as brick sizes, wall limits and paddle limits.
     */
    public static Image screenImage;
    public static ArkanoidCanvas instance;
    public static Graphics graphics;

    public static int initFlag;
    /**
     * Last pressed key code, or 0 after any release. It is written by the event callbacks and read
     * by the loops in playGame, and volatile makes each new value visible to those loops. Only one
     * key is held here, so pressing a second key replaces the first.
     */
    private static volatile int pressedKey;

    /**
     * Slots 0 and 1 serve as the counters for the start-up loops that fill the image arrays.
     */
    private static int[] loopCounters;
    // [0] paddle flash frames, [1] ball flash frames
    private static int[] timers;
    // [0] x, [1] y, [2] direction (1..8, clockwise from up-right)
    private static int[] ballState;
    /**
     * [0] frame start time, [1] frame end time, [2] elapsed milliseconds, used to pace frames to
     * 40 ms.
     */
    private static int[] timeStamps;
    // [0], [1] background size, [2], [3] brick size, [4] parallax divider
    private static int[] sizes;

    /**
     * [n][0] is an x offset and [n][1] a y offset. Row 1 is where the background is drawn; row 0's
     * x value serves as a gate on how far row 1 may move while the paddle is steered.
     */
    private static int[][] backgroundOffsets;
    /**
     * Indexed [horizontal slot][vertical slot]. Each cell holds the hits a brick has left, 0..3,
     * and 0 means no brick.
     */
    private static int[][] brickGrid;
    // rows: x, y, frame; [2][4] also holds the particle count
    private static int[][] particles;

    private static Image background;
    private static Image[] deskImages;
    private static Image[] ballImages;
    /**
     * Indexed [hits left - 1][layer]: row 0 is built from grn.png, row 1 from yel.png, row 2 from
     * red.png, and layers 0..2 shrink by 2 px each so they stack inside one cell.
     */
    private static Image[][] brickImages;
    /**
     * Indexed by a particle's frame counter, which starts at 3 on each brick hit and steps down to
     * 0.
     */
    private static Image[] particleImages;

    /**
     * Raw key code copied from pressedKey, replaced by its game action before the menu and
     * movement checks.
     */
    private static int key;
    /**
     * row and column are shared loop counters: 1-based while filling the grid and testing
     * collisions, 0-based while drawing bricks, and column also walks the particle slots.
     */
    private static int row;
    private static int column;
    /**
     * Total hits still needed across all bricks: the sum of brickGrid cells when a level is
     * filled, minus one per brick hit. Setting it to 0 when the last life goes ends the play loop.
     */
    private static int left;
    /**
     * 0, 1 or 2 from the menu. The ball's per-frame step is multiplied by 1 + difficulty and each
     * brick hit scores 1 + difficulty.
     */
    private static int difficulty;
    private static int lives;
    private static int score;
    private static int menuIndex;
    /**
     * Centre x of the paddle; its image is drawn 28 px left of it. Key steering moves it only
     * while it is more than 30 px from the edge it heads for, so it can end up to 4 px past that
     * line; pointer input sets it freely.
     */
    private static int paddleX;
    private static int bestScore;

    private static RecordStore recordStore;
    private static Random random;

    /**
     * Passing false to GameCanvas keeps key events flowing to keyPressed and keyReleased, the only
     * path by which this class reads keys.
     */
    public ArkanoidCanvas() {
        super(false);
        setFullScreenMode(true);
    }

    /**
     * Shows the frame playGame finished drawing; the game thread forces this call with
     * serviceRepaints after each frame.
     */
    public void paint(Graphics g) {
        g.drawImage(screenImage, 0, 0,
                Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Any exception, including a missing resource, ends the game thread and prints its stack trace.
     */
    public void run() {
        try {
            playGame();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the latest code is kept and releasing any key clears it, so LEFT or RIGHT steer the
     * paddle for as long as they are held.
     */
    public void keyPressed(int keyCode) {
        pressedKey = keyCode;
    }

    public void keyReleased(int keyCode) {
        pressedKey = 0;
    }

    /**
     * Pointer events go to InputState, which the game thread queries for the pointer state,
     * position and drag x.
     */
    public void pointerPressed(int x, int y) {
        InputState.pressed(x, y);
    }

    public void pointerDragged(int x, int y) {
        InputState.dragged(x, y);
    }

    public void pointerReleased(int x, int y) {
        InputState.released();
    }

    /**
     * Allocates all arrays, shows the sound prompt once, then loops over one game per pass. It
     * never returns normally; an exception from image loading, storage or sleeping propagates to
     * run.
     */
    private static void playGame() throws Exception {
        random = new Random();
        loopCounters = new int[25];
        initFlag = 0;
        pressedKey = 0;
        ballImages = new Image[2];
        loopCounters[0] = 0;
        // Fills the image arrays with 1x1 images so every slot holds an image before the real
        // resources load after the splash; each do-while runs its body for indices 0 up to the
        // bound in its condition.
        do {
            ballImages[loopCounters[0]] = Image.createImage(1, 1);
            loopCounters[0]++;
        } while (loopCounters[0] <= 1);
        deskImages = new Image[2];
        loopCounters[0] = 0;
        do {
            deskImages[loopCounters[0]] = Image.createImage(1, 1);
            loopCounters[0]++;
        } while (loopCounters[0] <= 1);
        // A 5x5 brick field, and 3 particle rows of 5 slots where slots 0..3 hold particles and
        // particles[2][4] their count.
        backgroundOffsets = new int[2][2];
        brickGrid = new int[5][5];
        ballState = new int[3];
        timeStamps = new int[3];
        sizes = new int[5];
        timers = new int[2];
        brickImages = new Image[3][3];
        loopCounters[0] = 0;
        do {
            loopCounters[1] = 0;
            do {
                brickImages[loopCounters[0]][loopCounters[1]] = Image.createImage(1, 1);
                loopCounters[1]++;
            } while (loopCounters[1] <= 2);
            loopCounters[0]++;
        } while (loopCounters[0] <= 2);
        particles = new int[3][5];
        particleImages = new Image[4];
        loopCounters[0] = 0;
        do {
            particleImages[loopCounters[0]] = Image.createImage(1, 1);
            loopCounters[0]++;
        } while (loopCounters[0] <= 3);
        // Game variables start at 0; lives, difficulty and positions get real values when each
        // game starts.
        key = 0;
        paddleX = 0;
        row = 0;
        column = 0;
        difficulty = 0;
        left = 0;
        score = 0;
        menuIndex = 0;
        lives = 0;
        bestScore = 0;
        background = Image.createImage(1, 1);
        // Font setup comes before the first stringWidth call, since every label below is centred
        // from its measured width.
        InputState.init();
        TextRenderer.init(1);
        TextRenderer.setStyle(0);
        TextRenderer.loadFont("Arial_9");
        // Sound prompt: back2.png stretched to the full frame, a centred box for the question, and
        // two corner boxes for the two answers.
        graphics.drawImage(ImageScaler.scale(Image.createImage("/back2.png"), screenImage.getWidth(),
                        screenImage.getHeight()), 0, 0,
                Graphics.LEFT | Graphics.TOP);
        graphics.setColor(0, 0, 255);
        // The box is the width of the string Score 999999999 plus 10 px padding on each side,
        // centred; on a 240 px frame with a 90 px string it spans x 65..175 at y 70..105.
        graphics.fillRect(
                (screenImage.getWidth() - TextRenderer.stringWidth("Score 999999999")) / 2 - 10,
                70,
                TextRenderer.stringWidth("Score 999999999") + 20,
                35);
        // Bottom corner boxes, 30x16 px, under the answer labels drawn at x 7 on the left and
        // right-aligned 2 px from the right edge.
        graphics.fillRect(0, screenImage.getHeight() - 16, 30, 16);
        graphics.fillRect(screenImage.getWidth() - 30, screenImage.getHeight() - 16, 30, 16);
        graphics.setColor(255, 255, 0);
        TextRenderer.drawString("\u0412\u043a\u043b\u044e\u0447\u0438\u0442\u044c \u0437\u0432\u0443\u043a?",
                (screenImage.getWidth() - TextRenderer.stringWidth("\u0412\u043a\u043b\u044e\u0447\u0438\u0442\u044c \u0437\u0432\u0443\u043a?")) / 2,
                78);
        TextRenderer.drawString("\u0414\u0410",
                7,
                screenImage.getHeight() - 16);
        TextRenderer.drawString("\u041d\u0415\u0422",
                screenImage.getWidth() - 2 - TextRenderer.stringWidth("\u041d\u0415\u0422"),
                screenImage.getHeight() - 16);
        instance.repaint();
        instance.serviceRepaints();
        // Spins until one of KEY_STAR, KEY_POUND, -6 or -7 is held or the pointer state reads 1.
        do {
            key = pressedKey;
        } while (key != KEY_STAR & key != KEY_POUND & key != -6 & key != -7 & InputState.pointerState() != 1);
        // A tap in the left half counts as yes, matching the label drawn bottom-left. The tap's x
        // is read only when no key answered, since it holds 0 when no tap came.
        if (key == KEY_STAR | key == -6 | key != KEY_POUND & key != -7 & InputState.pointerX() < screenImage.getWidth() / 2) {
            // The player answers -1 when a step worked, so any other result ends the MIDlet.
            if (MusicPlayer.load("/back.mid", "audio/midi") != -1) {
                FW.midlet.destroyApp(true);
                Thread.currentThread().join();
                Thread.sleep(1000);
            }
            if (MusicPlayer.setLoopCount(-1) != -1) {
                FW.midlet.destroyApp(true);
                Thread.currentThread().join();
                Thread.sleep(1000);
            }
            if (MusicPlayer.start() != -1) {
                FW.midlet.destroyApp(true);
                Thread.currentThread().join();
                Thread.sleep(1000);
            }
        }
        // Each pass is one game: load best score, splash, menu, play until the last life, then the
        // score screen.
        while (true) {
            // On an empty store (next id 1), record 1 is created holding "0". Otherwise record 1
            // holds the best score as decimal text.
            if (RecordStorage.nextRecordId(recordStore = RecordStorage.open("Arkanoid")) == 1)
                RecordStorage.addRecord(recordStore, "0");
            else
                bestScore = Integer.parseInt(RecordStorage.getRecord(recordStore, 1));
            // The store is closed right after reading and reopened at game end to save.
            RecordStorage.close(recordStore);
            // left is reset because each level adds its brick hits onto it.
            left = 0;
            score = 0;
            graphics.drawImage(ImageScaler.scale(Image.createImage("/splash.png"), screenImage.getWidth(),
                    screenImage.getHeight()), 0, 0,
                    Graphics.LEFT | Graphics.TOP);
            instance.repaint();
            instance.serviceRepaints();
            Thread.sleep(1000);
            // After a one-second splash, waits for any key or a tap.
            do {
            } while (pressedKey == 0 & InputState.pointerState() != 1);
            // Particle frames: a new particle shows par3.png, then par2.png and par1.png, and
            // finally the filtered yel.png, which it keeps once its counter reaches 0.
            particleImages[0] = ImageFilter.apply(Image.createImage("/yel.png"), 1);
            particleImages[1] = Image.createImage("/par3.png");
            particleImages[2] = Image.createImage("/par2.png");
            particleImages[3] = Image.createImage("/par1.png");
            // The background is 1.5 times the frame each way so it can shift; bricks split the
            // width minus 20 px margins into 5 columns and the top half minus 40 px into 5 rows. A
            // 240x320 frame gives a 360x480 background and 40x24 bricks.
            sizes[0] = screenImage.getWidth() * 3 / 2;
            sizes[1] = screenImage.getHeight() * 3 / 2;
            sizes[2] = (screenImage.getWidth() - 40) / 5;
            sizes[3] = (screenImage.getHeight() / 2 - 40) / 5;
            // Each colour gets three layers, full size and then 2 and 4 px smaller, later drawn at
            // offsets that nest them inside one cell.
            brickImages[0][0] = ImageFilter.apply(ImageScaler.scale(Image.createImage("/grn.png"), sizes[2],
                    sizes[3]), 64);
            brickImages[0][1] = ImageFilter.apply(
                    ImageScaler.scale(Image.createImage("/grn.png"), sizes[2] - 2, sizes[3] - 2), 64);
            brickImages[0][2] = ImageFilter.apply(
                    ImageScaler.scale(Image.createImage("/grn.png"), sizes[2] - 4, sizes[3] - 4), 64);
            brickImages[1][0] = ImageFilter.apply(ImageScaler.scale(Image.createImage("/yel.png"), sizes[2],
                    sizes[3]), 64);
            brickImages[1][1] = ImageFilter.apply(
                    ImageScaler.scale(Image.createImage("/yel.png"), sizes[2] - 2, sizes[3] - 2), 64);
            brickImages[1][2] = ImageFilter.apply(
                    ImageScaler.scale(Image.createImage("/yel.png"), sizes[2] - 4, sizes[3] - 4), 64);
            brickImages[2][0] = ImageFilter.apply(ImageScaler.scale(Image.createImage("/red.png"), sizes[2],
                    sizes[3]), 64);
            brickImages[2][1] = ImageFilter.apply(
                    ImageScaler.scale(Image.createImage("/red.png"), sizes[2] - 2, sizes[3] - 2), 64);
            brickImages[2][2] = ImageFilter.apply(
                    ImageScaler.scale(Image.createImage("/red.png"), sizes[2] - 4, sizes[3] - 4), 64);
            random = new Random();
            // Picks back1.png or back2.png at random; masking with Integer.MAX_VALUE clears the
            // sign bit so the remainder is 0 or 1.
            background = ImageScaler.scale(Image.createImage("/back" + ((random.nextInt() & Integer.MAX_VALUE) % 2 + 1) + ".png"), sizes[0],
                    sizes[1]);
            ballImages[0] = Image.createImage("/ball.png");
            ballImages[1] = Image.createImage("/ball_l.png");
            deskImages[0] = Image.createImage("/desk.png");
            deskImages[1] = Image.createImage("/desk_l.png");
            // The background is drawn ball y / 10 px higher: a ball at y 200 shifts it up 20 px.
            sizes[4] = 10;
            // Both x offsets start at their leftmost value, width - 1.5 * width, e.g. -120 on a
            // 240 px frame, so the right two thirds of the background show.
            backgroundOffsets[0][0] = screenImage.getWidth() - sizes[0];
            backgroundOffsets[1][0] = screenImage.getWidth() - sizes[0];
            paddleX = screenImage.getWidth() / 2;
            // The ball starts centred 30 px above the bottom in direction 1, up and right; y =
            // height - 30 lies just outside the paddle band, which needs y strictly greater.
            ballState[0] = screenImage.getWidth() / 2;
            ballState[1] = screenImage.getHeight() - 30;
            ballState[2] = 1;
            column = 1;
            // Gives all 25 cells 1..3 hits and adds each to left, so a fresh level needs between
            // 25 and 75 hits.
            do {
                row = 1;
                do {
                    brickGrid[column - 1][row - 1] = (random.nextInt() & Integer.MAX_VALUE) % 3 + 1;
                    left += brickGrid[column - 1][row - 1];
                    row++;
                } while (5 >= row);
                column++;
            } while (5 >= column);
            // Difficulty menu: redraw, wait for input, move the highlight with UP or DOWN, repeat
            // until FIRE or a tap.
            menuIndex = 1;
            do {
                graphics.drawImage(background, 0, 0,
                        Graphics.LEFT | Graphics.TOP);
                graphics.setColor(0, 0, 255);
                // Highlight bar at y = 15 * menuIndex + 41, so 56, 71 or 86, 15 px tall, behind
                // the option labels drawn at y 55, 70 and 85.
                graphics.fillRect(
                        (screenImage.getWidth() - TextRenderer.stringWidth("\u0422\u044f\u0436\u0435\u043b\u043e")) / 2 - 10,
                        menuIndex * 15 + 41,
                        TextRenderer.stringWidth("\u0422\u044f\u0436\u0435\u043b\u043e") + 20,
                        15);
                graphics.setColor(255, 255, 0);
                TextRenderer.drawString("\u0421\u041b\u041e\u0416\u041d\u041e\u0421\u0422\u042c",
                        (screenImage.getWidth() - TextRenderer.stringWidth("\u0421\u041b\u041e\u0416\u041d\u041e\u0421\u0422\u042c")) / 2,
                        30);
                TextRenderer.drawString("\u041b\u0435\u0433\u043a\u043e",
                        (screenImage.getWidth() - TextRenderer.stringWidth("\u041b\u0435\u0433\u043a\u043e")) / 2,
                        55);
                TextRenderer.drawString("\u0421\u0440\u0435\u0434\u043d\u0435",
                        (screenImage.getWidth() - TextRenderer.stringWidth("\u0421\u0440\u0435\u0434\u043d\u0435")) / 2,
                        70);
                TextRenderer.drawString("\u0422\u044f\u0436\u0435\u043b\u043e",
                        (screenImage.getWidth() - TextRenderer.stringWidth("\u0422\u044f\u0436\u0435\u043b\u043e")) / 2,
                        85);
                instance.repaint();
                instance.serviceRepaints();
                // The sleep lets a held key move the highlight at most once per 128 ms.
                Thread.sleep(128);
                do {
                } while (pressedKey == 0 & InputState.pointerState() != 1);
                // Only a nonzero code goes to getGameAction, since 0 here stands for no key.
                key = pressedKey;
                if (key != 0)
                    key = instance.getGameAction(key);
                // The selection wraps between 1 and 3.
                if (key == UP)
                    menuIndex--;
                if (menuIndex <= 0)
                    menuIndex = 3;
                // DOWN moves the highlight down and wraps from 3 back to 1.
                if (key == DOWN)
                    menuIndex++;
                if (menuIndex > 3)
                    menuIndex = 1;
            } while (!(key == FIRE | InputState.pointerState() == 1));
            // FIRE takes the highlighted row. A tap picks by the bar bands: y below 71 is the
            // first option, below 86 the second, anything lower the third.
            if (key == FIRE)
                difficulty = menuIndex - 1;
            else if (InputState.pointerY() < 71)
                difficulty = 0;
            else if (InputState.pointerY() < 86)
                difficulty = 1;
            else
                difficulty = 2;
            // Each game starts with 3 lives; lives, score and difficulty carry across levels
            // within it.
            lives = 3;
            // One pass is one frame. left is 0 after the level check below only when the last life
            // was lost, because a field cleared with lives left is refilled in the same frame, so
            // that is the only exit.
            do {
                timeStamps[0] = (int) System.currentTimeMillis();
                // Flash timers count frames down to 0; while above 0 they select the lit paddle
                // and ball images.
                if (timers[0] > 0)
                    timers[0]--;
                if (timers[1] > 0)
                    timers[1]--;
                // Pause is entered on KEY_STAR or the matching soft key, and only FIRE resumes.
                if ((key = pressedKey) == KEY_STAR | key == -6) {
                    graphics.setColor(0, 0, 255);
                    graphics.fillRect(
                            (screenImage.getWidth() - TextRenderer.stringWidth("Score 9999")) / 2 - 10,
                            70,
                            TextRenderer.stringWidth("Score 9999") + 20,
                            35);
                    graphics.setColor(255, 255, 0);
                    TextRenderer.drawString("\u041f\u0430\u0443\u0437\u0430",
                            (screenImage.getWidth() - TextRenderer.stringWidth("\u041f\u0430\u0443\u0437\u0430")) / 2,
                            78);
                    instance.repaint();
                    instance.serviceRepaints();
                    // wait until the pause key is released
                    do {
                    } while (pressedKey != 0);
                    // Waits for a held key whose game action is FIRE; a code of 0 is mapped to 0
                    // here instead of being passed to getGameAction.
                    int pauseKey;
                    do {
                        pauseKey = pressedKey;
                    } while ((pauseKey != 0 ? instance.getGameAction(pauseKey) : 0) != FIRE);
                }
                // While the pointer state is 1 the paddle jumps to the drag x if it is positive,
                // otherwise to the pressed x.
                if (InputState.pointerState() == 1) {
                    if (InputState.dragX() > 0)
                        paddleX = InputState.dragX();
                    else
                        paddleX = InputState.pointerX();
                }
                if (key != 0)
                    key = instance.getGameAction(key);
                // Keys move the paddle 3 or 4 px per frame at random, and the drawn background x
                // may shift 1 px the opposite way, giving a parallax effect.
                if (key == LEFT & paddleX > 30) {
                    if (backgroundOffsets[0][0] > screenImage.getWidth() - sizes[0])
                        backgroundOffsets[0][0]--;
                    paddleX -= 3 + (random.nextInt() & Integer.MAX_VALUE) % 2;
                    if (backgroundOffsets[0][0] < 0)
                        backgroundOffsets[1][0]++;
                }
                if (key == RIGHT & paddleX < screenImage.getWidth() - 30) {
                    if (backgroundOffsets[0][0] < 0)
                        backgroundOffsets[0][0]++;
                    paddleX += 3 + (random.nextInt() & Integer.MAX_VALUE) % 2;
                    if (backgroundOffsets[1][0] > screenImage.getWidth() - sizes[0])
                        backgroundOffsets[1][0]--;
                }
                // Direction table, clockwise: 1 (+1,-3), 2 (+2,-2), 3 (+2,+2), 4 (+1,+3), 5
                // (-1,+3), 6 (-2,+2), 7 (-2,-2), 8 (-1,-3), each scaled by 1 + difficulty. On
                // difficulty 2, direction 1 moves the ball 3 px right and 9 px up per frame.
                if (ballState[2] == 1) {
                    ballState[0] = ballState[0] + 1 + difficulty;
                    ballState[1] = ballState[1] - 3 - (difficulty * 3);
                }
                if (ballState[2] == 2) {
                    ballState[0] = ballState[0] + 2 + (difficulty * 2);
                    ballState[1] = ballState[1] - 2 - (difficulty * 2);
                }
                if (ballState[2] == 3) {
                    ballState[0] = ballState[0] + 2 + (difficulty * 2);
                    ballState[1] = ballState[1] + 2 + (difficulty * 2);
                }
                if (ballState[2] == 4) {
                    ballState[0] = ballState[0] + 1 + difficulty;
                    ballState[1] = ballState[1] + 3 + (difficulty * 3);
                }
                if (ballState[2] == 5) {
                    ballState[0] = ballState[0] - 1 - difficulty;
                    ballState[1] = ballState[1] + 3 + (difficulty * 3);
                }
                if (ballState[2] == 6) {
                    ballState[0] = ballState[0] - 2 - (difficulty * 2);
                    ballState[1] = ballState[1] + 2 + (difficulty * 2);
                }
                if (ballState[2] == 7) {
                    ballState[0] = ballState[0] - 2 - (difficulty * 2);
                    ballState[1] = ballState[1] - 2 - (difficulty * 2);
                }
                if (ballState[2] == 8) {
                    ballState[0] = ballState[0] - 1 - difficulty;
                    ballState[1] = ballState[1] - 3 - (difficulty * 3);
                }
                // Brick collision runs after the move, testing every row band and, inside a
                // matching band, every column; grid indices are column - 1 and row - 1.
                row = 1;
                do {
                    // Vertical band of brick row `row`, widened by 5 px for the ball radius.
                    // With 24 px bricks, row 1 covers y 15..49 exclusive.
                    if ((ballState[1] < 25 + sizes[3] * row) & ballState[1] > 15 + sizes[3] *
                            (row - 1)) {
                        column = 1;
                        do {
                            // Horizontal overlap with column `column`, also widened by 5 px. Only
                            // bricks with hits left count.
                            if ((ballState[0] + 5 > (column - 1) * sizes[2] +
                                    20 & ballState[0] - 5 < column * sizes[2] + 20) &&
                                    brickGrid[column - 1][row - 1] > 0) {
                                // A hit takes one hit off the brick, spawns a particle, buzzes for
                                // 40 ms, lowers left by one, scores 1 + difficulty and lights the
                                // ball for 3 frames.
                                brickGrid[column - 1][row - 1]--;
                                // Particle slots are reused round-robin: the count climbs 1..4,
                                // then the next hit writes slot 1 again, placed 10 px up and left
                                // of the ball.
                                if (particles[2][4] < 4)
                                    particles[2][4]++;
                                else
                                    particles[2][4] = 1;
                                particles[0][particles[2][4] - 1] = ballState[0] - 10;
                                particles[1][particles[2][4] - 1] = ballState[1] - 10;
                                particles[2][particles[2][4] - 1] = 3;
                                Vibrator.vibrate(40);
                                left--;
                                score += 1 + difficulty;
                                timers[1] = 3;
                                // Reverses the vertical part of the direction and keeps the
                                // horizontal part: 1 and 4 swap, 2 and 3, 5 and 8, 6 and 7. Each
                                // brick hit in the same frame flips it once more.
                                if (ballState[2] != 1) {
                                    if (ballState[2] != 2) {
                                        if (ballState[2] != 3) {
                                            if (ballState[2] != 4) {
                                                if (ballState[2] != 5) {
                                                    if (ballState[2] != 6) {
                                                        if (ballState[2] != 7) {
                                                            if (ballState[2] != 8) {
                                                            } else {
                                                                ballState[2] = 5;
                                                            }
                                                        } else {
                                                            ballState[2] = 6;
                                                        }
                                                    } else {
                                                        ballState[2] = 7;
                                                    }
                                                } else {
                                                    ballState[2] = 8;
                                                }
                                            } else {
                                                ballState[2] = 1;
                                            }
                                        } else {
                                            ballState[2] = 2;
                                        }
                                    } else {
                                        ballState[2] = 3;
                                    }
                                } else {
                                    ballState[2] = 4;
                                }
                            }
                            column++;
                        } while (5 >= column);
                    }
                    row++;
                } while (5 >= row);
                // Top wall at y below 9: only upward directions change (1 to 4, 2 to 3, 7 to 6, 8
                // to 5); a downward ball is left as is.
                if (ballState[1] < 9) {
                    timers[1] = 5;
                    Vibrator.vibrate(40);
                    if (ballState[2] != 1) {
                        if (ballState[2] != 2) {
                            if (ballState[2] != 7) {
                                if (ballState[2] != 8) {
                                } else {
                                    ballState[2] = 5;
                                }
                            } else {
                                ballState[2] = 6;
                            }
                        } else {
                            ballState[2] = 3;
                        }
                    } else {
                        ballState[2] = 4;
                    }
                }
                // Right wall past width - 9: rightward directions mirror to leftward ones, 1 to 8,
                // 2 to 7, 3 to 6, 4 to 5.
                if (ballState[0] > screenImage.getWidth() - 9) {
                    timers[1] = 5;
                    Vibrator.vibrate(40);
                    if (ballState[2] != 1) {
                        if (ballState[2] != 2) {
                            if (ballState[2] != 3) {
                                if (ballState[2] != 4) {
                                } else {
                                    ballState[2] = 5;
                                }
                            } else {
                                ballState[2] = 6;
                            }
                        } else {
                            ballState[2] = 7;
                        }
                    } else {
                        ballState[2] = 8;
                    }
                }
                // Left wall below x 9: leftward directions mirror back, 5 to 4, 6 to 3, 7 to 2, 8
                // to 1.
                if (ballState[0] < 9) {
                    timers[1] = 5;
                    Vibrator.vibrate(40);
                    if (ballState[2] != 5) {
                        if (ballState[2] != 6) {
                            if (ballState[2] != 7) {
                                if (ballState[2] != 8) {
                                } else {
                                    ballState[2] = 1;
                                }
                            } else {
                                ballState[2] = 2;
                            }
                        } else {
                            ballState[2] = 3;
                        }
                    } else {
                        ballState[2] = 4;
                    }
                }
                // Paddle band: y strictly between height - 30 and height - 10, and ball x from 25
                // px left to 30 px right of paddleX. The new direction is set whatever the old one
                // was, and all four choices point upward.
                if ((((ballState[1] > screenImage.getHeight() -
                        30) & ballState[1] < screenImage.getHeight() - 10) &
                        ballState[0] - paddleX <= 30) & ballState[0] - paddleX >= -25) {
                    timers[0] = 7;
                    timers[1] = 5;
                    Vibrator.vibrate(40);
                    // the bounce direction depends on where the ball hits the paddle
                    if ((ballState[0] - paddleX <= 30) & ballState[0] - paddleX > 10) {
                        // With d = ball x - paddleX, 10 < d <= 30 gives 2, 0 < d <= 10 gives 1,
                        // -10 < d <= 0 gives 8, and -25 <= d <= -10 gives 7; d = 15 sends the ball
                        // up-right along direction 2.
                        ballState[2] = 2;
                    } else if ((ballState[0] - paddleX <= 10) & ballState[0] - paddleX > 0) {
                        ballState[2] = 1;
                    } else if ((ballState[0] - paddleX <= 0) & ballState[0] - paddleX > -10) {
                        ballState[2] = 8;
                    } else if ((ballState[0] - paddleX <= -10) & ballState[0] - paddleX >= -25) {
                        ballState[2] = 7;
                    }
                }
                // A ball more than 8 px below the frame costs a life and a 500 ms buzz, and resets
                // paddle and ball to the start position; at 0 lives left is zeroed so the frame
                // loop ends.
                if (ballState[1] > screenImage.getHeight() + 8) {
                    lives--;
                    Vibrator.vibrate(500);
                    if (lives == 0)
                        left = 0;
                    paddleX = screenImage.getWidth() / 2;
                    ballState[0] = screenImage.getWidth() / 2;
                    ballState[1] = screenImage.getHeight() - 30;
                    ballState[2] = 1;
                }
                // Clamps the background y offset to [height - 1.5*height, 0]. Both offsets start
                // at 0 and nothing else moves them, so they stay at 0.
                if (backgroundOffsets[0][1] > 0)
                    backgroundOffsets[0][1] = 0;
                if (backgroundOffsets[1][1] > 0)
                    backgroundOffsets[1][1] = 0;
                if (backgroundOffsets[0][1] < screenImage.getHeight() - sizes[1])
                    backgroundOffsets[0][1] = screenImage.getHeight() - sizes[1];
                if (backgroundOffsets[1][1] < screenImage.getHeight() - sizes[1])
                    backgroundOffsets[1][1] = screenImage.getHeight() - sizes[1];
                // Background drawn at the row 1 offsets, raised by ball y / sizes[4] for vertical
                // parallax.
                graphics.drawImage(background, backgroundOffsets[1][0],
                        backgroundOffsets[1][1] - ballState[1] / sizes[4],
                        Graphics.LEFT | Graphics.TOP);
                // Draws bricks 0-based: cell (column, row) has its top-left at (20 + column *
                // brick width, 20 + row * brick height), the same cells the collision test uses.
                column = 0;
                do {
                    row = 0;
                    do {
                        if (brickGrid[column][row] > 0) {
                            // Three image layers offset 0, 2 and 4 px right and 0, 1 and 2 px
                            // down, taken from the image row for the brick's hits left.
                            graphics.drawImage(
                                    brickImages[brickGrid[column][row] - 1][0],
                                    column * sizes[2] + 20, row * sizes[3] + 20,
                                    Graphics.LEFT | Graphics.TOP);
                            graphics.drawImage(
                                    brickImages[brickGrid[column][row] - 1][1],
                                    column * sizes[2] + 22, row * sizes[3] + 21,
                                    Graphics.LEFT | Graphics.TOP);
                            graphics.drawImage(
                                    brickImages[brickGrid[column][row] - 1][2],
                                    column * sizes[2] + 24, row * sizes[3] + 22,
                                    Graphics.LEFT | Graphics.TOP);
                            // Then three filled rectangles from darker to brighter shades of the
                            // brick's colour, red for 3 hits, yellow for 2, green for 1, each
                            // narrower than the last.
                            if (brickGrid[column][row] == 3) {
                                graphics.setColor(196, 0, 0);
                            } else if (brickGrid[column][row] == 2) {
                                graphics.setColor(196, 196, 0);
                            } else if (brickGrid[column][row] == 1) {
                                graphics.setColor(0, 196, 0);
                            }
                            graphics.fillRect(column * sizes[2] + 26, row * sizes[3] + 23,
                                    sizes[2] - 8, sizes[3] - 6);
                            if (brickGrid[column][row] == 3) {
                                graphics.setColor(226, 0, 0);
                            } else if (brickGrid[column][row] == 2) {
                                graphics.setColor(226, 226, 0);
                            } else if (brickGrid[column][row] == 1) {
                                graphics.setColor(0, 226, 0);
                            }
                            graphics.fillRect(column * sizes[2] + 27, row * sizes[3] + 23,
                                    sizes[2] - 14, sizes[3] - 9);
                            if (brickGrid[column][row] == 3) {
                                graphics.setColor(255, 0, 0);
                            } else if (brickGrid[column][row] == 2) {
                                graphics.setColor(255, 255, 0);
                            } else if (brickGrid[column][row] == 1) {
                                graphics.setColor(0, 255, 0);
                            }
                            graphics.fillRect(column * sizes[2] + 28, row * sizes[3] + 23,
                                    sizes[2] - 19, sizes[3] - 12);
                        }
                        row++;
                    } while (4 >= row);
                    column++;
                } while (4 >= column);
                // all bricks cleared with lives remaining: start a new level
                if ((left == 0) & lives > 0) {
                    // New level: left is 0 here, so it restarts from the fresh sum; background and
                    // brick layout are rolled again, while score, lives and difficulty carry over.
                    random = new Random();
                    background = ImageScaler.scale(Image.createImage("/back" + ((random.nextInt() & Integer.MAX_VALUE) % 2 + 1) + ".png"), sizes[0],
                            sizes[1]);
                    paddleX = screenImage.getWidth() / 2;
                    ballState[0] = screenImage.getWidth() / 2;
                    ballState[1] = screenImage.getHeight() - 30;
                    ballState[2] = 1;
                    column = 1;
                    do {
                        row = 1;
                        do {
                            brickGrid[column - 1][row - 1] = (random.nextInt() & Integer.MAX_VALUE) % 3 +
                                    1;
                            left += brickGrid[column - 1][row - 1];
                            row++;
                        } while (5 >= row);
                        column++;
                    } while (5 >= column);
                }
                // The paddle uses its lit image for 7 frames after a paddle bounce.
                if (timers[0] == 0)
                    graphics.drawImage(deskImages[0], paddleX - 28, screenImage.getHeight() - 24,
                            Graphics.LEFT | Graphics.TOP);
                else
                    graphics.drawImage(deskImages[1], paddleX - 28, screenImage.getHeight() - 24,
                            Graphics.LEFT | Graphics.TOP);
                // Ball image drawn 8 px left and 5 px above the ball point; the lit version shows
                // for 3 frames after a brick hit and 5 after a wall or paddle bounce.
                if (timers[1] == 0)
                    graphics.drawImage(ballImages[0], ballState[0] - 8, ballState[1] - 5,
                            Graphics.LEFT | Graphics.TOP);
                else
                    graphics.drawImage(ballImages[1], ballState[0] - 8, ballState[1] - 5,
                            Graphics.LEFT | Graphics.TOP);
                // Draws each of the first count particle slots with the image for its frame, then
                // lowers the frame toward 0; a slot at 0 keeps being drawn with particleImages[0].
                column = 1;
                while (particles[2][4] >= column) {
                    graphics.drawImage(particleImages[particles[2][column - 1]],
                            particles[0][column - 1], particles[1][column - 1],
                            Graphics.LEFT | Graphics.TOP);
                    if (particles[2][column - 1] > 0)
                        particles[2][column - 1]--;
                    column++;
                }
                // Lives top-left and score right-aligned 2 px from the right edge, drawn over the
                // finished frame.
                TextRenderer.drawString("LIVES " + lives, 2, 0);
                TextRenderer.drawString("SCORE " + score,
                        screenImage.getWidth() - 2 - TextRenderer.stringWidth("SCORE " + score),
                        0);
                TextRenderer.drawString("*", 2, screenImage.getHeight() - 16);
                instance.repaint();
                instance.serviceRepaints();
                // Paces frames to 40 ms: a frame that took 15 ms sleeps 25. The millisecond clock
                // is cut to int, but subtracting two cut values still yields the short elapsed
                // time.
                timeStamps[1] = (int) System.currentTimeMillis();
                timeStamps[2] = timeStamps[1] - timeStamps[0];
                if (timeStamps[2] < 40)
                    Thread.sleep(40 - timeStamps[2]);
            } while (left != 0);
            // Game over: raises the best score if beaten and writes it as decimal text into record
            // 1, which the next pass reads back.
            graphics.setColor(255, 255, 0);
            if (score > bestScore)
                bestScore = score;
            RecordStorage.setRecord(recordStore = RecordStorage.open("Arkanoid"), String.valueOf(bestScore), 1);
            graphics.drawImage(background, 0, 0,
                    Graphics.LEFT | Graphics.TOP);
            graphics.setColor(0, 0, 255);
            // The box width comes from the string Score 9999, and the score and best lines are
            // centred inside it.
            graphics.fillRect(
                    (screenImage.getWidth() - TextRenderer.stringWidth("Score 9999")) / 2 - 10,
                    70,
                    TextRenderer.stringWidth("Score 9999") + 20,
                    35);
            graphics.setColor(255, 255, 0);
            TextRenderer.drawString("Score " + score,
                    (screenImage.getWidth() - TextRenderer.stringWidth("Score " + score)) / 2,
                    75);
            TextRenderer.drawString("Best " + bestScore,
                    (screenImage.getWidth() - TextRenderer.stringWidth("Best " + bestScore)) / 2,
                    85);
            instance.repaint();
            instance.serviceRepaints();
            // The store stays open during the one-second display and is closed before waiting for
            // a key or tap to start the next game.
            Thread.sleep(1000);
            RecordStorage.close(recordStore);
            do {
            } while (pressedKey == 0 & InputState.pointerState() != 1);
        }
    }
}
