/*
 * Drives the real MainActivity through a list of steps under Robolectric, and its static helpers
 * are the ones KcardsTest uses. Where a phone's system would run several steps, these helpers act
 * on the app directly.
 */
package com.elvomex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The start: a stand-in for the phone, run under Robolectric. It launches the real MainActivity, runs the steps
 * of the system property "steps" (comma separated: restart, rotate, tap:FILE, menu:ID, get:PATH, swipe:N) and
 * after each prints the toolbar title and every row; at the end it writes target/screen.png. It also serves
 * stubs/kcard031.binx as the firmware server on 127.0.0.1 (unless kcard.fwurl is given) and answers the camera
 * with the image file of the system property "photo".
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {

    static Map<String, KcardTag> tags = new HashMap<>();

    @Test
    public void start() throws Exception {
        if (System.getProperty("kcard.fwurl") == null) System.setProperty("kcard.fwurl", firmwareServer());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        print("start", main.get());
        for (String step : System.getProperty("steps", "").split(",")) {
            if (step.isEmpty()) continue;
            String arg = step.substring(step.indexOf(':') + 1);
            Set<Thread> before = Thread.getAllStackTraces().keySet();
            if (step.equals("restart")) {
                main.pause().stop().destroy();
                main = Robolectric.buildActivity(MainActivity.class).setup();
            } else if (step.equals("rotate")) {
                RuntimeEnvironment.setQualifiers(main.get().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? "+land" : "+port");
                main.configurationChange();
            } else if (step.startsWith("tap:")) {
                tap(main, arg);
            } else if (step.startsWith("menu:")) {
                menu(main, arg);
            } else if (step.startsWith("get:")) {
                System.out.println(get(arg));
            } else if (step.startsWith("swipe:")) {
                swipe(main.get(), Integer.parseInt(arg));
            }
            waitfor(before);
            print(step, main.get());
        }
        View screen = main.get().getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to target/screen.png");
    }

    /** Presents the tag described by file to NFCActivity as Android's NFC dispatch does; then MainActivity resumes. */
    static Intent tap(ActivityController<MainActivity> main, String file) throws Exception {
        if (!tags.containsKey(file)) tags.put(file, new KcardTag(new File(file)));
        KcardTag kcard = tags.get(file);
        Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED);
        intent.putExtra(NfcAdapter.EXTRA_TAG, kcard.tag());
        intent.putExtra(NfcAdapter.EXTRA_ID, kcard.uid);
        intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
                new Parcelable[]{new NdefMessage(NdefRecord.createTextRecord("en", kcard.ndef))});
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        // MainActivity is only paused, and NFCActivity is built straight from the intent, whereas
        // on a phone the system would choose it by its intent filters.
        main.pause();
        NFCActivity nfc = Robolectric.buildActivity(NFCActivity.class, intent).setup().get();
        Intent view = shadowOf(nfc).getNextStartedActivity();
        if (view != null) {
            BufferedReader page = new BufferedReader(new InputStreamReader(nfc.getContentResolver().openInputStream(view.getData())));
            System.out.println("browser opens " + view.getData() + ": " + page.readLine());
            page.close();
        }
        waitfor(before);
        main.resume();
        return view;
    }

    /**
     * Selects the menu item named id, and answers the camera as a camera app would (with the picture of the file
     * that the system property "photo" names); the user then comes back to the screen.
     */
    static void menu(ActivityController<MainActivity> main, String id) throws InterruptedException {
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Camera");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(camera, capture);
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        shadowOf(main.get()).clickMenuItem(main.get().getResources().getIdentifier(id, "id", "com.elvomex"));
        Intent camerarequest = shadowOf(main.get()).getNextStartedActivity();
        // The full decoded image goes back in "data", whereas a camera app asked without an output
        // file returns only a small thumbnail there; with no photo set, the answer is a cancel.
        if (camerarequest != null) {
            String photo = System.getProperty("photo");
            Intent result = new Intent().putExtra("data", photo == null ? null : BitmapFactory.decodeFile(photo));
            shadowOf(main.get()).receiveResult(camerarequest, photo == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
        }
        waitfor(before);
        main.pause().resume();
    }

    /** Swipes row n left: ItemTouchHelper hands the finished swipe to the app's RecyclerItemTouchHelper. */
    static void swipe(MainActivity main, int n) throws Exception {
        RecyclerView list = main.findViewById(R.id.recycler_view);
        ItemTouchHelper helper = (ItemTouchHelper) list.getItemDecorationAt(1);
        // Reaches the private callback and calls onSwiped at once, skipping the drag and the
        // slide-out animation after which ItemTouchHelper would call it.
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ((ItemTouchHelper.Callback) callback.get(helper)).onSwiped(list.findViewHolderForAdapterPosition(n), ItemTouchHelper.LEFT);
    }

    /** Fetches path from the app's own HTTP server: the status line and the start of the body. */
    static String get(String path) throws Exception {
        while (MainActivity.HttpServerPORT == 0) Thread.sleep(10);
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + MainActivity.HttpServerPORT + "/" + path).openConnection();
        String body = new String(c.getInputStream().readAllBytes(), "UTF-8");
        return c.getHeaderField(0) + " " + body.substring(0, Math.min(body.length(), 300));
    }

    /** Serves stubs/kcard031.binx on 127.0.0.1 and returns its URL. */
    static String firmwareServer() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] file = Files.readAllBytes(new File("stubs/kcard031.binx").toPath());
            exchange.sendResponseHeaders(200, file.length);
            exchange.getResponseBody().write(file);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/kcard031.binx";
    }

    /** Waits for the threads the app started in a step (but its server), then runs what they posted. */
    static void waitfor(Set<Thread> before) throws InterruptedException {
        for (Thread t : new HashSet<>(Thread.getAllStackTraces().keySet()))
            if (!before.contains(t) && !t.isDaemon() && !t.getClass().getName().endsWith("HttpServerThread")) t.join(20000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void print(String step, MainActivity main) {
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + step + ": " + main.getSupportActionBar().getTitle());
        RecyclerView list = main.findViewById(R.id.recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            ListAdapter.ItemViewHolder h = (ListAdapter.ItemViewHolder) list.getChildViewHolder(row);
            String links = "";
            for (android.text.style.URLSpan link : h.uploadstatus.getUrls()) links += " " + link.getURL();
            System.out.println("  row " + i + " [" + String.format("#%06X", 0xFFFFFF & ((ColorDrawable) h.viewForeground.getBackground()).getColor())
                    + (((BitmapDrawable) h.thumbnail.getDrawable()).getBitmap() != null ? ", thumbnail" : "") + "] " + h.name.getText()
                    + " | " + h.description.getText().toString().replace("\n", " ") + " | " + h.uploadstatus.getText() + links);
        }
        for (KcardTag kcard : tags.values())
            if (kcard.firmware.size() > 0) System.out.println("  tag " + kcard.hex + " holds " + kcard.firmware.size() + " bytes of firmware");
    }
}
