/*
 * Shows the list of cards in a RecyclerView, reads or downloads a firmware image, and serves files
 * over a loopback HTTP server. onCreate builds the list and its adapter into static fields and
 * fills them through NFCActivity.InitItems. It then reads the firmware version from the local file
 * on the UI thread, so the toolbar title can show it, and starts the server thread. Menu actions
 * start a firmware download on a background thread, launch the camera for a thumbnail, or set
 * flags on NFCActivity.lastmt. The server accepts connections on a system-chosen local port,
 * stored in HttpServerPORT, and answers each one on its own thread with a file from
 * NFCActivity.extdb or a not-found page.
 */
package com.elvomex;

import android.Manifest;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.PermissionChecker;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Implements the swipe listener so that RecyclerItemTouchHelper can hand finished swipes back
 * here; onCreate passes this instance as that listener.
 */
public class MainActivity extends AppCompatActivity implements RecyclerItemTouchHelper.RecyclerItemTouchHelperListener{

    /**
     * These are static so that other classes and the inner threads reach the same list and
     * adapter; each onCreate replaces them, and onSwiped reads uList through the class name.
     */
    public static RecyclerView recyclerView;
    public static List<Item> uList;
    public static ListAdapter ula;
    /**
     * Stays 0 until HttpServerThread has bound its socket, then holds the port the system picked;
     * anything that reads it earlier sees 0.
     */
    public static  int HttpServerPORT = 0;
    /**
     * Request code that onActivityResult matches to recognise camera results.
     */
    static final int REQUEST_IMAGE_CAPTURE = 121;

    /**
     * Mode 0 starts the download on a background thread and returns at once; any other value
     * parses the local file synchronously on the caller's thread. Both paths set fwver_maj and
     * fwver_min to 0 on any failure.
     */
    public void checkupdatefw(int mode)
    {
        // mode==0 means it was a user click, so download the f/w, overwriting any existing file.
        // Otherwise only read the version of the already downloaded file.
        if (mode==0) new Thread(new Runnable() {

            @Override
            public void run() {
                URL url;
                // The version parse on the first block reads up to offset 10, so that block must
                // hold at least 11 bytes; otherwise arraycopy throws and the catch marks the
                // version unknown.
                byte[] buffer = new byte[512];
                int count;

                Log.i("UXK*****"," Trying to get f/w into:"+NFCActivity.hmdir+"kcard031.binx");
                // The source address comes from the kcard.fwurl system property when it is set,
                // else from the built-in default; the file is written to hmdir plus kcard031.binx,
                // replacing any earlier copy.
                try {
                    // The download needs internet access and may fail.
                    url = new URL(System.getProperty("kcard.fwurl", "https://www.firmware-host.example/files/kcard031.binx"));
                    // Only a connect timeout of 60 s is set here; no read timeout is set.
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(60000);
                    InputStream is = connection.getInputStream();
                    NFCActivity.fwfile = NFCActivity.hmdir+"kcard031.binx";
                    OutputStream output = new FileOutputStream(NFCActivity.fwfile);
                    // fwsize is both the byte counter and the first-block flag: while it is 0, the
                    // next block is parsed for the version.
                    NFCActivity.fwsize=0;
                    while ( (count = is.read(buffer)) > 0)
                    {
                        output.write(buffer, 0, count);
                        // The version is stored as ASCII bytes near the start of the file.
                        if (NFCActivity.fwsize==0){
                            // First block: read the version
                            byte[] b2=new byte[2];
                            // Major is the two ASCII digits at offsets 4-5 and minor the four at
                            // offsets 7-10; for example, "03" at offset 4 and "0012" at offset 7
                            // give 3.12. Any non-digit byte makes parseInt throw.
                            System.arraycopy(buffer,4,b2,0,2);
                            NFCActivity.fwver_maj=Integer.parseInt(new String(b2, "ASCII"));
                            byte[] b4=new byte[4];
                            System.arraycopy(buffer,7,b4,0,4);
                            NFCActivity.fwver_min=Integer.parseInt(new String(b4, "ASCII"));
                        }
                        // Counted after each write, so the failure log shows how far the download
                        // got.
                        NFCActivity.fwsize += count;
                    }
                    is.close();
                    output.close();
                } catch (Exception e) {
                    // fwsize keeps the count reached before the failure; a parse error on the
                    // first block also lands here.
                    Log.w("UXK*****", " f/w download failed at "+NFCActivity.fwsize+
                            "bytes. " + e.toString());
                    // Failed, so flag the version as unknown
                    NFCActivity.fwver_maj=0;
                    NFCActivity.fwver_min=0;
                }
                // Runs after both success and failure, so it logs the final version and size
                // either way.
                Log.i("UXK*****","f/w Ver:"+NFCActivity.fwver_maj+"."+NFCActivity.fwver_min+" download done ("+NFCActivity.fwfile+" "+NFCActivity.fwsize+"bytes)");

            }
        }).start();
        else
        {
            // Only the first 64 bytes are needed to reach the version fields.
            byte[] buffer = new byte[64];
            try {
                FileInputStream is = new FileInputStream(NFCActivity.hmdir + "kcard031.binx");
            // The size comes from the file's length, not from the number of bytes read.
            NFCActivity.fwsize = (int) is.getChannel().size();
            // A single read; if the file is shorter than 11 bytes, zeros stay at the version
            // offsets and parseInt on them throws.
            is.read(buffer);
            is.close();
                byte[] b2=new byte[2];
                System.arraycopy(buffer,4,b2,0,2);
                NFCActivity.fwver_maj=Integer.parseInt(new String(b2, "ASCII"));
                byte[] b4=new byte[4];
                System.arraycopy(buffer,7,b4,0,4);
                NFCActivity.fwver_min=Integer.parseInt(new String(b4, "ASCII"));
                Log.i("UXK*****", "ver=" + NFCActivity.fwver_maj +"."+NFCActivity.fwver_min);
            } catch (Exception e) {
                // Reached when the file is missing or unreadable, or when its version fields are
                // not digits.
                Log.w("UXK*****", " No f/w file downloaded. " + e.toString());
                NFCActivity.fwver_maj=0;
                NFCActivity.fwver_min=0;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        Log.i("UXK *****"," onConfigurationChanged");
        // Rebinds every row so the visible views reflect the new configuration.
        ula.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("UXK *****","00 ");
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("My Kcards..");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        recyclerView = findViewById(R.id.recycler_view);

        // A new list and adapter on each onCreate; the static fields then point at this activity's
        // instances.
        uList = new ArrayList<Item>();
        ula = new ListAdapter(this,uList);
        LinearLayoutManager llmanager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(llmanager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(this,DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(ula);
        // No drag directions and left swipes only; finished swipes come back to onSwiped below.
        RecyclerItemTouchHelper itemTouchHelperCallback = new RecyclerItemTouchHelper(0, ItemTouchHelper.LEFT, this);
        new ItemTouchHelper(itemTouchHelperCallback).attachToRecyclerView(recyclerView);

        uList.clear();

        NFCActivity.InitItems(this);

            // Only logs whether these permissions are held.
        if (PermissionChecker.checkSelfPermission(this,
                Manifest.permission.NFC) != PermissionChecker.PERMISSION_GRANTED) {
            Log.i("UXK", " I DO NOT have NFC permissions");
        }
        if (PermissionChecker.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                != PermissionChecker.PERMISSION_GRANTED) {
            Log.i("UXK", " I DO NOT have READ_EXTERNAL_STORAGE permissions");
        }

        // Loads the native library "misc"; if it is missing, UnsatisfiedLinkError is thrown and
        // onCreate stops here.
        System.loadLibrary("misc");
        // Mode 1 reads the local file on this thread, so the version is set before the title below
        // uses it; with no file, the title shows 0.0.
        checkupdatefw(1);
        getSupportActionBar().setTitle("My Kcards (f/w:"+NFCActivity.fwver_maj+"."+NFCActivity.fwver_min+")");
        // Starts the loopback server; its port is known only after the thread has bound.
        HttpServerThread hsthread = new HttpServerThread();
        hsthread.start();
    }

    @Override
    public void onResume()
    {
        Log.i("UXK*****","onResume");
        super.onResume();
        // Refreshes the title from the shared version fields, which a background download may have
        // changed since onCreate.
        getSupportActionBar().setTitle("My Kcards (f/w:"+NFCActivity.fwver_maj+
                "."+NFCActivity.fwver_min+")");
    }

    /**
     * RecyclerItemTouchHelper calls this with the swiped holder. The item is fetched before
     * removeItem because the removal shifts positions; it then goes to NFCActivity.DeleteItem.
     */
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position) {
        // This is where we respond to the swipe of a card
        Log.i("UXK","Got F ***************");
        // Only ListAdapter.ItemViewHolder rows carry an Item; other holders are ignored.
        if (viewHolder instanceof ListAdapter.ItemViewHolder) {
            // keep the removed item so it can be deleted from storage
            final Item deletedItem = MainActivity.uList.get(viewHolder.getAdapterPosition());

            // remove item from the list UI
            ula.removeItem(viewHolder.getAdapterPosition());
            // Works on the reference taken before the row was removed.
            NFCActivity.DeleteItem(deletedItem);
        }
        // else just do nothing
    }

       @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
           Log.i("UXK*****"," onCreateOptionsMenu");
           getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Starts the camera only when some app can handle the capture intent; otherwise nothing
     * happens. The result arrives in onActivityResult under REQUEST_IMAGE_CAPTURE.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
        }
    }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Other request codes and cancelled captures are ignored.
            if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
                // The photo belongs to NFCActivity.lastmt; if there is no such item, the result is
                // dropped.
                if (NFCActivity.lastmt != null) {
                    Bundle extras = data.getExtras();
                    // A capture intent without an output URI returns a small bitmap in the "data"
                    // extra.
                    NFCActivity.lastmt.thumbnail = (Bitmap) extras.get("data");

                    try {
                        // Saved in tagdb as the item's u value plus ".png", replacing any earlier
                        // file with that name; PNG is lossless, so the quality value 100 has no
                        // effect.
                        FileOutputStream out = new FileOutputStream(new File(NFCActivity.tagdb, NFCActivity.lastmt.u + ".png"));
                        NFCActivity.lastmt.thumbnail.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.close();
                        // Redraws only after a successful save; after an IOException the bitmap
                        // stays on the item, but the list is not refreshed.
                        ula.notifyDataSetChanged();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        Log.i("UXK","Got H ***************");

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // Starts the download in the background and returns at once; the title shows the new
            // version only after onResume runs again.
            checkupdatefw(0);
            return true;
        }
        if (id == R.id.action_takethumbnail)
        {
            dispatchTakePictureIntent();
            return true;
        }
        if (id == R.id.action_uploadfw)
        {
            // Each of these three entries only sets a flag on lastmt and returns; if there is no
            // lastmt, the click has no effect.
            if (NFCActivity.lastmt!= null) NFCActivity.lastmt.upfw=true;
            return true;
        }
        if (id == R.id.action_gettempdata)
        {
            if (NFCActivity.lastmt!= null) NFCActivity.lastmt.gettemperature=true;
            return true;
        }
        if (id == R.id.action_gettampdata)
        {
            if (NFCActivity.lastmt!= null) NFCActivity.lastmt.gettamper=true;
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    //--------------------------------
    ServerSocket httpServerSocket;

    /**
     * Builds one line for each site-local address across all interfaces, for the server's log
     * line; loopback addresses are not site-local, so they are skipped. If the interfaces cannot
     * be listed, the error text is appended instead.
     */
    private String getIpAddress() {
        String ip = "";
        try {
            Enumeration<NetworkInterface> enumNetworkInterfaces = NetworkInterface
                    .getNetworkInterfaces();
            while (enumNetworkInterfaces.hasMoreElements()) {
                NetworkInterface networkInterface = enumNetworkInterfaces
                        .nextElement();
                Enumeration<InetAddress> enumInetAddress = networkInterface
                        .getInetAddresses();
                while (enumInetAddress.hasMoreElements()) {
                    InetAddress inetAddress = enumInetAddress
                            .nextElement();

                    if (inetAddress.isSiteLocalAddress()) {
                        ip += "SiteLocalAddress: "
                                + inetAddress.getHostAddress() + "\n";
                    }
                }
            }

        } catch (SocketException e) {
            e.printStackTrace();
            ip += "Something Wrong! " + e.toString() + "\n";
        }
        return ip;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // HttpServerThread sets httpServerSocket, so it is null if the thread has not bound yet;
        // closing it makes the blocked accept throw, which ends the server loop.
        if (httpServerSocket != null) {
            try {
                httpServerSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Binds the server, then hands each accepted connection to its own HttpResponseThread; runs
     * until accept throws.
     */
    private class HttpServerThread extends Thread {

        @Override
        public void run() {
            {
                Socket socket = null;
                try {
                    httpServerSocket = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
                    HttpServerPORT = httpServerSocket.getLocalPort();
                    Log.i("UXK", "myip=" + getIpAddress() + " " +
                            "Server socket=" + httpServerSocket.getLocalSocketAddress().toString() + " " +
                            "server port=" + HttpServerPORT + "\n");

                    while (true) {  // Waiting to accept a connection..
                        // Blocks until a client connects; the loop ends only on an IOException,
                        // such as the one caused by onDestroy closing the socket.
                        socket = httpServerSocket.accept();
                        HttpResponseThread httpResponseThread =
                                new HttpResponseThread(
                                        socket,
                                        "Hello there from the antifileprovider");
                        httpResponseThread.start();

                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    //---------------------------------------------------------

    private class HttpResponseThread extends Thread {

        /**
         * The connection this thread owns; it is closed after one response.
         */
        Socket socket;
        String greeting;

        HttpResponseThread(Socket socket, String msgToClient) {
            this.socket = socket;
            greeting = msgToClient;
        }

        @Override
        public void run() {
            try {
                //Respond and die usually..

                BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                // Only the first request line is read; headers and body are ignored.
                String request = br.readLine();
                if (request == null) { socket.close(); return; } // closed before sending a request line
                Log.i("UXK", "Request=" + request +
                        " From=" + socket.getInetAddress().toString() + "\n");
                PrintWriter response = new PrintWriter(socket.getOutputStream(), true);
                String file = null;
                int id = 0;
                // The second space-separated token is the path. For "GET /card.png HTTP/1.1" the
                // token is "/card.png", its last slash is at 0, and file becomes "card.png". For
                // "/a/card.png" the last slash is at 2, so the loop stops with file null. A token
                // with no slash is used as it is.
                String[] split = request.split(" ");
                for (String s : split) {
                    if (id == 1) {
                        int fnd = s.lastIndexOf("/");
                        if (fnd > 0) break; // Bail since not in correct top root dir
                        if (fnd < 0) file = s;
                        if (fnd >= 0) file = s.substring(fnd).substring(1);
                        Log.i("UXK*****", fnd + "Get parse of \"" + s + "\" =" + file);
                        break;
                    }
                    id++;
                }

                // Parsed out the file name..
                // Now our cheapo security check that we are in the right top directory
                if (file != null) { // got something from the client..
                    if (file.contains("..")) file = null;
                } // Trying to escape up a directory..l
                boolean foundit = false;
                if (file != null) { // got something from the client..
                    // Looks for an exact name match among the entries directly in extdb;
                    // subdirectories are not searched.
                    File[] filelist = NFCActivity.extdb.listFiles();
                    for (File f : filelist) {
                        // Takes the part after the last slash of the absolute path, for example
                        // "card.png" from ".../db/card.png".
                        String fname = f.getAbsolutePath().substring(f.getAbsolutePath().lastIndexOf("/")).substring(1);
                        if (fname.equals(file)) {
                            foundit = true;
                            Log.i("sendin file", "File " + f);
                            // The headers carry the file's length and a fixed text/html type.
                            response.print("HTTP/1.1 200 OK\r\n");
                            response.print("Content-Type: text/html; charset=utf-8\r\n");
                            response.print("Content length: " + f.length() + "\r\n");
                            response.print("\r\n"); // blank line between headers and content, very important !
                            // Send the file contents
                            InputStream finp;
                            try {
                                finp = new FileInputStream(f);
                                byte[] data = new byte[4096];
                                int count;

                                // The bytes are sent as they are, after the headers.
                                response.flush();
                                // response buffers its text, so the flush above sends the headers
                                // before these raw bytes go straight to the socket stream; without
                                // it, the file would arrive ahead of the headers.
                                while ((count = finp.read(data)) > 0) {
                                    socket.getOutputStream().write(data, 0, count);
                                }
                                finp.close();
                            } catch (IOException e) {
                            }
                            // A read error ends the body early without telling the client; in
                            // every case the search stops at the first match.
                            break;
                        }
                    }
                }
                // Sent when no name was parsed, the name was refused, or no file matched; the
                // status is 200 with a fixed body.
                if (foundit == false) {   // Not found page
                    {
                        response.print("HTTP/1.1 200 OK\r\n");
                        response.print("Content-Type: text/html; charset=utf-8\r\n");
                        response.print("Content length: " + 157 + "\r\n");
                        response.print("\r\n"); // blank line between headers and content, very important !
                        response.print("<html><head>\n" +
                                "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />\n" +
                                "<meta charset=\"UTF-8\">\n" +
                                "</head><body>" +
                                "<h1>File Not Found</h1>" +
                                "</body></html>\n"
                                + "\r\n");
                    }
                }
                // Sends whatever is still buffered, then closes the socket, which ends the
                // response for the client.
                response.flush();
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }


}
