import java.lang.reflect.Field;
import java.util.Map;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet FW once in MicroEmulator's Headless, presses keys and taps
 * through ArkanoidCanvas.instance and reads screenImage, the game's state and its record store.
 */
class Game {

    static final int BLUE = 0x0000FF;
    static final int SPLASH = 0x8A6AA0;

    /**
     * Starts the emulator unless it runs, and waits for FW's game to ask the sound question.
     */
    static void start() throws Exception {
        if (ArkanoidCanvas.instance != null)
            return;
        Headless.main(new String[] {"--appclassloader", "system", "FW"});
        waitFor("the sound question", () -> ArkanoidCanvas.screenImage != null && asking());
    }

    /**
     * The question's box and the blue label box of its yes, bottom left.
     */
    static boolean asking() {
        return pixel(width() / 2, 80) == BLUE && pixel(5, height() - 5) == BLUE;
    }

    /**
     * Ends the running game and starts the canvas's game loop afresh, up to the sound question.
     */
    static void newGame() throws Exception {
        start();
        Thread game = gameThread();
        // Every wait ends on a tap or on select and leads to a sleep, which the interrupt ends.
        while (game != null && game.isAlive()) {
            game.interrupt();
            tap(1, 1);
            press(-5);
        }
        MusicPlayer.player = null;
        new Thread(ArkanoidCanvas.instance).start();
        waitFor("the sound question", Game::asking);
    }

    /**
     * A new game: answers no and picks the difficulty.
     */
    static void newRound(int difficulty) throws Exception {
        newGame();
        press(Canvas.KEY_POUND);
        waitForSplash();
        pickDifficulty(difficulty);
    }

    /**
     * A new game, answered no, up to the menu with its first item lit.
     */
    static void newMenu() throws Exception {
        newGame();
        press(Canvas.KEY_POUND);
        waitForSplash();
        toMenu();
    }

    /**
     * From the splash to the menu with its first item lit.
     */
    static void toMenu() throws Exception {
        press(-5);
        waitFor("the menu", () -> value("menuIndex") == 1 && pixel(menuX(), 58) == BLUE);
    }

    /**
     * From the splash, through the menu with the keys, to the round.
     */
    static void pickDifficulty(int difficulty) throws Exception {
        toMenu();
        for (int i = 0; i < difficulty; i++)
            press(-2);
        press(-5);
        waitFor("the round", () -> value("lives") == 3 && value("left") > 0);
    }

    /**
     * The splash, after the second the game waits before it takes a key.
     */
    static void waitForSplash() throws Exception {
        waitFor("the splash", () -> pixel(width() / 2, height() / 2) == SPLASH);
        Thread.sleep(1100);
    }

    static Thread gameThread() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
            for (StackTraceElement frame : thread.getValue())
                if (frame.getMethodName().equals("playGame"))
                    return thread.getKey();
        return null;
    }

    /**
     * Waits out the menu's 128 ms pause first, so that one press moves it once.
     */
    static void press(int keyCode) throws InterruptedException {
        Thread.sleep(150);
        ArkanoidCanvas.instance.keyPressed(keyCode);
        Thread.sleep(80);
        ArkanoidCanvas.instance.keyReleased(keyCode);
    }

    static void tap(int x, int y) throws InterruptedException {
        Thread.sleep(150);
        ArkanoidCanvas.instance.pointerPressed(x, y);
        Thread.sleep(80);
        ArkanoidCanvas.instance.pointerReleased(x, y);
    }

    /**
     * Holds the pointer and drags the paddle under the ball, or away from it, until done holds.
     */
    static void play(boolean catchBall, Condition done) throws Exception {
        ArkanoidCanvas.instance.pointerPressed(width() / 2, height() - 20);
        long end = System.currentTimeMillis() + 60000;
        while (!done.holds() && System.currentTimeMillis() < end) {
            int ballX = array("ballState")[0];
            int x = catchBall ? ballX - 5 : ballX < width() / 2 ? width() - 1 : 1;
            ArkanoidCanvas.instance.pointerDragged(Math.max(1, x), height() - 20);
            Thread.sleep(5);
        }
        ArkanoidCanvas.instance.pointerReleased(0, 0);
        if (!done.holds())
            throw new AssertionError("play did not finish");
    }

    /**
     * Left edge of the menu's highlight, where no item text is drawn.
     */
    static int menuX() {
        return (width() - TextRenderer.stringWidth("\u0422\u044f\u0436\u0435\u043b\u043e")) / 2 - 8;
    }

    static int width() {
        return ArkanoidCanvas.screenImage.getWidth();
    }

    static int height() {
        return ArkanoidCanvas.screenImage.getHeight();
    }

    /**
     * The screen's colour at x, y as 0xRRGGBB.
     */
    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        ArkanoidCanvas.screenImage.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    static int value(String name) throws Exception {
        return field(name).getInt(null);
    }

    static int[] array(String name) throws Exception {
        return (int[]) field(name).get(null);
    }

    static int[][] grid(String name) throws Exception {
        return (int[][]) field(name).get(null);
    }

    private static Field field(String name) throws Exception {
        Field field = ArkanoidCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Record 1 of the game's store, where it keeps the best score.
     */
    static String bestRecord() throws Exception {
        RecordStore store = RecordStore.openRecordStore("Arkanoid", false);
        try {
            return new String(store.getRecord(1));
        } finally {
            store.closeRecordStore();
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("no " + what);
            Thread.sleep(10);
        }
    }
}
