/**
 * The pointer as ArkanoidCanvas last passed it on. The game thread polls these fields in empty
 * loops while the UI thread writes them, so they are volatile.
 */
public class InputState {

    private static volatile int pointerState;
    private static volatile int pointerX;
    private static volatile int pointerY;
    private static volatile int dragX;

    public static void init() {
        pointerState = 0;
        pointerX = 0;
        pointerY = 0;
        dragX = 0;
    }

    /**
     * 1 while the screen is pressed, otherwise 0.
     */
    public static int pointerState() {
        return pointerState;
    }

    public static int pointerX() {
        return pointerX;
    }

    public static int pointerY() {
        return pointerY;
    }

    /**
     * x of the last drag since the last press, 0 when there was none.
     */
    public static int dragX() {
        return dragX;
    }

    /**
     * The position is written before the state, so a poll that sees 1 also sees where.
     */
    public static void pressed(int x, int y) {
        pointerX = x;
        pointerY = y;
        dragX = 0;
        pointerState = 1;
    }

    public static void dragged(int x, int y) {
        dragX = x;
    }

    public static void released() {
        pointerState = 0;
    }
}
