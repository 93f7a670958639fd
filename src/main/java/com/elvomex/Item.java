/*
 * Plain holder with public fields and no behaviour: ListAdapter draws a row from name,
 * description, uploadstatus, thumbnail and color, and the other fields carry the stored record's
 * values.
 */
package com.elvomex;

import android.graphics.Bitmap;

/**
 * One kcard tag: the fields of its stored record (named as in the record, e.g. "tc:3") and what its row shows.
 */
public class Item {
    public String name, description, uploadstatus;
    public Bitmap thumbnail;
    public int color;
    public boolean upfw, gettemperature, gettamper;
    public byte[] uid;
    public String u, t, v, r, a, V, tc, ts, p, c;
    public long tdel;
    public int tcal_tdel, tcal_invcoeff, tcal_t25ppmfix;
}
