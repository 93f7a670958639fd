/*
 * Answers NFCActivity from the properties of a text file rather than from a chip over radio, and
 * several of the tag service's calls give fixed answers.
 */
package com.elvomex;

import android.nfc.INfcTag;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.NfcA;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;

/**
 * Stand-in for a kcard NFC tag (a device): the hidden tag service behind the real android.nfc.tech.NfcA. It takes
 * its state from a small text file (see stubs/*.tag) and answers NFCActivity's commands from it: "sresp" gives
 * its secret (type 9) until it has shared it, then its status (type 7); "temp" its temperature log (type 3);
 * "tamp" its tamper times (type 5); each file ends with the keyed SHA3-256 digest. It keeps the firmware it gets.
 */
public class KcardTag extends INfcTag.Default {

    final Properties state = new Properties();
    final byte[] uid, secret;
    final String hex, ndef;
    boolean shared, firmwaremode;
    long clock;
    int failblock = -1; // a firmware block that does not get through, as when the tag slips out of the field
    final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
    private final ByteArrayOutputStream command = new ByteArrayOutputStream();
    private final ArrayDeque<byte[]> frames = new ArrayDeque<>();

    KcardTag(File file) throws IOException {
        try (FileReader in = new FileReader(file)) {
            state.load(in);
        }
        hex = state.getProperty("uid");
        uid = unhex(hex);
        secret = unhex(state.getProperty("secret"));
        shared = state.getProperty("shared").equals("1");
        ndef = state.getProperty("ndef", "");
    }

    /** The tag as it comes into the field: the Tag that Android's NFC dispatch hands on, connected to NfcA. */
    Tag tag() {
        firmwaremode = false;
        command.reset();
        Bundle extras = new Bundle();
        extras.putShort(NfcA.EXTRA_SAK, (short) 0);
        extras.putByteArray(NfcA.EXTRA_ATQA, new byte[]{0x44, 0});
        Tag tag = new Tag(uid, new int[]{TagTechnology.NFC_A}, new Bundle[]{extras}, 1, 0L, this);
        tag.setConnectedTechnology(TagTechnology.NFC_A);
        return tag;
    }

    /**
     * Ignores the cookie and always says true, whereas Android's NFC service says false for a Tag
     * from an earlier discovery.
     */
    @Override
    public boolean isTagUpToDate(long cookie) {
        return true;
    }

    /**
     * The timeout is ignored, so no exchange here can time out the way one with a real tag can.
     */
    @Override
    public int setTimeout(int technology, int timeout) {
        return 0;
    }

    /**
     * Always present: only a refused firmware block in transceive stands for a tag leaving the
     * field.
     */
    @Override
    public boolean isPresent(int handle) {
        return true;
    }

    /**
     * The handle and the raw flag are ignored.
     */
    @Override
    public TransceiveResult transceive(int handle, byte[] data, boolean raw) {
        if (firmwaremode && data.length > 3 && data[3] == failblock) return new TransceiveResult(TransceiveResult.RESULT_FAILURE, null);
        return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, answer(data));
    }

    private byte[] answer(byte[] frame) {
        if (frame.length == 0) return frames.isEmpty() ? new byte[0] : frames.poll();
        if (firmwaremode) {
            // a6 f0 ff blockLo blockHi 0 0, then 60 bytes of the file
            int block = (frame[3] & 0xff) | (frame[4] & 0xff) << 8;
            byte[] all = Arrays.copyOf(firmware.toByteArray(), Math.max(firmware.size(), block * 60 + 60));
            System.arraycopy(frame, 7, all, block * 60, 60);
            firmware.reset();
            firmware.write(all, 0, all.length);
            return new byte[]{0};
        }
        // Two frames of a6 f0 ff + 64 bytes: the command block is frame 1's 64 bytes and frame 2's first 32.
        command.write(frame, 3, command.size() == 0 ? 64 : 32);
        if (command.size() < 96) return new byte[]{0};
        byte[] block = command.toByteArray();
        command.reset();
        for (int i = 4; i + 4 <= block.length && block[i] != 0; ) {
            int len = (block[i + 2] & 0xff) | (block[i + 3] & 0xff) << 8;
            String data = new String(block, i + 4, len);
            if (block[i] == 7) clock = u32(block, i + 4) - System.currentTimeMillis() / 1000;
            if (block[i] == 6) firmwaremode = true;
            if (block[i] == 5) send(data);
            i += 4 + len;
        }
        return new byte[]{0};
    }

    /** Queues the frames of one file: header "V type size timeHex" and NUL, data, then the keyed digest. */
    private void send(String name) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int type;
        if (name.equals("sresp") && !shared) {
            type = 9;
            data.write(secret, 0, 32);
            shared = true;
        } else if (name.equals("sresp")) {
            type = 7;
            byte[] rec = new byte[64];
            System.arraycopy(uid, 0, rec, 0, 7);
            le(rec, 8, Integer.parseInt(state.getProperty("tc")), 2);
            le(rec, 10, Integer.parseInt(state.getProperty("v")), 2);
            le(rec, 12, Integer.parseInt(state.getProperty("r")), 2);
            rec[14] = (byte) state.getProperty("armed").charAt(0);
            String[] times = state.getProperty("times").split(" ");
            String[] cal = state.getProperty("cal").split(" ");
            for (int i = 0; i < 3; i++) {
                le(rec, 15 + 4 * i, Long.parseLong(times[i]), 4);
                le(rec, 27 + 4 * i, Long.parseLong(cal[i]), 4);
            }
            data.write(rec, 0, 64);
        } else {
            type = name.equals("temp") ? 3 : 5;
            for (String sample : state.getProperty(name, "").split(" ")) {
                if (sample.isEmpty()) continue;
                String[] tv = sample.split(":");
                byte[] rec = new byte[type == 3 ? 6 : 4];
                le(rec, 0, Long.parseLong(tv[0]), 4);
                if (type == 3) le(rec, 4, Integer.parseInt(tv[1]), 2);
                data.write(rec, 0, rec.length);
            }
        }
        long now = System.currentTimeMillis() / 1000 + clock;
        byte[] header = (state.getProperty("V") + " " + type + " " + data.size() + " " + Long.toHexString(now) + "\0").getBytes();
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(header, 0, header.length);
        file.write(data.toByteArray(), 0, data.size());
        try {
            MessageDigest sha3 = MessageDigest.getInstance("SHA3-256");
            sha3.update(file.toByteArray());
            file.write(sha3.digest(Base64.getEncoder().encode(secret)), 0, 32);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        // Frames: seq, last (0, or on the final frame the count of its payload bytes), up to 60 payload bytes.
        byte[] all = file.toByteArray();
        for (int seq = 0, at = 0; at < all.length; seq++, at += 60) {
            int n = Math.min(60, all.length - at);
            byte[] frame = new byte[2 + n];
            frame[0] = (byte) seq;
            frame[1] = (byte) (at + n == all.length ? n : 0);
            System.arraycopy(all, at, frame, 2, n);
            frames.add(frame);
        }
    }

    private static void le(byte[] b, int at, long value, int bytes) {
        for (int i = 0; i < bytes; i++) b[at + i] = (byte) (value >> (8 * i));
    }

    private static long u32(byte[] b, int at) {
        return (b[at] & 0xffL) | (b[at + 1] & 0xffL) << 8 | (b[at + 2] & 0xffL) << 16 | (b[at + 3] & 0xffL) << 24;
    }

    private static byte[] unhex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
