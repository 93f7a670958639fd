/*
 * Handles NFC tag discoveries for a list of tag items kept in MainActivity.uList: the NDEF payload
 * is parsed into an Item, matched to a list entry by hex UID, given a colour and status text,
 * moved to the top of the list and written back as a one-line attribute file in tagdb. When
 * appversion is 2, onCreate builds a command block that sendcmd delivers in two 67-byte NfcA
 * frames, then pulls back each requested data file with readtagdata and decodes it with
 * procdatfile into item fields or HTML charts in extdb. Otherwise the payload alone is checked and
 * merged, and a firmware upload may be started. updatetagfirmware runs on a background thread and
 * closes the NfcA handle when done. The NfcA handle, the current item (upstatmt), its status text
 * (upstat) and the badsend/badrecv/ipass/tcinced flags are static and shared by these steps, and
 * InitItems must run first so the directories exist.
 */
package com.elvomex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcA;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.Date;

/**
 * Short-lived activity: every path through onCreate ends in finish(), so all lasting results live
 * in the static fields and in MainActivity's list and adapter.
 */
public class NFCActivity extends Activity {
/**
 * Set to the item that onCreate last stored to disk.
 */
public static    Item lastmt;
/**
 * ipass is 1, 2 or 3 after a type-9 file (secret matched, differed, or adopted) and 0 if none
 * arrived. tcinced counts changes of tc seen in type-7 files. badsend and badrecv are bit sets
 * that onCreate turns into status text, and appversion selects which onCreate path runs.
 */
static    int ipass,tcinced,badsend,badrecv,appversion=2,fwver_maj,fwver_min;
/**
 * Divisor in updatetagfirmware's progress percentage, so it must be nonzero before an upload
 * starts.
 */
static    int fwsize;
/**
 * The version-1 path sets this when a secret is adopted, re-confirmed, or the tag clock is off.
 * The version-2 path clears it before building commands, and a true value adds the clock-set
 * command (type 7).
 */
static    boolean dortcset=false;
	/**
	 * One handle shared by the UI thread and the firmware thread. It is created lazily with
	 * NfcA.get(tag) and cleared by closenfca.
	 */
	private static NfcA nfcA;
	/**
	 * tagdb holds one attribute file per UID plus .dat, .tmp and .png companions. extdb receives
	 * the generated chart HTML files.
	 */
	static File tagdb,extdb;
	/**
	 * Directory from which updatetagfirmware builds its firmware file path.
	 */
	static File hmdir;
static String fwfile;
/**
 * Written on whichever thread made progress, then copied into upstatmt.uploadstatus inside
 * runOnUiThread so the adapter refresh happens on the UI thread.
 */
public static String upstat;
/**
 * The item the current exchange belongs to; readtagdata, procdatfile, sendcmd and the status
 * runnables all read it.
 */
public static Item upstatmt;

/**
 * Turns each byte into two uppercase hex digits, high nibble first, so {0x0A, (byte)0xFF} gives
 * "0AFF". An empty array gives an empty string, and this form is used as the item key u.
 */
public static String bytesToHex(byte[] bytes) 
{
    char[] hexChars = new char[bytes.length * 2];
    for ( int j = 0; j < bytes.length; j++ )
    {
    	// Masking removes the sign of the byte, so (byte)-1 becomes 255 and its nibbles index 15
    	// and 15.
    	int v = bytes[j] & 0xFF;
    	hexChars[j * 2] = HEX_ARRAY[v >>> 4];
    	  hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];    	  
    }
   	return new String(hexChars);
}
private final static char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

/**
 * Splits the text on single spaces and each token on ':', storing the value under the matching
 * key. Tokens without a colon and unknown keys are skipped, and a repeated key keeps its last
 * value. For example "t:5f u:04A1 a:1" sets t, u and a. Only the text between the first and second
 * colon is kept, and a non-numeric tdel value throws NumberFormatException to the caller. Null
 * input gives null; an empty string gives an Item with nothing set.
 */
private static   Item parsetag( String b64tagpayload) {
	if (b64tagpayload==null) return null;
	Item m = new Item();
	String[] b64atts = b64tagpayload.split(" ");
	for (String b64att: b64atts)
	{
		if (b64att.length()>0) {
			   // The regex escape makes the split happen on a literal colon.
			   String[] bp = b64att.split("\\:"); 
			   if (bp.length < 2) continue;
			   if (bp[0].equals("t")) 	{	m.t=bp[1];	}	// timestamp
			   else if (bp[0].equals("v")) 	{ 	m.v=bp[1];	}
			   else if (bp[0].equals("r"))   {   m.r=bp[1]; 	}
			   else if (bp[0].equals("a")) 	{	m.a = bp[1];	}
			   else if (bp[0].equals("V")) 	{ 	m.V = bp[1];	}
			   else if (bp[0].equals("u")) 	{	m.u=bp[1];	}
			   else if (bp[0].equals("tc")) 	{	m.tc=bp[1];	}
			   else if (bp[0].equals("ts")) 	{	  m.ts = bp[1];	}  // timestamps
			   else if (bp[0].equals("p")) 	{	  m.p = bp[1];	}  // tag secret
			   else if (bp[0].equals("c")) 	{	  m.c = bp[1];	}
			   else if (bp[0].equals("tdel")) 	{	  m.tdel = Long.parseLong(bp[1]);	}
		}
	}
	Log.i("","parsetag:|"+m.t+"|"+m.v+"|"+m.r+"|"+m.a+"|"+m.V+"|"+m.u+"|"+m.tc+"|");
	return m;
}

/**
 * Builds the human-readable part of an entry's description from whichever fields are present, each
 * followed by a space. Missing fields are simply left out, so an empty Item yields "".
 */
private  static String tagdescription( Item m ) {
	String s="";
	// Any present value other than "1" counts as open.
	if (m.a!=null)	if (m.a.equals("1"))		s += "Armed ";		else  s += "Open ";
	if (m.tc!=null) s += "Tamper count:"+m.tc+" ";
	if (m.v!=null) s += ""+m.v+" ";	
	if (m.V!=null) s += ""+m.V+" ";
	if (m.ts!=null)
	{
		// ts holds hex second counts joined by '-', the format procdatfile writes. Empty pieces,
		// such as after a trailing dash, are skipped, so "10-" prints one line for 16 seconds
		// after the epoch.
		String[] tss= m.ts.split("-");
		s += "Timestamps:";
		for (String smt: tss) 
			if (smt.length()>0) {
				Long sec = Long.parseLong(smt,16);
				// Version-1 tags report times relative to their own clock, and tdel is the offset
				// onCreate stored for that tag.
				if (appversion==1) sec+=m.tdel;
				s += "\n  "+(new Date(sec *1000));
			}
	}
	return s;
}
/**
 * Implemented in native code. The callers here feed sha3hash the header and data chunks after a
 * call with empty data and an empty secret, treat a null result of a call with a secret as a
 * match, and treat a nonzero result of sha3checkkcrec as a failed check.
 */
public native byte[] sha3hash( byte[]data, String secret );
public native int sha3checkkcrec( String kcrecstr, String secret );


/**
 * Removes only the attribute file named by u. The item's .dat and .png files stay, and a failed
 * delete is ignored.
 */
public static void DeleteItem( Item m) {
	File file = new File(tagdb, m.u );
	file.delete();
}

/**
 * Must run before any NFC intent is handled, since every other method builds paths from these
 * directories. It then rebuilds MainActivity.uList from the attribute files already on disk.
 */
public static void  InitItems(Context c) {
	hmdir = c.getDir("", Context.MODE_PRIVATE);
	
	tagdb = c.getDir("", Context.MODE_PRIVATE);
	// getDir normally creates the directory already, so mkdirs is only a second attempt. hmdir and
	// tagdb point at the same directory.
	if (!tagdb.exists() && !tagdb.isDirectory())
	{
		   if(!tagdb.mkdirs())
			   Log.w("CreateDir", "Unable to create app dir!");
	}
       
	extdb = c.getDir("extern", Context.MODE_PRIVATE);
	if (!extdb.exists() && !extdb.isDirectory())
	{
		 
           if(!extdb.mkdirs())
              Log.w("CreateDir", "Unable to create ext dir!");
	}
 		// Each file that is not a .png, .dat or .tmp companion is taken as an attribute file.
 		File[] allFiles = tagdb.listFiles();
		for ( File tagfile : allFiles) {
			Log.i("ListFile", "File " + tagfile);
			// The suffix is taken from the absolute path. For a UID-named file with no extension,
			// the last dot lies in an earlier path segment, so the comparison fails and the file
			// is read.
			if (tagfile.getAbsolutePath().substring( tagfile.getAbsolutePath().lastIndexOf(".") ).equals(".png")) continue;
			if (tagfile.getAbsolutePath().substring( tagfile.getAbsolutePath().lastIndexOf(".") ).equals(".dat")) continue;
			if (tagfile.getAbsolutePath().substring( tagfile.getAbsolutePath().lastIndexOf(".") ).equals(".tmp")) continue;

			String line="";
			try
			{
				FileInputStream inputStream = new FileInputStream( tagfile );
				InputStreamReader isr = new InputStreamReader(inputStream, Charset.forName("UTF-8"));
				BufferedReader reader = new BufferedReader(isr);
				// Attribute files are one line, written by onCreate. An empty file gives null,
				// which parsetag turns into a skipped entry.
				line = reader.readLine();
				inputStream.close();
				Log.i("  ", line);
				Item mt = parsetag(line);
			      if (mt!=null) {
			    	  // Files written before u was stored fall back to their file name as the key.
			    	  if (mt.u==null) mt.u=tagfile.getName();
				      mt.name = mt.u;
				      mt.description = tagdescription(mt);
				      mt.thumbnail = BitmapFactory.decodeFile(tagfile.getAbsolutePath()+".png");
				      mt.color =  Color.WHITE;
				      mt.upfw =  false;
				      mt.gettemperature =  false;
				      mt.gettamper =  false;
				    		  // Entries are appended without checking for an existing UID, so
				    		  // calling this twice duplicates the list.
				    		  MainActivity.uList.add( mt );
				      
			      }
			}
			catch (IOException e) {}
		}
		// A single adapter refresh after all files are loaded.
		MainActivity.ula.notifyDataSetChanged();
		
	
}

/**
 * Clearing the field makes the next tag contact call NfcA.get again. If close throws, the old
 * handle is kept.
 */
private static void closenfca()
		{
	try {
		if (nfcA!=null) 
			nfcA.close();
		nfcA=null;
	} catch (IOException e) {
			Log.i("","Could not close nfcA "+e.toString());
	}
		}

/**
 * Streams the firmware file to the tag in 60-byte chunks. Each chunk is prefixed by a 7-byte
 * header into a 67-byte frame and sent with transceive. Returns 0 when every block went through,
 * or 1 at the first failed, late or (version 1) mismatched block. The shared handle is closed on
 * every exit, because this runs on its own thread after onCreate has finished.
 */
private  int updatetagfirmware()
{
	int errf=0;
	// rc starts non-empty so the final log line has something to print when no frame was
	// exchanged.
	byte[] rc={1,2,3},buf = new byte[67];
	byte[] hdrbuf=new byte[7];
	byte[] sendbuf = new byte [60];
	FileInputStream fis;
	int j = 0;

	Log.i("","nfcA upfw start");
	try {
		String fwf = hmdir + "kcard031.binx";
		fis = new FileInputStream(fwf);
		Log.i("","nfcA upfw openned");

		nfcA.setTimeout(1000);
		if (!nfcA.isConnected())	nfcA.connect();
		Log.i("","nfcA upfw connected");
		while(true) {
			errf=0;
			// The stream is closed and the loop ends when no more bytes can be read.
			if (fis.read(sendbuf,0,60)<=0) { fis.close(); break; }
			
			hdrbuf[0]=(byte)0xa6;
			if (appversion==1)
			{
				hdrbuf[1]=(byte)0x04;
				hdrbuf[2]=(byte)0x13;
			}
			else {				hdrbuf[1]=(byte)0xf0;hdrbuf[2]=(byte)0xff;	}
			// The block index goes out little-endian, so j=300 is sent as 0x2C then 0x01.
			hdrbuf[3]=(byte)(j & 0xff);
			hdrbuf[4]=(byte)(j/256);
			hdrbuf[5]=0;hdrbuf[6]=0;
			
			System.arraycopy(hdrbuf,0,buf,0,hdrbuf.length);
			System.arraycopy(sendbuf,0,buf,hdrbuf.length,sendbuf.length);

			// the block must be sent within 3 seconds
			long deadline = System.currentTimeMillis() / 1000 + 3;
			try {
				rc=nfcA.transceive(buf);
				Log.i("","nfcA upfw WORKED. result="+bytesToHex(rc));
			} catch (IOException e) { errf=1; break; }

			if (deadline - (System.currentTimeMillis() / 1000) < 0) { Log.i("","nfcA upfw timedout");errf=1; break;	}
			j++;

			// The 8 ms pause comes between the write and the read-back or the next frame.
			try { Thread.sleep(8); } catch (InterruptedException x) { Log.i("","nfcA upfw sleep() failed/interrupted");}

				// Version-1 tags are polled with an empty frame and must echo 64 bytes equal to
				// buf[3..66]: the two index bytes, the two zero bytes and the 60 data bytes.
				if (appversion==1) {
					try {
						rc=nfcA.transceive(new byte[] {});
						byte[] txbuf=new byte[64];
						System.arraycopy(buf,3,txbuf,0,txbuf.length);
						if (!java.util.Arrays.equals(rc,txbuf))
						{
							Log.i("",""+j);
							Log.i("", "nfcA upfw **** fast write failed ");
							errf=1;
							break;
						}
					} catch (IOException e) {
						Log.i("", "nfcA upfw **** fast write failed "+e.toString());
					e.printStackTrace();
					errf=1; break;			}
				}
			// Integer percentage of bytes sent so far, e.g. j=25 blocks with fwsize=6000 gives
			// 25%.
			upstat="  "+(j * 60*100/fwsize)+"%";
			runOnUiThread(new Runnable() {			public void run() 
				{
					upstatmt.uploadstatus = upstat;
					MainActivity.ula.notifyDataSetChanged();			}
				});
		}
		// Success needs both no error and at least one block, so an empty firmware file only logs
		// DONE.
		if (errf==0&&j>0)
			  Log.i("","nfcA upfw final SUCCESS j="+j);
		else
			 Log.i("","nfcA upfw final DONE j="+j+" result=0x"+bytesToHex(rc));
	} catch (IOException e) {
		Log.i("","nfcA upfw failed "+e.toString());
		e.printStackTrace();
	}
closenfca();	 
return errf;
}

/**
 * Receives one data file from the tag, frame by frame. Each frame carries a sequence byte, a
 * length byte and payload. The first payload starts with a zero-terminated text header whose 2nd,
 * 3rd and 4th space-separated fields are type, size (decimal) and time (hex). Size bytes of data
 * follow, then up to 32 hash bytes. Everything is written to "<u>.tmp" and renamed to
 * "<u>_<type>.dat" once accepted. Returns the type, 0 when the hash was not accepted, or a
 * negative value on failure.
 */
private  int readtagdata()
{
	int errc=0,ftype=0,fsize=0,tbc=0,nxtseq=0;
	Long ftime=0L;
	FileOutputStream fos;
	// Collects the trailing hash bytes, which may span several frames.
	byte[] hashbuf=new byte[32];
	// hv becomes true when the item has no secret, or when 32 hash bytes were gathered and
	// sha3hash with the secret returned null.
	boolean hv=false,first=true;

	Log.i("","nfcA rx tagdata start");		
	
	try
	{
		byte[] rc={1,2,3};
		
		nfcA.setTimeout(1000);
		if (!nfcA.isConnected())	nfcA.connect();
		Log.i("","nfcA rx tagdata connected");
		
		// The .tmp suffix keeps an unfinished download out of InitItems' scan.
		File newfile = new File(tagdb, upstatmt.u +".tmp");
		fos = new FileOutputStream(newfile);
			upstat="  Downloading";
			runOnUiThread(new Runnable() {
				public void run() 
				{
					upstatmt.uploadstatus = upstat;
					MainActivity.ula.notifyDataSetChanged();
				}
			});
			int tries, errcnt;
			while (true) {
			// The loop runs at most once. A transceive exception or a wrong sequence number ends
			// it with errcnt 1, so tries becomes 2 and the download fails; a good frame breaks
			// with tries 1.
			for (errcnt=0;errcnt<1;errcnt++) {
			try { Thread.sleep(10);	} catch (InterruptedException x) { Log.i("","nfcA rx taglog sleep() failed/interrupted");}
			try {	rc=nfcA.transceive(new byte[] {});	}
			catch (IOException e) { continue; }
			if (rc[0]!=nxtseq) {badrecv|=2; continue; }
			break;
			}
			tries=errcnt+1;
			if (tries>1) { Log.i("","nfcA rx tagdata xceive failed. errcnt="+tries); badrecv|=1; errc=-1; break; }
			Log.i("",""+nxtseq+" tries="+tries+" result=0x"+bytesToHex(rc));

			// The byte cast keeps nxtseq in the signed range of rc[0], so after 127 the expected
			// value is -128.
			nxtseq = (byte)(nxtseq+1);
				int len = rc.length;
			// A frame needs at least the sequence and length bytes, and len then counts only the
			// payload.
			if (len < 2) {Log.i("","nfcA rx tagdata DATA too short. len=" + len); badrecv|=4; errc=-1; break;}
			len -= 2;
			// A nonzero rc[1] marks the last frame and gives its payload length, which must not
			// exceed what arrived. For example, a 40-byte frame has len 38, and rc[1]=10 keeps 10
			// of them.
			if (rc[1]!=0)	{
				if (rc[1] > len) 	{	Log.i("","nfcA rx tagdata final DATA too short. len="+len);badrecv|=8; errc=-1; break; }
				len = rc[1];
			}

			// header from first packet.
			int si = 0;
			if (first) {
				// si ends at the header's terminating zero, or at len if there is none in this
				// frame.
				for (si = 0; si < len && rc[2 + si] != 0; si++);
				String tes = new String(rc, 2, si);
				String[] subStrings = tes.split(" ");
				if ((subStrings.length < 4))		{			Log.i("", "nfcA rx tagdata invalid DATA header");	badrecv|=16; errc=-1; break;		}
				ftype = Integer.parseInt(subStrings[1]);
				fsize = Integer.parseInt(subStrings[2]);
				ftime = Long.parseLong(subStrings[3], 16);
				// The +1 makes the terminating zero part of the header that is hashed and saved,
				// and procdatfile relies on that zero to find the header's end.
				si++;	// header length including its terminating zero
				len -= si;

				Log.i("", " ftype:" + ftype + " fsize:" + fsize + " ftime:" + String.valueOf(ftime) + "" + si + "" + len);
				// The empty call comes before the first bytes of the download, the same order
				// sendcmd uses.
				sha3hash(new byte[]{}, "");
				byte[] hb = new byte[si];
				System.arraycopy(rc, 2, hb, 0, si);
				sha3hash(hb, "");
				fos.write(hb);
				Log.i("", "" + hb.length + " out:" + bytesToHex(hb));
				first = false;
			}

			int tb = 0;
			// Takes the smaller of the remaining file size and this frame's payload, so fsize=100
			// and len=58 gives tb=58, leaving fsize 42 and len 0.
			for (; fsize > 0 && len > 0; len--) {
				fsize--;
				tb++;
			}

			if (tb > 0) {
				byte[] buf = new byte[tb];
				// Data follows the 2-byte frame prefix and, on the first frame only, the header
				// (si is 0 on later frames).
				System.arraycopy(rc, si + 2, buf, 0, tb);
				sha3hash(buf, "");
				fos.write(buf);
			}

			// bytes after the file data belong to the hash
			int hl = tbc;
			// Once the file data is used up, the rest of the frame is hash. More than 32 hash
			// bytes in total is rejected with bit 32.
			if (fsize == 0) {
				hl = tbc + len;
				if (hl > hashbuf.length) {
					Log.i("", "nfcA rx tagdata invalid hash format");
					badrecv|=32;
					errc=-1;
					break;
				}
				System.arraycopy(rc, 2 + si + tb, hashbuf, tbc, len);
			} 

			// With a secret, the check waits until all 32 hash bytes are present; without one,
			// every frame counts as verified.
			if (upstatmt.p!=null) {
			if (hl >= 32) {
				if (sha3hash(hashbuf, upstatmt.p)!=null) {
					badrecv|=64;
					Log.i("", "HASH FAILED hash:"+bytesToHex(hashbuf));
				}		else { Log.i("", "HASH OK"); hv=true; }
			} 		}
			else hv=true;
			// The last frame ends the download with errc 0, and the accepted or rejected result is
			// decided below.
			if (rc[1]!=0)
			{
				Log.i("","nfcA rx tagdata SUCCESS");	
				errc=0;			break;
			}
			tbc = hl;

		}
				fos.close();
				if (hv) {
			
			// Any earlier file of the same type for this tag is replaced.
			File oldfile = new File(tagdb, upstatmt.u +"_"+ftype+".dat");
			if (oldfile.exists())  { oldfile.delete();
			}
				newfile.renameTo(oldfile);
				errc = ftype;
		}
}
	catch (IOException e) { 
		badrecv|=128; 
		// An I/O error with no result yet leaves errc at -1, which onCreate treats as failure.
		errc--;
		Log.i("","nfcA rx tagdata failed "+e.toString());
		e.printStackTrace();}
	if (errc<0) upstat="  DataFailed"; else upstat="  DataDone";
	runOnUiThread(new Runnable() {
		public void run() 
		{
			upstatmt.uploadstatus = upstat;
			MainActivity.ula.notifyDataSetChanged();
		}
		});
	Log.i("","nfcA rx tagdata DONE");
	return errc;
}

/**
 * Re-reads "<u>_<reqftype>.dat" as written by readtagdata. The zero-terminated header sets V and t
 * (as hex) on the current item, and the body is then decoded by type. A header that is invalid or
 * of another type leaves ftype 0, so the default branch only drains the file. I/O errors are
 * logged and leave the item as far as it got.
 */
private void procdatfile(int reqftype) {int ftype=0,fsize=0;Long ftime=0L;

	try {
			Item mt=upstatmt;
			byte[] buf = new byte[1];
			String tes="";
			File fdatfile = new File(tagdb, mt.u +"_"+reqftype+".dat");
			FileInputStream fis = new FileInputStream(fdatfile);
		while (true) {
			int irl=fis.read(buf);
			if (irl<1) break;
			// The header is collected one byte at a time until the first zero byte.
			if (buf[0]!=0x00) { tes+=new String(buf); continue; }
			String[] subStrings = tes.split(" ");
			if ((subStrings.length < 4))	{
					Log.i("","invalid DATA header");
					break;
				}
			ftype = Integer.parseInt(subStrings[1]);
			fsize = Integer.parseInt(subStrings[2]);
			ftime = Long.parseLong(subStrings[3],16);
			if (ftype!=reqftype) {
				Log.i("","procdatfile type mismatch "+reqftype+" != "+ftype);
				ftype=0;
				break;
			}
			mt.V = subStrings[0];
			mt.t=Long.toString(ftime,16);
			Log.i("","procdatfile ftype:"+ftype+" fsize:"+fsize+" ftime:"+ftime);
			break;
		}		
		switch (ftype)
			{
			case 3:
				// Temperature records are 6 bytes: 4-byte little-endian seconds and a 2-byte
				// little-endian signed value, written as rows of a Google Charts line chart.
				buf = new byte[3*2];
				FileOutputStream fos2 = new FileOutputStream(new File(extdb, mt.u + "_3.html")); 
				String htmlhdr="<html>\n"+
"\u00a0 <head>\n"+
"<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" /><meta charset=\"UTF-8\">"+
"\u00a0 \u00a0 <script type=\"text/javascript\" src=\"https://www.gstatic.com/charts/loader.js\"></script>\n"+
"\u00a0 \u00a0 <script type=\"text/javascript\">\n"+
"\u00a0 \u00a0 \u00a0 google.charts.load('current', {'packages':['corechart']});\n"+
"\u00a0 \u00a0 \u00a0 google.charts.setOnLoadCallback(drawChart);\n"+
"\u00a0 \u00a0 \u00a0 function drawChart() {\n"+
"\u00a0 \u00a0 \u00a0 var data = new google.visualization.DataTable();\n"+
"\u00a0 \u00a0 \u00a0 data.addColumn('date', 'Date');\n"+
"\u00a0 \u00a0 \u00a0 data.addColumn('number', 'Temp C');\n"+
"\u00a0 \u00a0 \u00a0 data.addRows([";

				fos2.write(htmlhdr.getBytes());

				while (fis.read(buf)>0) {
				long mes=( ( buf[0] & 0xFF ) << 0 ) | ( ( buf[1] & 0xFF ) << 8 ) | ( ( buf[2] & 0xFF ) << 16 ) | ( ( buf[3] & 0xFF ) << 24 ) ;
				int temp = ((buf[4] & 0xFF) << 0) | ((buf[5] & 0xFF) << 8);
				// Converts the 16-bit value to signed, so bytes F6 FF (65526) become -10.
				if (temp>=32768)
					temp-=65536;
					tes = "[new Date(" + mes + "*1000), " + temp + "],\n";
				fos2.write(tes.getBytes());
				}

				htmlhdr="]);\n"+
						"\u00a0 \u00a0 \u00a0 var options = {\n"+
"\u00a0 \u00a0 \u00a0 title: 'Tag Temperature C',\n"+
"\u00a0 \u00a0 \u00a0 curveType: 'function',\n"+
"\u00a0 \u00a0 \u00a0 };\n"+

"\u00a0 \u00a0 \u00a0 var chart = new google.visualization.LineChart(document.getElementById('curve_chart'));\n"+

"\u00a0 \u00a0 \u00a0 chart.draw(data, options);\n"+
"\u00a0 \u00a0 \u00a0 }\n"+
"\u00a0 \u00a0 </script>\n"+
"\u00a0 </head>\n"+
"\u00a0 <body>\n"+
"\u00a0 \u00a0 <div id=\"curve_chart\"></div>\n"+
"\u00a0 </body>\n"+
"</html>\n";
				fos2.write(htmlhdr.getBytes());
				fos2.close();
				// Marks that the temperature chart now exists, and onCreate opens it in a viewer.
				mt.gettemperature=true;
				break;
			case 5:
				// Tamper records are one 4-byte little-endian time each.
				buf = new byte[4];
				FileOutputStream fos3 = new FileOutputStream(new File(extdb, mt.u + "_5.html")); 
				String htmlhdr5="<html>\n"+
"\u00a0 <head>\n"+
"<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" /><meta charset=\"UTF-8\">"+
"\u00a0 \u00a0 <script type=\"text/javascript\" src=\"https://www.gstatic.com/charts/loader.js\"></script>\n"+
"\u00a0 \u00a0 <script type=\"text/javascript\">\n"+
"\u00a0 \u00a0 \u00a0 google.charts.load('current', {'packages':['corechart']});\n"+
"\u00a0 \u00a0 \u00a0 google.charts.setOnLoadCallback(drawChart);\n"+
"\u00a0 \u00a0 \u00a0 function drawChart() {\n"+
"\u00a0 \u00a0 \u00a0 var data = new google.visualization.DataTable();\n"+
"\u00a0 \u00a0 \u00a0 data.addColumn('date', 'Date');\n"+
"\u00a0 \u00a0 \u00a0 data.addColumn('number', 'Tamper');\n"+
"\u00a0 \u00a0 \u00a0 data.addRows([";
fos3.write(htmlhdr5.getBytes());
				while ( fis.read(buf)>0) {
					long ns=( ( buf[0] & 0xFF ) << 0 ) | ( ( buf[1] & 0xFF ) << 8 ) | ( ( buf[2] & 0xFF ) << 16 ) | ( ( buf[3] & 0xFF ) << 24 ) ; tes="[new Date("+ns+"*1000),0],[new Date("+ns+"*1000),1],\n"; fos3.write(tes.getBytes());
					// Each event becomes four points forming a 10-second pulse, so ns=100 yields
					// (100,0), (100,1), (110,1), (110,0).
					long ne=ns+10; tes="[new Date("+ne+"*1000),1],[new Date("+ne+"*1000),0],\n"; fos3.write(tes.getBytes());
				}
				htmlhdr5="]);\n"+
"\u00a0 \u00a0 \u00a0 var options = {\n"+
"\u00a0 \u00a0 \u00a0 title: 'Tag Tampers',\n"+
"\u00a0 \u00a0 \u00a0 curveType: 'none',\n"+
"\u00a0 \u00a0 \u00a0 };\n"+

"\u00a0 \u00a0 \u00a0 var chart = new google.visualization.LineChart(document.getElementById('curve_chart'));\n"+

"\u00a0 \u00a0 \u00a0 chart.draw(data, options);\n"+
"\u00a0 \u00a0 \u00a0 }\n"+
"\u00a0 \u00a0 </script>\n"+
"\u00a0 </head>\n"+
"\u00a0 <body>\n"+
"\u00a0 \u00a0 <div id=\"curve_chart\"></div>\n"+
"\u00a0 </body>\n"+
"</html>\n";
fos3.write(htmlhdr5.getBytes());

				fos3.close();
				mt.gettamper=true;
				break; 
			case 7:
				// 64-byte status records. Bytes 0-6 are the UID, 8-9, 10-13 and 14 fill tc, v, r
				// and a, 15-26 are three 4-byte times joined in hex with '-' into ts, and 27-38
				// are three calibration words. A later record overwrites an earlier one.
				buf = new byte[64];
				while (true) {
					int irl=fis.read(buf);
					if (irl<1) break;
					byte[] mtuid=new byte[7];
					System.arraycopy( buf,0,mtuid,0,mtuid.length);
					mt.u = bytesToHex(mtuid);
					
					int ptc=((buf[8] & 0xFF) << 0) | ((buf[9] & 0xFF) << 8);
					String psn=Integer.toString(ptc);

					// A missing tc counts as "0", so the first record with a nonzero count already
					// counts as a change.
					if (mt.tc==null) mt.tc="0";
					// Bytes 03 00 give "3"; if the stored tc was "2", tcinced rises and onCreate
					// reports Tampered.
					if (!psn.equals(mt.tc)) { tcinced++;	}
					mt.tc = psn;
					mt.v = Integer.toString( ((buf[10] & 0xFF) << 0)|((buf[11] & 0xFF) << 8));
					mt.r = Integer.toString(((buf[12] & 0xFF) << 0)|((buf[13] & 0xFF) << 8));
					mt.a=new String(buf,14,1);
					
					long [] mes=new long[3];
					mes[0]=( ( buf[15] & 0xFF ) << 0 ) | ( ( buf[16] & 0xFF ) << 8 ) | ( ( buf[17] & 0xFF ) << 16 ) | ( ( buf[18] & 0xFF ) << 24 ) ;
					mes[1]=( ( buf[19] & 0xFF ) << 0 ) | ( ( buf[20] & 0xFF ) << 8 ) | ( ( buf[21] & 0xFF ) << 16 ) | ( ( buf[22] & 0xFF ) << 24 ) ;
					mes[2]=( ( buf[23] & 0xFF ) << 0 ) | ( ( buf[24] & 0xFF ) << 8 ) | ( ( buf[25] & 0xFF ) << 16 ) | ( ( buf[26] & 0xFF ) << 24 ) ;
					mt.ts = Long.toString(mes[0],16)+"-" +Long.toString(mes[1],16)+"-" +Long.toString(mes[2],16);
					
					mt.tcal_tdel=( ( buf[27] & 0xFF ) << 0 ) | ( ( buf[28] & 0xFF ) << 8 ) | ( ( buf[29] & 0xFF ) << 16 ) | ( ( buf[30] & 0xFF ) << 24 ) ;
					mt.tcal_invcoeff=( ( buf[31] & 0xFF ) << 0 ) | ( ( buf[32] & 0xFF ) << 8 ) | ( ( buf[33] & 0xFF ) << 16 ) | ( ( buf[34] & 0xFF ) << 24 ) ;
					mt.tcal_t25ppmfix=( ( buf[35] & 0xFF ) << 0 ) | ( ( buf[36] & 0xFF ) << 8 ) | ( ( buf[37] & 0xFF ) << 16 ) | ( ( buf[38] & 0xFF ) << 24 ) ;
					Log.i("","procdatafile tc="+mt.tc+""+mt.v+""+mt.r+""+mt.a+""+mt.ts+""+mt.tcal_t25ppmfix);
					}
						break;
			case 9:
				// A 32-byte secret, compared in base64 form with the stored one: ipass 1 if equal,
				// 2 if different, 3 if none was stored, in which case it is adopted.
				buf = new byte[32];
					if (fis.read(buf)>0) {
					String b64pass = new String(getbase64encode(buf) );
					Log.i("","procdatafile p:"+b64pass);
					if (mt.p!=null) {
						if (mt.p.equals(b64pass)) 	ipass=1;
						else 	ipass=2;		}
					else	{
						mt.p=b64pass;
						ipass=3;				}
				}
				break;
			default:
				buf = new byte[60];
				Log.i("","procdatafile unknown file type");
				while ( fis.read(buf)>0);
				break;
		}
			fis.close();
	} catch (IOException e) {
		Log.i("","procdatafile failed "+e.toString());
		e.printStackTrace();}
}
/**
 * Sends up to 96 command bytes as two 67-byte frames, each with the same 3-byte prefix. The first
 * frame carries the first min(64, txlen) bytes. The second carries the next min(32, remaining)
 * bytes and, when the item has a secret, 32 bytes from sha3hash at payload offset 32. Returns 0
 * when both frames were exchanged and -1 otherwise. With txlen 20, the first frame holds 20 bytes
 * and 44 zeros, and the second holds no command bytes.
 */
private int sendcmd(byte[] txbuf,int txlen) { byte[]buf= new byte[67];
	// Without a cached handle, nothing is attempted and no badsend bit is set.
	if (nfcA==null ) return -1;
	byte[]rc={};
	nfcA.setTimeout(1000);
	try {
		if (!nfcA.isConnected())	nfcA.connect();
	} catch (IOException e) {
		Log.e("Exception","nfcA sendcmd connect failed: "+e.toString());
		badsend|=1;
		return -1;
	}
	Log.i("","nfcA sendcmd connected");


	buf[0]=(byte)0xa6;buf[1]=(byte)0xf0;buf[2]=(byte)0xff;

		int idx=Math.min(64,txlen);
			System.arraycopy(txbuf, 0, buf, 3, idx);
			txlen -= idx;
			byte[] txtmpbuf = new byte[64];
			System.arraycopy(buf, 3, txtmpbuf,0, txtmpbuf.length);
			// Both 64-byte payloads go to sha3hash in frame order, after the empty call, before
			// the call with the secret.
			sha3hash(new byte[]{},"");
			sha3hash(txtmpbuf, "");

			try {
				rc=nfcA.transceive(buf);
				Log.i("","nfcA sendcmd xceive1 WORKED. result="+bytesToHex(rc)); }
			catch (IOException e) {		Log.i("","nfcA sendcmd xceive1 failed errcnt=1  "+e.toString());
				return -1;			}
			Log.i("","buf=0x"+bytesToHex(buf));
			byte[] buf2 = new byte[67];
			buf2[0]=(byte)0xa6;buf2[1]=(byte)0xf0;buf2[2]=(byte)0xff;

			int idx2=Math.min(32,txlen);
			System.arraycopy(txbuf, idx, buf2, 3, idx2);
			txtmpbuf = new byte[64];
			System.arraycopy(buf2, 3, txtmpbuf,0, txtmpbuf.length);
			sha3hash(txtmpbuf, "");
			if (upstatmt.p!=null) {

				byte[] bh = sha3hash(new byte[]{}, upstatmt.p);
				// If the native call yields null, bit 2 is set and the frame goes out with zeros
				// in the hash area.
				if (bh == null) {
					badsend |= 2;
					Log.i("", "nfcA sendcmd hash create failed");
				} else
					System.arraycopy(bh, 0, buf2, 3 + 32, 32);
			}
			try { rc=nfcA.transceive(buf2);
				Log.i("","nfcA sendcmd xceive2 WORKED!"+bytesToHex(rc)); }
			catch (IOException e) {		Log.i("","nfcA sendcmd xceive2 failed  errcnt=1  "+e.toString());
				return -1;			}
			Log.i("","buf=0x"+bytesToHex(buf2));
			Log.i("","nfcA sendcmd DONE");

	return 0;
}


public native byte[] getbase64encode( byte [] binbytes );

/**
 * Handles one tag contact and always finishes the activity. Only NDEF intents are processed. The
 * version-2 branch talks to the tag over NfcA, and the branch after it relies on the NDEF payload
 * alone.
 */
@Override 
protected void onCreate( Bundle savedInstanceState ) 
{
	super.onCreate(savedInstanceState);
	Log.i("","Got A-1 ");

	
Intent rIntent = getIntent();
// Tech-discovered intents are closed at once; only NDEF discoveries carry a payload to work with.
if (rIntent.getAction().equals(NfcAdapter.ACTION_TECH_DISCOVERED)) {
	Log.i("","Got B ");
	finish();
	return;
}
	if (rIntent.getAction().equals(NfcAdapter.ACTION_NDEF_DISCOVERED)) { 
		Log.i("","Got C Received NDEF/NFCA"+bytesToHex(rIntent.getByteArrayExtra(NfcAdapter.EXTRA_ID)));
		byte[] uid = rIntent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
		
		String tagpayloadstr = "";
		Tag tag = rIntent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		if (tag == null)
		{	
			closenfca();
			Log.w("","No TAG.");
			finish();
			return;
		}

		Parcelable[] msgs = rIntent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
		// Only the first record of the first NDEF message is used, and its first three bytes are
		// skipped before parsing.
		NdefMessage msg = (NdefMessage) msgs[0];
		tagpayloadstr = new String(msg.getRecords()[0].getPayload());
		Log.i("","Got E "+tagpayloadstr);
		Item mt;
		String mstat="";
	if (appversion==2)
	{
		mt = parsetag( tagpayloadstr.substring( 3 ) );
		dortcset =false;
	  mt.uid=uid;
	  // In this branch the key always comes from the hardware UID, whatever the payload says.
	  mt.u=bytesToHex(uid);
 	Item mtdb= null;int mtdbind=-1;int mtbi=0;
		// Finds the stored entry with the same key (the last one wins if there are duplicates) and
		// resets every entry to white, so only this tag is coloured afterwards.
		for ( Item mt2 : MainActivity.uList ) 	{
			if (mt2.u.equals(mt.u)) {
			mtdb = mt2;
			mtdbind=mtbi;
				}
			mtbi++;
			mt2.color= Color.WHITE;
		}
	// Reusing the stored entry keeps its secret and its pending upfw, gettemperature and gettamper
	// requests.
	if (mtdb!=null) mt=mtdb;
	upstatmt=mt;
	badsend=0;
	if (nfcA==null ) { nfcA = NfcA.get(tag); }
		boolean updfil=false;
		// The firmware request is consumed here, whether or not the upload later starts.
		if (mt.upfw) {
			mt.upfw = false;
			updfil=true;			}

		// 96 bytes matches the 64 + 32 command bytes sendcmd can carry.
		byte[] txbuf = new byte[24+72];
		int trxsc=0;

			// The block starts with the phone's Unix time, little-endian, so 0x5F5E1000 is sent as
			// 00 10 5E 5F.
			long nowsec = System.currentTimeMillis() / 1000;
			txbuf[trxsc++]=(byte)(nowsec & 0xff);
			nowsec>>=8;
			txbuf[trxsc++]=(byte)(nowsec & 0xff);
			nowsec>>=8;
			txbuf[trxsc++]=(byte)(nowsec & 0xff);
			nowsec>>=8;
			txbuf[trxsc++]=(byte)(nowsec & 0xff);

		// Each command is a type byte, a zero byte, a 16-bit little-endian length and the data. A
		// command that would not fit below 92 bytes is dropped and sets bit 4.
		int nreq=0;	// number of data files requested from the tag
			if (dortcset) {
				nowsec = System.currentTimeMillis() / 1000;
				txbuf[trxsc++] = (byte) 7;
				txbuf[trxsc++] = (byte) 0;
				txbuf[trxsc++] = (byte) 4;
				txbuf[trxsc++] = (byte) 0;

				txbuf[trxsc++] = (byte) (nowsec & 0xff);
				nowsec >>= 8;
				txbuf[trxsc++] = (byte) (nowsec & 0xff);
				nowsec >>= 8;
				txbuf[trxsc++] = (byte) (nowsec & 0xff);
				nowsec >>= 8;
				txbuf[trxsc++] = (byte) (nowsec & 0xff);
			}
			{		byte[] Msgbytes="sresp".getBytes();
				if (trxsc+4+Msgbytes.length<88+4) {
					txbuf[trxsc++] = (byte) 5;
					txbuf[trxsc++] = (byte) 0;
					txbuf[trxsc++] = (byte) (Msgbytes.length & 0xff);
					txbuf[trxsc++] = (byte) (Msgbytes.length >> 8);
					System.arraycopy(Msgbytes, 0, txbuf, trxsc, Msgbytes.length);
					trxsc+=Msgbytes.length;
					nreq=1;			}
				else { badsend|=4;}
			}
		if (mt.gettemperature) {		
				byte[] Msgbytes="temp".getBytes();
				if (trxsc+4+Msgbytes.length<88+4) {
					txbuf[trxsc++] = (byte) 5;
					txbuf[trxsc++] = (byte) 0;
					txbuf[trxsc++] = (byte) (Msgbytes.length & 0xff);
					txbuf[trxsc++] = (byte) (Msgbytes.length >> 8);
					System.arraycopy(Msgbytes, 0, txbuf, trxsc, Msgbytes.length);
					trxsc+=Msgbytes.length;
					nreq++;			}
				else {        badsend|=4;}
		}
		if (mt.gettamper) {		
				byte[] Msgbytes="tamp".getBytes();
				if (trxsc+4+Msgbytes.length<88+4) {
					txbuf[trxsc++] = (byte) 5;
					txbuf[trxsc++] = (byte) 0;
					txbuf[trxsc++] = (byte) (Msgbytes.length & 0xff);
					txbuf[trxsc++] = (byte) (Msgbytes.length >> 8);
					System.arraycopy(Msgbytes, 0, txbuf, trxsc, Msgbytes.length);
					trxsc+=Msgbytes.length;
					nreq++;			}
				else {        badsend|=4;}
		}
			
			// A type-6 command with zero length, added only when a firmware upload was requested.
			if (updfil) {
				long filelen =  0L;
			if (trxsc+4+0<88+4) {
					txbuf[trxsc++] = (byte) 6;
					txbuf[trxsc++] = (byte) 0;
					txbuf[trxsc++] = (byte) ( filelen & 0xff);
					txbuf[trxsc++] = (byte) ( filelen>>8 & 0xff);
					 				}
				else {	badsend|=4;						}
			}
		{
 			// Four zero bytes end the command list.
 			txbuf[trxsc++] = 0;
			txbuf[trxsc++] = 0;
			txbuf[trxsc++] = 0;
			txbuf[trxsc++] = 0;
		}
			if (sendcmd(txbuf,trxsc)!=0)
			{
				mt.name = mt.u;
				mt.description = mstat+"Could not talk to tag";
				mt.color = Color.RED;
				
// Moves the stored entry to the top, or inserts a new one there, so the latest tag is listed
// first.
if (mtdbind>=0)MainActivity.uList.add(0, MainActivity.uList.remove(mtdbind));
else MainActivity.uList.add( 0,mt);	
				MainActivity.ula.notifyDataSetChanged();
				closenfca();
				Log.e("Exception","sendcmd failed");
				finish();
				return;
			}
		// Gives the tag 200 ms before the first read.
		try { Thread.sleep(200);	} catch (InterruptedException x) { Log.i("","nfcA rx taglog sleep() failed/interrupted");}
	badrecv=0;
	// The chart flags are cleared so that only files actually received in this contact set them
	// again.
	tcinced=0;ipass=0;mt.gettemperature=false;mt.gettamper=false;
		int color=Color.GREEN;
	int[] datafiletypes = new int[nreq];
	
	int frxc;
	for ( frxc=0; frxc<datafiletypes.length;frxc++)
		if ( ( datafiletypes[frxc] = readtagdata()) <=0) {	break;				}
	// The upload starts only if every requested file arrived. In that case the handle stays open
	// for the upload thread, which closes it; otherwise it is closed here.
	if (updfil&&frxc==datafiletypes.length) 	new Thread (new Runnable() {		@Override
			public void run() {			updatetagfirmware();			}		}).start();		
	else	 		    closenfca();

		// Decoding here sets tcinced, ipass, the tag fields and the chart flags that the checks
		// below use.
		for ( int i=0;i<frxc;i++)	procdatfile(datafiletypes[i]);				

		if (tcinced>0)
		{ color=Color.RED;	mstat+="Tampered ";	}
		if (badsend>0)	{
			color=Color.LTGRAY;	mstat+="Send:";
		      if ( (badsend&1) != 0)	mstat+="connect failed ";
		      if ( (badsend&2) != 0)	mstat+="hash fail ";
		      if ( (badsend&4) != 0)	mstat+="";	
		}
		if (badrecv>0)
		{
			color=Color.LTGRAY;	mstat+="Recv"+frxc+":";
		      if ( (badrecv&1) != 0)	mstat+=" xceive failed ";
		      if ( (badrecv&2) != 0)	mstat+="out of sequence ";
		      if ( (badrecv&4) != 0)	mstat+="short data ";
		      if ( (badrecv&8) != 0)	mstat+="short end data ";
		      if ( (badrecv&16) != 0)	mstat+="invalid header ";
		      if ( (badrecv&32) != 0)	mstat+="hash format ";
		  // A hash that did not match ends the contact at once with a red entry.
		  if ( (badrecv&64) != 0)	{
                    mt.name = mt.u;
                    mt.color = Color.RED;
                    mt.description =  "Impostor or Bad Hash "+tagdescription(mt);

                    if (mtdbind>=0)MainActivity.uList.add(0, MainActivity.uList.remove(mtdbind));
				else MainActivity.uList.add( 0,mt);	
	  				MainActivity.ula.notifyDataSetChanged();
				Log.w("","Impostor or Bad Hash ");
				finish();
				return;
			      }
		   	if ( (badrecv&128) != 0)	mstat+="connect failed ";
		}
		// 0 with no stored secret means unknown tag. 1 and 3 are reported as initialization in
		// yellow. 2 means the stored secret differs, and the contact ends in red.
		switch (ipass)
		{
		case 0: 					if (mt.p == null) {
							mt.name = mt.u;
							mt.color = Color.LTGRAY;
							mt.description = "never seen before and unknown type";
							if (mtdbind >= 0)
								MainActivity.uList.add(0, MainActivity.uList.remove(mtdbind));
							else MainActivity.uList.add(0, mt);
							MainActivity.ula.notifyDataSetChanged();
							Log.w("", "never seen before and unknown type");
							finish();
							return;
						}
								break;
		case 1: case 3:
			mt.name = mt.u;
    		mstat="Initializing tag. ";
			Log.w("","Initializing tag. ");
			color=Color.YELLOW;
							break;
		case 2:	{ mt.name=mt.u;
			mt.color = Color.RED;	mt.description = "Tag secret changed. Impostor or Reset tag (Delete)";
	if (mtdbind>=0)MainActivity.uList.add(0, MainActivity.uList.remove(mtdbind));
else MainActivity.uList.add( 0,mt);	
	  				MainActivity.ula.notifyDataSetChanged();
				Log.w("","Tag secret changed. Impostor or Reset tag (Delete)");
				finish();
				return;
		}
		}
		// When no file arrived there is no tag time to compare, so only the status is shown.
		if (frxc==0)
		{
				mt.name = mt.u;
		mt.color = color;	mt.description = mstat+tagdescription(mt);
	if (mtdbind>=0)
	{	MainActivity.uList.add(0, MainActivity.uList.remove(mtdbind));	}
	else
	{	MainActivity.uList.add( 0,mt);	}

	   	MainActivity.ula.notifyDataSetChanged();
			finish();
			return;
		}
		// e is phone time minus the tag time from the last header, e.g. phone 1000 and tag 0x3E0
		// (992) give 8.
		Long t = Long.parseLong(mt.t, 16);			Long e = System.currentTimeMillis() / 1000 - t;
		 	mt.tdel = 0L;
		mstat+=""+e+"";
			mstat+=""+mt.tcal_t25ppmfix+" ";
		mt.name = mt.u;
		mt.color = color;
		mt.description = mstat+tagdescription(mt);
		if (mtdbind>=0)	{
			MainActivity.uList.add(0, MainActivity.uList.remove(mtdbind));
		}		else	{
			MainActivity.uList.add( 0,mt);
		}			MainActivity.ula.notifyDataSetChanged();
		lastmt=mt;
			// Saves the item in the same space-separated key:value form that parsetag and
			// InitItems read back.
			File wbfile = new File(tagdb, mt.u );
			try {
				OutputStreamWriter outw = new OutputStreamWriter(new FileOutputStream(wbfile),Charset.forName("UTF-8"));
				String wl="";
				if (mt.t!=null) 	wl+="t:"+mt.t+" ";
				if (mt.v!=null) 	wl+="v:"+mt.v+" ";
				if (mt.r!=null) 	wl+="r:"+mt.r+" ";
				if (mt.a!=null) 	wl+="a:"+mt.a+" ";
				if (mt.V!=null) 	wl+="V:"+mt.V+" ";
				if (mt.u!=null) 	wl+="u:"+mt.u+" ";
				if (mt.tc!=null) 	wl+="tc:"+mt.tc+" ";
				if (mt.ts!=null) 	wl+="ts:"+mt.ts+" ";
				if (mt.p!=null) 	wl+="p:"+mt.p+" ";
				wl+="tdel:"+mt.tdel+" ";
				Log.i("","wrote "+wl);
				outw.write(wl);
				outw.close();
			}
			catch (IOException e2) {
				Log.e("Exception","File write failed: "+e2.toString());
			}



				// Adds loopback HTTP links on MainActivity.HttpServerPORT to the status for each
				// chart file that exists.
				if ((new File(extdb,upstatmt.u+"_3.html")).exists())
				upstat+=" <a href=\"http://127.0.0.1:"+MainActivity.HttpServerPORT+"/"+upstatmt.u+"_3.html\">temp</a>";
			if ((new File(extdb,upstatmt.u+"_5.html")).exists())
				upstat+=" <a href=\"http://127.0.0.1:"+MainActivity.HttpServerPORT+"/"+upstatmt.u+"_5.html\">tamp</a>";
			Log.i(""," link="+upstat);
			runOnUiThread(new Runnable() {				public void run() {

					upstatmt.uploadstatus = upstat;
					MainActivity.ula.notifyDataSetChanged();				}
			});
        // Opens the new chart with an external viewer, preferring temperature over tamper, and
        // grants read access to the FileProvider URI.
        if (mt.gettemperature||mt.gettamper){
			Uri contentUri = null;
			if (mt.gettemperature)
			contentUri = FileProvider.getUriForFile(this,  "com.elvomex.fileprovider", new File(  extdb,upstatmt.u+"_3.html")   );
			else
			if (mt.gettamper)
			contentUri = FileProvider.getUriForFile(this,  "com.elvomex.fileprovider", new File(  extdb,upstatmt.u+"_5.html")   );
			else
			contentUri = FileProvider.getUriForFile(this,  "com.elvomex.fileprovider", new File(  extdb,"index.html")   );

			Log.i(""," uri="+contentUri );
			mt.gettemperature=mt.gettamper=false;
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(contentUri, "text/html");
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(intent);
		}
		finish();
		return;
	} // appversion2
		
	Charset ASCII = Charset.forName("US-ASCII");
	// This branch accepts only pure ASCII payloads.
	if (!ASCII.newEncoder().canEncode( tagpayloadstr .substring( 3 ) ))
	{		Log.w("","Corrupted NDEF received from tag.");
		finish();
		return;
	}

		mt = parsetag( tagpayloadstr.substring( 3 ) );
		mt.uid=uid;
	// A payload that names a UID must match the hardware UID.
	if (mt.u==null)
		mt.u=bytesToHex(uid);
	else
	{
		if (!mt.u.equals(bytesToHex(uid)))
		{
			Log.w("","Tag and Paylod UID mismatch");
			finish();
			return;
		}
		
	}
	
 	Item mtdb= null;int mtdbind=0,mtbi=0;
		for ( Item mt2 : MainActivity.uList ) 	{
			if (mt2.u.equals(mt.u)) {
			mtdb = mt2;
			mtdbind=mtbi;
				}
			mtbi++;
			mt2.color= Color.WHITE;
		}
		if (mtdb!=null)
		{
			int color=Color.GREEN;
			// A payload with c can only be checked against a stored secret with sha3checkkcrec,
			// and a nonzero result marks the tag as bad.
			if (mt.c!=null) {
				if (mtdb.p==null) {
					mtdb.description = "Uninitialized/Unknown tag "+tagdescription(mtdb);
					mtdb.color = Color.RED;
					MainActivity.uList.add( 0, MainActivity.uList.remove( mtdbind ) );
					MainActivity.ula.notifyDataSetChanged();
					Log.w("","Uninitialized/Unknown tag ");
					finish();
					return;
				}
				if ( sha3checkkcrec( tagpayloadstr.substring( 3 ), mtdb.p) != 0) {
					mtdb.description = "Impostor/Tampered/Bad tag "+tagdescription(mtdb);
					mtdb.color = Color.RED;
					MainActivity.uList.add( 0, MainActivity.uList.remove( mtdbind ) );
					MainActivity.ula.notifyDataSetChanged();
					Log.w("","Impostor/Tampered/Bad tag ");
					finish();
					return;
				}
			}
			else
			{
				// A payload without c must carry p.
				if (mt.p==null)
				{
					mtdb.description = "Invalid tag payload type";
					mtdb.color = Color.RED;
					MainActivity.uList.add( 0, MainActivity.uList.remove( mtdbind ) );
					MainActivity.ula.notifyDataSetChanged();
					Log.w("","Invalid tag payload type");
					finish();
					return;
				}
			}
			// Payload fields that are present overwrite the stored ones, and absent fields keep
			// their stored values.
			if (mt.t != null) mtdb.t = mt.t;	
			if (mt.v != null) mtdb.v = mt.v;	
			if (mt.r != null) mtdb.r = mt.r;	
			if (mt.a != null) mtdb.a = mt.a;	
			if (mt.V != null) mtdb.V = mt.V;	
			if (mt.u != null) mtdb.u = mt.u;	
			// A changed tc is reported as tamper and turns the entry red.
			if (mt.tc != null) { if (mtdb.tc!=null) if (!mt.tc.equals(mtdb.tc))		{	mstat+="Tampered ";color=Color.RED;	}		mtdb.tc = mt.tc;	}
			if (mt.ts != null) mtdb.ts = mt.ts;	
			if ((mtdb.p==null)&&mt.p!=null) { mtdb.p = mt.p;	dortcset=true;	Log.w("","Initializing tag. ");	mstat="Initializing tag. ";	color=Color.YELLOW;    }
			// Also runs right after the line above adopts the secret, since both values are then
			// equal.
			if ((mtdb.p!=null)&&mt.p!=null)
			{
				if (!mtdb.p.equals(mt.p))
				{
					mtdb.description = "Tag secret changed. Impostor or Reset tag (Delete)";
					mtdb.color = Color.RED;
					MainActivity.uList.add( 0, MainActivity.uList.remove( mtdbind ) );
					MainActivity.ula.notifyDataSetChanged();
					Log.w("","Tag secret changed. Impostor or Reset tag (Delete)");
					finish();
					return;
				}
				dortcset=true;
				Log.w("","Initializing tag. ");
				mstat="Initializing tag. ";color=Color.YELLOW;
			}
		
			if (mt.t!=null)
			{
				if (NFCActivity.appversion==2)
				{
					Long t = Long.parseLong(mtdb.t, 16);		Long e = System.currentTimeMillis() / 1000 - t;
					mtdb.tdel = 0L;
					mstat+=""+e+"";
					if ( StrictMath.abs( e ) > 3 )	{	mstat+="TSYNC ";dortcset=true;
							Log.i("","tag clock off e="+e);
					}
				}
				else
				{
					// tdel shifts the tag clock to phone time. If the gap exceeds 30 s, tdel is
					// reset to cover it, so tag 0x64 (100) read at phone time 200 stores tdel 100.
					Long t = Long.parseLong(mtdb.t, 16)+mtdb.tdel;				Long e = System.currentTimeMillis() / 1000 - t;
					mstat+=""+e+"";
					if ( Math.abs( e ) > 30 )	{ mtdb.tdel=System.currentTimeMillis() / 1000-Long.parseLong(mt.t, 16);		mstat+="TSYNC ";Log.i("","tdel:"+mtdb.tdel);	} 
				}
			}
				mtdb.name = mt.u;
				mtdb.description = mstat+tagdescription(mtdb);
				mtdb.color = color;
			MainActivity.uList.add( 0, MainActivity.uList.remove( mtdbind ) );
		mt=mtdb;	
		}else 		
		{
		// A new tag is added only if it offers a secret without c; any other new tag is listed as
		// unknown and the contact ends.
		if (  mt.c==null && mt.p!=null ) {
			mt.name = mt.u;
			mt.description = "Initializing tag. "+tagdescription(mt);
			mt.color = Color.YELLOW;
			MainActivity.uList.add( 0,mt);
		}
else {
			mt.name = mt.u;
			mt.description = "Unknown tag. "+tagdescription(mt);
			mt.color = Color.LTGRAY;
			MainActivity.uList.add( 0,mt);
			MainActivity.ula.notifyDataSetChanged();
			Log.w("","Unknown tag. ");
			finish();
			return;
		}

}
		lastmt=mt;

		File wbfile = new File(tagdb, mt.u );
		try {
			OutputStreamWriter outw = new OutputStreamWriter(new FileOutputStream(wbfile),Charset.forName("UTF-8"));
			String wl="";
			if (mt.t!=null) 	wl+="t:"+mt.t+" ";
			if (mt.v!=null) 	wl+="v:"+mt.v+" ";
			if (mt.r!=null) 	wl+="r:"+mt.r+" ";
			if (mt.a!=null) 	wl+="a:"+mt.a+" ";
			if (mt.V!=null) 	wl+="V:"+mt.V+" ";
			if (mt.u!=null) 	wl+="u:"+mt.u+" ";
			if (mt.tc!=null) 	wl+="tc:"+mt.tc+" ";
			if (mt.ts!=null) 	wl+="ts:"+mt.ts+" ";
			if (mt.p!=null) 	wl+="p:"+mt.p+" ";
			wl+="tdel:"+mt.tdel+" ";
			Log.i("","wrote "+wl);
			outw.write(wl);
			outw.close();
		}
		catch (IOException e) {
			Log.e("Exception","File write failed: "+e.toString());
		}
		MainActivity.ula.notifyDataSetChanged();
		upstatmt=mt;
		// V is read as "major.minor". If the stored fwver is newer, for example 1.3 against 1.2,
		// an upload starts on a background thread.
		if (mt.V!=null) {			 String[] subStrings = mt.V.split("\\.");
			if (subStrings!=null) {
				int maj=Integer.parseInt(subStrings[0]);
				int min=Integer.parseInt(subStrings[1]);
				if ((fwver_maj > maj || (fwver_maj == maj && fwver_min >min))) {
				Log.i("","f/w version "+fwver_maj+"."+fwver_min+" > "+maj+"."+min);
					Log.i("","Trying to upload new f/w");
					if (nfcA==null) { nfcA = NfcA.get(tag);  }
					new Thread(new Runnable() {
						@Override
						public void run() {
							updatetagfirmware();
						}
					}).start();
	}}}	}
		
	finish();
}

  /**
   * Joins four bytes little-endian, b0 lowest, into a signed 32-bit value, so FF FF FF FF gives
   * -1.
   */
  public  static long bytes2long( byte b0, byte b1, byte b2, byte b3) {
	   long mes = ( ( b0 & 0xFF ) << 0 ) | ( ( b1 & 0xFF ) << 8 ) | ( ( b2 & 0xFF ) << 16 ) | ( ( b3 & 0xFF ) << 24 ) ;
	  if (mes>=2147483648L) mes-=4294967296L;
	  return mes;
  }
   /**
    * Casting b3 to long before the shift keeps the top bit positive, so FF FF FF FF gives
    * 4294967295.
    */
   public  static long bytes2ulong( byte b0, byte b1, byte b2, byte b3) {
	   long mes = ( ( b0 & 0xFF ) << 0 ) | ( ( b1 & 0xFF ) << 8 ) | ( ( b2 & 0xFF ) << 16 ) | ( ( long ) ( b3 & 0xFF ) << 24 ) ;
	  return mes;
  }

}
