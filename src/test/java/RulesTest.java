/*
 * Calls each helper class directly with small inputs and checks exact results. The checks cover
 * nearest-pixel scaling, alpha replacement, record ids and text across a reopen, and the -1 or 0
 * answers of the music player. The emulator is started once before all tests.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the helper classes carry for the canvas. Images need the emulator running.
 */
public class RulesTest {

    @BeforeClass
    public static void startEmulator() throws Exception {
        Game.start();
    }

    @Test
    public void scaleStretchesEachPixelOverItsShareOfTheNewSize() {
        Image image = Image.createRGBImage(new int[] {0xFF102030, 0xFF405060}, 2, 1, true);
        // Scaling 2x1 to 4x2 maps x 0 and 1 to source x 0 (0*2/4 and 1*2/4), and x 2 and 3 to
        // source x 1. Both rows map to source row 0 because y*1/2 is 0, which gives a a b b twice.
        Image scaled = ImageScaler.scale(image, 4, 2);
        assertEquals(4, scaled.getWidth());
        assertEquals(2, scaled.getHeight());
        int[] pixels = new int[8];
        scaled.getRGB(pixels, 0, 4, 0, 0, 4, 2);
        int a = 0xFF102030;
        int b = 0xFF405060;
        assertArrayEquals(new int[] {a, a, b, b, a, a, b, b}, pixels);
    }

    @Test
    public void filterGivesEveryPixelTheAlphaAndKeepsItsColour() {
        // The second pixel starts fully clear, and alpha 64 sets both alpha bytes to 0x40 while
        // the colours stay the same.
        Image image = Image.createRGBImage(new int[] {0xFF102030, 0x00405060}, 2, 1, true);
        int[] pixels = new int[2];
        ImageFilter.apply(image, 64).getRGB(pixels, 0, 2, 0, 0, 2, 1);
        assertArrayEquals(new int[] {0x40102030, 0x40405060}, pixels);
    }

    @Test
    public void recordsKeepTheirTextByIdAcrossOpens() throws Exception {
        RecordStore store = RecordStorage.open("RulesTest");
        assertEquals(1, RecordStorage.nextRecordId(store));
        // The ids count on from 1 and survive the close, so the reopened store offers 3 next.
        assertEquals(1, RecordStorage.addRecord(store, "0"));
        assertEquals(2, RecordStorage.addRecord(store, "7"));
        RecordStorage.setRecord(store, "1234", 1);
        RecordStorage.close(store);
        store = RecordStorage.open("RulesTest");
        assertEquals(3, RecordStorage.nextRecordId(store));
        assertEquals("1234", RecordStorage.getRecord(store, 1));
        assertEquals("7", RecordStorage.getRecord(store, 2));
        RecordStorage.close(store);
    }

    @Test
    public void musicPlayerAnswersMinusOneWhenItWorkedAndZeroWhenItFailed() throws Exception {
        // A missing resource, a PNG read as MIDI and an unknown content type each give 0. Only the
        // real MIDI with its right type loads.
        assertEquals(0, MusicPlayer.load("/missing.mid", "audio/midi"));
        assertEquals(0, MusicPlayer.load("/back1.png", "audio/midi"));
        assertEquals(0, MusicPlayer.load("/back.mid", "audio/unknown"));
        assertEquals(-1, MusicPlayer.load("/back.mid", "audio/midi"));
        assertEquals(-1, MusicPlayer.setLoopCount(-1));
        assertEquals(-1, MusicPlayer.start());
        assertEquals(Player.STARTED, MusicPlayer.player.getState());
    }
}
