/*
 * Computes an Adler-32 checksum over a byte range, continuing from an earlier checksum so data can
 * be fed in pieces; a null buffer yields 1, the starting value.
 */
package gov.velvetro.eag.sim.jzlib;

final class Adler32 {
    private static final int BASE = 65521;
    private static final int NMAX = 5552;

    long adler32(long adler, byte[] buf, int index, int len) {
        if (buf == null) {
            return 1L;
        }
    
        // The low half holds the byte sum s1 and the high half holds s2, the sum of the running s1
        // values.
        long s1 = adler & 0xffffL;
        long s2 = (adler >> 16) & 0xffffL;
        int k;
    
        while (len > 0) {
            // The modulo is deferred for at most NMAX bytes per chunk, the bound zlib uses so the
            // sums cannot outgrow 32 bits before reduction.
            k = len < NMAX ? len : NMAX;
            len -= k;
            while (k >= 16) {
                s1 += buf[index++] & 0xff; s2 += s1;
                s1 += buf[index++] & 0xff; s2 += s1;
                s1 += buf[index++] & 0xff; s2 += s1;
                s1 += buf[index++] & 0xff; s2 += s1;
                s1 += buf[index++] & 0xff; s2 += s1;
                s1 += buf[index++] & 0xff; s2 += s1;
                s1 += buf[index++] & 0xff; s2 += s1;
                s1 += buf[index++] & 0xff; s2 += s1;
                s1 += buf[index++] & 0xff; s2 += s1;
                s1 += buf[index++] & 0xff; s2 += s1;
                s1 += buf[index++] & 0xff; s2 += s1;
                s1 += buf[index++] & 0xff; s2 += s1;
                s1 += buf[index++] & 0xff; s2 += s1;
                s1 += buf[index++] & 0xff; s2 += s1;
                s1 += buf[index++] & 0xff; s2 += s1;
                s1 += buf[index++] & 0xff; s2 += s1;
                k -= 16;
            }

            if (k != 0) {
                do {
                    s1 += buf[index++] & 0xff; s2 += s1;
                } while (--k != 0);
            }

            s1 %= BASE;
            s2 %= BASE;
        }
        // Example: the single byte 'a' starting from 1 gives s1=98 and s2=98.
        return (s2 << 16) | s1;
    }
}
