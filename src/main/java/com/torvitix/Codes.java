/*
 * Holds named integer and byte constants with no behavior of their own; some share a value, CODE_2
 * and CODE_2_ALT both being 2, and CODE_0 and CODE_0_ALT both 0.
 */
package com.torvitix;

public class Codes
{
    public static final int CODE_200 = 200;
    public static final byte CODE_8 = 8;
    public static final byte CODE_0 = 0;
    public static final int CODE_203 = 203;
    public static final byte CODE_7 = 7;
    public static final byte CODE_2 = 2;
    public static final int CODE_204 = 204;
    public static final int CODE_201 = 201;
    public static final int CODE_202 = 202;
    public static final byte CODE_3 = 3;
    public static final byte CODE_6 = 6;
    public static final byte CODE_2_ALT = 2;
    public static final byte CODE_0_ALT = 0;
    public static final byte CODE_1 = 1;
    public static final byte CODE_5 = 5;
    public static final byte CODE_4 = 4;

}
