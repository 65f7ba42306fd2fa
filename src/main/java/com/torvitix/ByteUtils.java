/*
 * Static byte helpers: big-endian long encoding, concatenation, padding to a multiple of 4 and
 * unsigned int widening.
 */
package com.torvitix;

public class ByteUtils {

public synchronized static byte[] longToBytes(long data, int desiredLength) {
    byte[] returnValue = new byte[desiredLength];
    for (int byteNumber = returnValue.length -1; byteNumber >= 0; byteNumber--) {
        returnValue[byteNumber] = (byte) data;
        data >>= 8L;  // shift 8 bits since a byte contains 8 bits
    }
    return returnValue;
}

public synchronized static byte[] concat(byte[] a, byte[] b) {
int len    = a.length + b.length;
byte[] ret = new byte[len];
int i = 0;

    while (i < a.length) ret[i] = a[i++];
    for (int j = 0; j < b.length; j++) ret[a.length + j] = b[j];

    return ret;
}

public synchronized static int alignPadding(int i) {
    int pad;
    // IEEEremainder rounds to the nearest multiple, giving -2..2: i=7 gives -1, so pad 1; i=5
    // gives 1, so pad 4-1=3; i=6 gives -2, so pad 2.
    if ((pad = (int) Math.IEEEremainder(i, 4)) < 0) pad = Math.abs(pad);
    else if (pad > 0)                               pad = 4 - pad;
    else                                            pad = 0;

    return pad;
}

public synchronized static long toLong(int intVal) {
       long result = intVal & 0xFFFFFFFFL;
       return result;
}
}
