import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays one piece of music. Each call returns -1 when it worked and 0 when it failed.
 */
public class MusicPlayer {

    static Player player;

    public static int load(String resource, String contentType) {
        try {
            player = Manager.createPlayer(MusicPlayer.class.getResourceAsStream(resource), contentType);
            // A player that could not open its data is left CLOSED rather than refused.
            if (player.getState() == Player.CLOSED)
                return 0;
            player.realize();
            player.prefetch();
            return -1;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * -1 loops for ever.
     */
    public static int setLoopCount(int count) {
        try {
            player.setLoopCount(count);
            return -1;
        } catch (Exception e) {
            return 0;
        }
    }

    public static int start() {
        try {
            player.start();
            return -1;
        } catch (Exception e) {
            return 0;
        }
    }
}
