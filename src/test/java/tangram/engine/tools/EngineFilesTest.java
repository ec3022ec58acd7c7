package tangram.engine.tools;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.*;
import android.media.*;
import android.os.*;

import com.norbenex.hubri.none.YayoGameMidlet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Map;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EngineFilesTest {
    String tf;

    @Before
    public void start() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.buildActivity(YayoGameMidlet.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        tf = systools.tt_tfPath;
    }

    @Test
    public void engineFilesAreReadAndWritten() {
        assertArrayEquals(new byte[]{0, 1, 0, 0}, systools.TGRM_ReadAssets("font0.otf", 0, 4));
        assertEquals(new File("src/main/assets/font0.otf").length(), systools.TGRM_GetAssetsLen("font0.otf"));
        assertTrue(systools.TGRM_noFileForAsset("none.txt"));
        systools.TGRM_WriteFILE("in".getBytes(), "f.txt");
        assertEquals(0, systools.TGRM_noFile("f.txt"));
        assertEquals("in", new String(systools.TGRM_ReadFILE("f.txt")));
        systools.TGRM_WriteFileToTF("hello".getBytes(), "a/bb/c.txt");
        assertFalse(systools.TGRM_noFileForTF("a/bb/c.txt"));
        assertTrue(systools.TGRM_noFileForTF("a/x/c.txt"));
        systools.TGRM_WriteFileToTF("top".getBytes(), "top.txt");
        assertFalse(systools.TGRM_noFileForTF("top.txt"));
        assertEquals(5, systools.TGRM_GetTFLen("a/bb/c.txt"));
        assertEquals("ell", new String(systools.TGRM_ReadTF("a/bb/c.txt", 1, 3)));
        systools.TGRM_deleteDir("a");
        assertFalse(new File(tf + "a").exists());
        systoolsex.TGRM_checkLocalResource();
        for (String d : new String[]{"dat", "img", "txt", "raw"}) assertTrue(new File(tf + "resource/" + d).isDirectory());

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        systools.TGRM_WritePngToTF(png.toByteArray(), "img/p.png");
        Bitmap turned = BitmapFactory.decodeFile(tf + "img/p.png");
        assertEquals(2, turned.getWidth());
        assertEquals(4, turned.getHeight());
        systools.TGRM_WritePngToTF(png.toByteArray(), "p.png");
        assertEquals(2, BitmapFactory.decodeFile(tf + "p.png").getWidth());
        systools.TGRM_getCsvFileList("csv/data");
        systools.TGRM_snapshot(new int[]{0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFFFF, 0, 0}, 3, 2);
        assertEquals(0xFF00FF00, BitmapFactory.decodeFile(tf + "csv/data/lorapng0.png").getPixel(1, 0));
    }

    @Test
    public void privateKeyFileIsRead() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(1024);
        byte[] key = gen.generateKeyPair().getPrivate().getEncoded();
        File pem = new File(tf, "key.pem");
        Files.write(pem.toPath(), ("-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(key) + "\n-----END PRIVATE KEY-----\n").getBytes());
        assertArrayEquals(key, systoolsex.getPrivateKey(pem.getPath()).getEncoded());
    }

    @Test
    public void csvFilesWithoutNameAreNamedByTimeAndListedWithTheirLength() {
        systools.TGRM_deleteDir("csv/log");
        assertTrue(systools.TGRM_saveCsvFile("1,2".getBytes(), "csv/log", ""));
        assertTrue(systools.TGRM_saveCsvFile("3".getBytes(), "csv/log", "mine.csv"));
        systools.TGRM_saveFileToPath("x".getBytes(), "csv/log", "note.txt");
        String list = new String(systools.TGRM_getCsvFileList("csv/log"));
        String rest = list.substring(list.indexOf(',') + 1);
        assertEquals(rest.length(), Integer.parseInt(list.substring(0, list.indexOf(','))));
        assertTrue(rest, rest.matches("2,csv/log,(T\\d{14},mine|mine,T\\d{14})"));
    }

    @Test
    public void systemTextIsDrawnWithItsSize() {
        int[] px = systools.TGRM_drawSysStr("Ab", 30, 0x0000FF, (byte) 0);
        int inked = 0;
        for (int i = 0; i < 16384; i++) if ((px[i] >>> 24) != 0) inked++;
        assertTrue(inked > 20);
        assertTrue(px[16385] > 20 && px[16385] < 128);
        assertTrue(px[16386] > 10 && px[16386] < 128);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void soundsPlayStopAndRelease() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        systools.TGRM_WriteFileToTF(new byte[8], "snd/hit.wav");
        systools.TGRM_WriteFileToTF(new byte[8], "snd/bgm.mp3");
        systools.TGRM_initSounds("snd/hit.wav", (byte) 0, (short) 1);
        systools.TGRM_initSounds("snd/bgm.mp3", (byte) 1, (short) 2);
        systools.TGRM_playSounds(1, 0);
        systools.TGRM_playSounds(2, 1);
        SoundPool pool = ReflectionHelpers.getField(systools.tt_sound, "pool");
        assertTrue(shadowOf(pool).wasPathPlayed(tf + "snd/hit.wav"));
        MediaPlayer music = ((Map<Integer, MediaPlayer>) ReflectionHelpers.getField(systools.tt_sound, "players")).get(2);
        assertTrue(music.isPlaying() && music.isLooping());
        systools.TGRM_stopSounds(2);
        assertFalse(music.isPlaying());
        systools.TGRM_releaseSounds(0);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());
    }
}
