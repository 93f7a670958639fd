/*
 * Calls the native methods of an NFCActivity made with new. This needs no Android setup, since
 * only library code runs, and each test loads misc itself.
 */
package com.elvomex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Base64;

/** The native library misc: keyed SHA3-256, the record digest check, base64. */
@RunWith(RobolectricTestRunner.class)
public class NativeTest {

    @Test
    public void keyedDigestAndBase64() {
        System.loadLibrary("misc");
        NFCActivity misc = new NFCActivity();
        // The digest begins with 3a, below 0x80, so toByteArray gives exactly 32 bytes with no
        // sign byte.
        byte[] abc = new BigInteger("3a985da74fe225b2045c172d6bd390bd855f086e3e9d525b46bfe24511431532", 16).toByteArray();
        // The digest state carries over between calls: empty data with an empty secret starts
        // again, and data with an empty secret is fed in and gives null.
        misc.sha3hash(new byte[]{}, "");
        assertNull(misc.sha3hash("ab".getBytes(), ""));
        assertArrayEquals(abc, misc.sha3hash(new byte[]{}, "c"));   // SHA3-256("abc"): "ab" fed, "c" the secret
        misc.sha3hash(new byte[]{}, "");
        misc.sha3hash("ab".getBytes(), "");
        assertNull(misc.sha3hash(abc, "c"));                        // the digest matches
        misc.sha3hash(new byte[]{}, "");
        misc.sha3hash("ab".getBytes(), "");
        assertArrayEquals(abc, misc.sha3hash(new byte[32], "c"));  // it does not: the digest comes back
        assertEquals("YWJjZA==", new String(misc.getbase64encode("abcd".getBytes())));
    }

    @Test
    public void recordDigestCheck() throws Exception {
        System.loadLibrary("misc");
        NFCActivity misc = new NFCActivity();
        String c = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA3-256").digest("t:5f u:04A1 secret".getBytes()));
        // The stored c must match the digest of the text before " c:" with the secret appended,
        // here "t:5f u:04A1 secret"; changing t to 60 gives 1.
        assertEquals(0, misc.sha3checkkcrec("t:5f u:04A1 c:" + c, " secret"));
        assertEquals(1, misc.sha3checkkcrec("t:60 u:04A1 c:" + c, " secret"));
    }
}
