/*
 * Runs each job of the app end to end under Robolectric. MainActivity is launched, Phone's helpers
 * deliver tag taps, menu choices and swipes, and the tests check rows, the toolbar title and the
 * files in NFCActivity's tagdb and extdb folders. Tag objects and some NFCActivity state are
 * static and outlive a test, so fresh() clears them before each one. restart() closes and
 * relaunches MainActivity to check what the app kept.
 */
package com.elvomex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Base64;

/** Each job of the app, run from MainActivity as the start does, with the stand-in tag. */
@RunWith(RobolectricTestRunner.class)
public class KcardsTest {

    /**
     * Uid of the test tags; the record file is named by it, and so are the pages U_3.html and
     * U_5.html.
     */
    static final String U = "04A1B2C3D4E5F6";
    ActivityController<MainActivity> main;

    @Before
    public void fresh() {
        // Phone.tags keeps each KcardTag between taps, including whether it has already shared its
        // secret; clearing it makes each test's first tap load the tag file anew.
        Phone.tags.clear();
        NFCActivity.lastmt = null;
    }

    @After
    public void settingsBack() {
        // System properties are process-wide, so a kcard.fwurl or photo left set would reach the
        // next test.
        System.clearProperty("kcard.fwurl");
        System.clearProperty("photo");
    }

    ActivityController<MainActivity> launch() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    ActivityController<MainActivity> restart() {
        main.pause().stop().destroy();
        return launch();
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    @Test
    public void startListsStoredRecordsAndKeepsThemOnRotate() throws Exception {
        File tagdb = RuntimeEnvironment.getApplication().getDir("", Context.MODE_PRIVATE);
        // Records are key:value fields separated by spaces with a trailing space, the form that
        // lets the other tests search for " p:... " and " tc:2 ".
        Files.write(new File(tagdb, U).toPath(), ("t:69405f00 v:3 r:1 a:1 V:1.5 u:" + U + " tc:2 ts:69405f00 p:c2VjcmV0 tdel:0 ").getBytes());
        Files.write(new File(tagdb, U + "_7.dat").toPath(), new byte[]{1});
        main = launch();
        assertEquals("My Kcards (f/w:0.0)", main.get().getSupportActionBar().getTitle());
        assertEquals(1, MainActivity.uList.size());
        assertEquals("c2VjcmV0", MainActivity.uList.get(0).p);
        MainActivity shown = main.get();
        RuntimeEnvironment.setQualifiers("+land");
        main.configurationChange();
        // Passes only if MainActivity handles the orientation change itself, since Robolectric
        // recreates activities that do not.
        assertSame(shown, main.get());
        // Runs pending main-thread work so the RecyclerView has laid out a row before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = main.get().findViewById(R.id.recycler_view);
        // tc:2, v:3 and V:1.5 of the stored record appear here in this order.
        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.description)).getText().toString()
                .startsWith("Armed Tamper count:2 3 1.5 Timestamps:"));
    }

    @Test
    public void newTagThenKnownTag() throws Exception {
        main = launch();
        // On first contact the tag answers with its secret, and the row stays yellow while the app
        // stores it.
        Phone.tap(main, "stubs/new.tag");
        Item item = MainActivity.uList.get(0);
        assertEquals(Color.YELLOW, item.color);
        assertTrue(item.description.startsWith("Initializing tag. "));
        String secret = Base64.getEncoder().encodeToString(Phone.tags.get("stubs/new.tag").secret);
        // p holds the secret in base64, which is also the form the tag uses as its key when
        // digesting what it sends.
        assertTrue(read(new File(NFCActivity.tagdb, U)).contains(" p:" + secret + " "));

        Phone.tap(main, "stubs/new.tag");
        // item still refers to the same Item, so the second tap updated the row in place; now that
        // the secret is shared, the tag sends its status.
        assertEquals(Color.GREEN, item.color);
        assertTrue(item.description.contains("Armed Tamper count:0 3 1.5 Timestamps:"));

        // NFCActivity is started with a tech intent that carries no tag; the checks after restart
        // show it neither adds a row nor loses the stored secret.
        Robolectric.buildActivity(NFCActivity.class, new Intent(NfcAdapter.ACTION_TECH_DISCOVERED)).setup();
        main = restart();
        assertEquals(1, MainActivity.uList.size());
        assertEquals(secret, MainActivity.uList.get(0).p);
        Phone.tap(main, "stubs/new.tag");
        assertEquals(Color.GREEN, MainActivity.uList.get(0).color);
    }

    @Test
    public void tamperedAndImpostorTagsShowRed() throws Exception {
        main = launch();
        Phone.tap(main, "stubs/new.tag");
        Phone.tap(main, "stubs/tampered.tag");
        assertEquals(Color.RED, MainActivity.uList.get(0).color);
        assertTrue(MainActivity.uList.get(0).description.startsWith("Tampered "));
        Phone.tap(main, "stubs/impostor.tag");
        assertEquals(Color.RED, MainActivity.uList.get(0).color);
        assertTrue(MainActivity.uList.get(0).description.startsWith("Impostor or Bad Hash "));
        // The spaces on both sides keep a value such as tc:20 from counting as a match.
        assertTrue(read(new File(NFCActivity.tagdb, U)).contains(" tc:2 "));
    }

    @Test
    public void temperaturePageOpenedThroughFileProvider() throws Exception {
        main = launch();
        Phone.tap(main, "stubs/new.tag");
        // The menu only chooses the job; the page is made on the tap that follows.
        Phone.menu(main, "action_gettempdata");
        Intent view = Phone.tap(main, "stubs/new.tag");
        String page = read(new File(NFCActivity.extdb, U + "_3.html"));
        // Each row is a JavaScript Date built from seconds times 1000, then the value. -4 reaches
        // the app as the two bytes FC FF, so the app reads it as signed.
        assertTrue(page.contains("[new Date(1765700000*1000), 21],\n[new Date(1765703600*1000), 23],\n[new Date(1765707200*1000), -4],\n]);"));
        assertTrue(MainActivity.uList.get(0).uploadstatus.endsWith(":" + MainActivity.HttpServerPORT + "/" + U + "_3.html\">temp</a>"));
        assertEquals("com.elvomex.fileprovider", view.getData().getAuthority());
        // The browser gets a content URI from the app's file provider, not a file path, and
        // reading it yields exactly the page on disk.
        assertEquals(page, new String(main.get().getContentResolver().openInputStream(view.getData()).readAllBytes(), "UTF-8"));
    }

    @Test
    public void tamperPageRows() throws Exception {
        main = launch();
        Phone.tap(main, "stubs/new.tag");
        Phone.menu(main, "action_gettampdata");
        Phone.tap(main, "stubs/new.tag");
        // Successive tamper times alternate: the first steps from 0 up to 1, the next steps back
        // down from 1 to 0, so each pair draws a pulse.
        assertTrue(read(new File(NFCActivity.extdb, U + "_5.html")).contains("data.addRows(["
                + "[new Date(1765705000*1000),0],[new Date(1765705000*1000),1],\n[new Date(1765705010*1000),1],[new Date(1765705010*1000),0],\n"
                + "[new Date(1765709000*1000),0],[new Date(1765709000*1000),1],\n[new Date(1765709010*1000),1],[new Date(1765709010*1000),0],\n]);"));
        assertTrue(MainActivity.uList.get(0).uploadstatus.endsWith("_5.html\">tamp</a>"));
    }

    @Test
    public void httpServerServesOnlyTopLevelNames() throws Exception {
        main = launch();
        Files.write(new File(NFCActivity.extdb, "page.html").toPath(), "<p>kcard</p>\n<p>2</p>\n".getBytes());
        Files.write(new File(NFCActivity.extdb, "a..html").toPath(), "<p>kcard</p>\n".getBytes());
        assertEquals("HTTP/1.1 200 OK <p>kcard</p>\n<p>2</p>\n", Phone.get("page.html"));
        assertTrue(Phone.get("missing.html").contains("File Not Found"));
        // a..html exists on disk, yet a name holding .. is refused, as is a name with a slash.
        assertTrue(Phone.get("a..html").contains("File Not Found"));
        assertTrue(Phone.get("sub/page.html").contains("File Not Found"));
        try (Socket client = new Socket("127.0.0.1", MainActivity.HttpServerPORT)) {
            // A client that sends nothing and closes its side must see end of stream within 5
            // seconds, so the server drops an empty request rather than waiting on it.
            client.shutdownOutput();
            client.setSoTimeout(5000);
            assertEquals(-1, client.getInputStream().read());
        }
    }

    @Test
    public void firmwareDownloadSetsVersion() throws Exception {
        System.setProperty("kcard.fwurl", Phone.firmwareServer());
        main = launch();
        Phone.menu(main, "action_settings");
        // The title shows the downloaded firmware's version and keeps it after a restart.
        assertEquals("My Kcards (f/w:3.125)", main.get().getSupportActionBar().getTitle());
        main = restart();
        assertEquals("My Kcards (f/w:3.125)", main.get().getSupportActionBar().getTitle());
        // Nothing listens on port 1, so the download fails and the title falls back to 0.0.
        System.setProperty("kcard.fwurl", "http://127.0.0.1:1/kcard031.binx");
        Phone.menu(main, "action_settings");
        assertEquals("My Kcards (f/w:0.0)", main.get().getSupportActionBar().getTitle());
    }

    @Test
    public void firmwareUploadToTag() throws Exception {
        byte[] firmware = Files.readAllBytes(new File("stubs/kcard031.binx").toPath());
        Files.write(new File(RuntimeEnvironment.getApplication().getDir("", Context.MODE_PRIVATE) + "kcard031.binx").toPath(), firmware);
        main = launch();
        Phone.tap(main, "stubs/new.tag");
        Phone.menu(main, "action_uploadfw");
        Phone.tap(main, "stubs/new.tag");
        // The tag stores each 60-byte block whole at block × 60, so this equality also needs
        // kcard031.binx to be a whole number of 60-byte blocks.
        assertArrayEquals(firmware, Phone.tags.get("stubs/new.tag").firmware.toByteArray());
        assertEquals("  100%", MainActivity.uList.get(0).uploadstatus);
        // From now on the tag refuses block 2, as when it slips out of the field, and the upload
        // stops short.
        Phone.tags.get("stubs/new.tag").failblock = 2;
        Phone.menu(main, "action_uploadfw");
        Phone.tap(main, "stubs/new.tag");
        assertEquals("  50%", MainActivity.uList.get(0).uploadstatus);
    }

    @Test
    public void thumbnailSavedAndLoadedAgain() throws Exception {
        System.setProperty("photo", "stubs/photo.png");
        main = launch();
        Phone.menu(main, "action_takethumbnail");
        // Before any tap there is no tag to attach the picture to, so nothing is saved.
        assertEquals(0, NFCActivity.tagdb.listFiles((d, name) -> name.endsWith(".png")).length);
        Phone.tap(main, "stubs/new.tag");
        Phone.menu(main, "action_takethumbnail");
        // The picture is saved under the uid of the tag tapped last and is read back from there at
        // the next start.
        assertTrue(new File(NFCActivity.tagdb, U + ".png").exists());
        main = restart();
        assertNotNull(MainActivity.uList.get(0).thumbnail);
        assertEquals(96, MainActivity.uList.get(0).thumbnail.getWidth());
    }

    @Test
    public void swipeDeletesRowAndRecord() throws Exception {
        main = launch();
        Phone.tap(main, "stubs/new.tag");
        // Idling lets the RecyclerView lay out the new row; without it there would be no view
        // holder to swipe.
        shadowOf(Looper.getMainLooper()).idle();
        Phone.swipe(main.get(), 0);
        assertEquals(0, MainActivity.uList.size());
        // The swipe deletes the stored record as well as the row, so a restart brings nothing
        // back.
        assertFalse(new File(NFCActivity.tagdb, U).exists());
        main = restart();
        assertEquals(0, MainActivity.uList.size());
    }
}
