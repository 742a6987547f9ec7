/*
 * Plays the game end to end through the Game helper. Each test checks the screenImage pixels,
 * ArkanoidCanvas fields read by reflection, the state of MusicPlayer.player and the Arkanoid
 * record store. All tests share one emulator and one canvas. So each test begins with newGame,
 * newRound or newMenu, which stop the running game loop and start a new one at the sound question.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.Test;

/**
 * The game's jobs, played through FW and the canvas in MicroEmulator.
 */
public class GameTest {

    @Test
    public void soundQuestionShowsYesAndNoAndStarPlaysMusic() throws Exception {
        Game.newGame();
        assertEquals(Game.BLUE, Game.pixel(Game.width() - 5, Game.height() - 5));
        // This counts the yellow pixels in rows 78 to 94 across the whole width, and more than 20
        // means the question text was drawn.
        int yellow = 0;
        for (int x = 0; x < Game.width(); x++)
            for (int y = 78; y < 95; y++)
                if (Game.pixel(x, y) == 0xFFFF00)
                    yellow++;
        assertTrue("question text", yellow > 20);
        // Star answers yes, so the music is loaded and started by the time the splash shows.
        Game.press(Canvas.KEY_STAR);
        Game.waitForSplash();
        assertEquals(Player.STARTED, MusicPlayer.player.getState());
    }

    @Test
    public void softKeysAndTapsAnswerTheSoundQuestionAsTheirLabels() throws Exception {
        // -6 and -7 are the soft keys under the yes label (bottom left) and the no label (bottom
        // right). The taps at x 20 and at width minus 20 land on those sides.
        assertTrue(musicAfter(() -> Game.press(-6)));
        assertFalse(musicAfter(() -> Game.press(Canvas.KEY_POUND)));
        assertFalse(musicAfter(() -> Game.press(-7)));
        assertTrue(musicAfter(() -> Game.tap(20, 150)));
        assertFalse(musicAfter(() -> Game.tap(Game.width() - 20, 150)));
    }

    private interface Answer {
        void give() throws Exception;
    }

    /**
     * Whether the music plays once a new game's sound question has that answer.
     */
    private static boolean musicAfter(Answer answer) throws Exception {
        Game.newGame();
        answer.give();
        Game.waitFor("the splash", () -> Game.pixel(Game.width() / 2, Game.height() / 2) == Game.SPLASH);
        // newGame clears MusicPlayer.player, so after a no it stays null and this gives false
        // without calling it.
        return MusicPlayer.player != null && MusicPlayer.player.getState() == Player.STARTED;
    }

    @Test
    public void menuPicksTheDifficultyByKeysOrTap() throws Exception {
        Game.newMenu();
        // The items sit at y 58, 73 and 88. -2 moves down to the second item, then two presses of
        // -1 go up past the first and wrap to the last, which is difficulty 2.
        Game.press(-2);
        Game.waitFor("the second item", () -> Game.pixel(Game.menuX(), 73) == Game.BLUE);
        assertNotEquals(Game.BLUE, Game.pixel(Game.menuX(), 58));
        Game.press(-1);
        Game.press(-1);
        Game.waitFor("the wrap to the last item", () -> Game.pixel(Game.menuX(), 88) == Game.BLUE);
        Game.press(-5);
        Game.waitFor("the round", () -> Game.value("lives") == 3);
        assertEquals(2, Game.value("difficulty"));

        Game.newMenu();
        // y 75 lies in the second item's row, so the tap picks difficulty 1.
        Game.tap(Game.width() / 2, 75);
        Game.waitFor("the round", () -> Game.value("lives") == 3);
        assertEquals(1, Game.value("difficulty"));
    }

    @Test
    public void paddleFollowsKeysAndPointerAndTheBallBreaksBricks() throws Exception {
        Game.newRound(0);
        int start = Game.value("paddleX");
        ArkanoidCanvas.instance.keyPressed(-4);
        Thread.sleep(300);
        ArkanoidCanvas.instance.keyReleased(-4);
        assertTrue("right key", Game.value("paddleX") > start);
        ArkanoidCanvas.instance.pointerPressed(40, 200);
        Game.waitFor("the paddle at the tap", () -> Game.value("paddleX") == 40);
        ArkanoidCanvas.instance.pointerDragged(120, 200);
        Game.waitFor("the paddle at the drag", () -> Game.value("paddleX") == 120);
        ArkanoidCanvas.instance.pointerReleased(120, 200);
        Game.tap(60, 200);
        Game.waitFor("the paddle at a new tap", () -> Game.value("paddleX") == 60);

        int left = Game.value("left");
        // Catching the ball until four points are scored makes real brick hits. Playing away from
        // the ball afterwards loses one life and ends the play.
        Game.play(true, () -> Game.value("score") >= 4);
        Game.play(false, () -> Game.value("lives") == 2);
        // At difficulty 0 each hit scores 1 and takes 1 from a brick.
        assertEquals(left - Game.value("score"), Game.value("left"));
        // Each cell holds the hits its brick still needs, with 0 when the brick is gone. Bricks
        // needing 1, 2 and 3 hits are drawn green, yellow and red, and index 0 of colours is never
        // compared.
        int[][] bricks = Game.grid("brickGrid");
        int[] colours = {-1, 0x00E200, 0xE2E200, 0xE20000};
        int bricksLeft = 0;
        for (int column = 0; column < 5; column++)
            for (int row = 0; row < 5; row++) {
                bricksLeft += bricks[column][row];
                // Bricks span the width less 20 pixels on each side in 5 columns, and row 0 is
                // sampled at y 27. On a screen 240 wide, column 0 is sampled at x 0 + 20 + 200/10
                // = 40.
                int centre = Game.pixel(column * (Game.width() - 40) / 5 + 20 + (Game.width() - 40) / 10,
                        row * (Game.height() / 2 - 40) / 5 + 27);
                for (int hits = 1; hits <= 3; hits++)
                    assertEquals("brick " + column + "," + row, hits == bricks[column][row],
                            near(centre, colours[hits]));
            }
        assertEquals(Game.value("left"), bricksLeft);
    }

    @Test
    public void starPausesAndOnlySelectResumes() throws Exception {
        Game.newRound(0);
        Game.press(Canvas.KEY_STAR);
        Game.waitFor("the pause box", () -> Game.pixel(Game.width() / 2, 72) == Game.BLUE);
        // This is cloned because array returns the game's live array, which keeps changing.
        int[] ball = Game.array("ballState").clone();
        Game.press(-4);
        Thread.sleep(200);
        assertArrayEquals(ball, Game.array("ballState"));
        Game.press(-5);
        Game.waitFor("the ball to move", () -> !Arrays.equals(ball, Game.array("ballState")));
    }

    @Test
    public void gameOverShowsTheScoreAndKeepsTheBestInRecordOne() throws Exception {
        Game.start();
        try {
            // Deleting the store makes the best score start over, and the exception thrown when
            // the store does not exist is ignored.
            RecordStore.deleteRecordStore("Arkanoid");
        } catch (RecordStoreException e) {
        }
        Game.newRound(2);
        assertEquals("0", Game.bestRecord());
        // The 30 points at difficulty 2 must beat the later round at difficulty 0. That round's
        // lower score must leave both bestScore and record 1 unchanged.
        Game.play(true, () -> Game.value("score") >= 30);
        int best = gameOver();
        assertEquals(best, Game.value("bestScore"));
        assertEquals(String.valueOf(best), Game.bestRecord());

        Game.pickDifficulty(0);
        int score = gameOver();
        assertTrue(score < best);
        assertEquals(best, Game.value("bestScore"));
        assertEquals(String.valueOf(best), Game.bestRecord());
    }

    /**
     * Loses every ball, waits for the Score and Best box, and leaves it with a key for the splash.
     */
    private static int gameOver() throws Exception {
        Game.play(false, () -> Game.value("lives") == 0);
        Game.waitFor("Score and Best", () -> Game.pixel(Game.width() / 2, 72) == Game.BLUE);
        int score = Game.value("score");
        Thread.sleep(1100);
        Game.press(-5);
        Game.waitForSplash();
        return score;
    }

    /**
     * Within a few steps a channel: the spent particle frame still tints what it covers.
     */
    private static boolean near(int rgb, int expected) {
        // This compares the blue, green and red bytes in turn. For example 0x05DA03 counts as near
        // 0x00E200, because its channels differ by 5, 8 and 3.
        for (int shift = 0; shift < 24; shift += 8)
            if (Math.abs((rgb >> shift & 0xFF) - (expected >> shift & 0xFF)) > 8)
                return false;
        return true;
    }
}
