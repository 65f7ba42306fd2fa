package com.torvitix;

import java.util.Random;

/// random number generation
public class RandomUtil {
  static final long seedTime = System.currentTimeMillis();
  static Random random = new Random(seedTime);

  public static boolean nextBoolean() {
    return random.nextInt(2) == 1;
  }

  /**
   * returns a byte array of length 'bytes' filled with random
   * bytes (between 0 and 255).
   */
  public static byte[] nextBytes(int bytes) {
    byte[] rnd = new byte[bytes];
    for (int i=0; i<bytes; i++) {
      int val = RandomUtil.nextInt(256);
      rnd[i] = (byte)val;
    }
    return rnd;
  }

  /**
   * returns a string of length 'len' filled with random
   * hex digits (0-9a-f).
   */
  public static String hexString(int len) {
    byte[] digits = new byte[len];
    for (int i=0; i<len; i++) {
      int val = RandomUtil.nextInt(16);

      if (val < 10)
        val += (int) '0';
      else
        val += (int) ('a' - 10);

      digits[i] = (byte)val;
    }

    return new String(digits);
  }


  public static int nextInt() {
    return random.nextInt();
  }

  /**
   * returns a string of length 'len' filled with random alphanumeric
   * characters [0-9a-zA-Z].
   */
  public static String alphanumericString(int len) {
    byte[] alphabet = new byte[len];

    for (int i=0; i<len; i++) {
      int val = RandomUtil.nextInt(62);

      if (val < 10)
        val += (int) '0';
      else if (val < 36)
        val += (int) ('A' - 10);
      else
        val += (int) 'a' - 36;

      alphabet[i] = (byte)val;
    }

    return new String(alphabet);
  }

  public static int nextInt(int bound) {
    return (Math.abs(random.nextInt()) % bound);
  }

  public static long nextLong() {
    return random.nextLong();
  }

  public static void setSeed(long seed) {
    random.setSeed(seed);
  }

  public static String digitString(int len) {
    byte[] digits = new byte[len];

    for (int i=0; i<len; i++) {
      digits[i] = (byte)(nextInt(10) + (int)'0');
    }

    return new String(digits);
  }


}
