/*
 * Converts one byte holding a hexadecimal character to its value from 0 to 15, so 'B' gives 11;
 * any other byte throws DecoderException naming the byte.
 */
package com.torvitix;

import org.apache.commons.codec.DecoderException;

class HexDigits
{

    static int toDigit(byte b)
        throws DecoderException
    {
        int i = Character.digit((char)b, 16);
        if(i == -1)
            throw new DecoderException((new StringBuffer()).append(f.valueOf(188,"")).append(b).toString());
        else
            return i;
    }
}
