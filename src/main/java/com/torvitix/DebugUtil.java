/*
 * Static debugging helpers: boolean switches read once from system properties when the class
 * loads, an indenting logger that writes to a replaceable stream, and an assertion that throws an
 * unchecked exception. Each switch comes from isPropertyTrue called with a looked-up key. log
 * keeps the current indentation in the shared prefix field, so nested '>' and '<' messages must
 * pair up for the output to line up.
 */
package com.torvitix;

import java.io.PrintStream;
import java.security.AccessControlException;
import java.util.StringTokenizer;

public class DebugUtil {
   public static boolean debugEnabled = false;
   public static boolean verbose = false;
   /**
    * Target for both log and logException; it starts as standard output and can be replaced.
    */
   public static PrintStream out = System.out;
   /**
    * Current indentation, grown by messages starting with '>' and shrunk by messages starting with
    * '<'.
    */
   private static String prefix = "";
   
   /**
    * These initializers run in declaration order after debugEnabled has been set to false, so an
    * AccessControlException raised while reading them is swallowed without being logged.
    */
   public static boolean propertyFlagK = isPropertyTrue(R.insert("", 1155));
   public static boolean propertyFlagU = isPropertyTrue(ResourceLookup.valueOf(238, ""));
   public static boolean propertyFlagG = isPropertyTrue(ResourceLookup.valueOf(118, ""));
   public static boolean propertyFlagT = isPropertyTrue(R.insert("", 156));
   public static boolean propertyFlagD = isPropertyTrue(ResourceLookup.valueOf(172, ""));
   public static boolean propertyFlagE = isPropertyTrue(ResourceLookup.valueOf(144, ""));
   public static boolean propertyFlagH = isPropertyTrue(ResourceLookup.valueOf(82, ""));
   public static boolean propertyFlagJ = isPropertyTrue(R.insert("", 84));
   public static boolean propertyFlagB = isPropertyTrue(ResourceLookup.valueOf(210, ""));
   public static boolean propertyFlagN = isPropertyTrue(ResourceLookup.valueOf(69, ""));
   public static boolean propertyFlagY = isPropertyTrue(R.insert("", 155));
   public static boolean propertyFlagS = isPropertyTrue(ResourceLookup.valueOf(155, ""));
   public static boolean propertyFlagO = isPropertyTrue(ResourceLookup.valueOf(132, ""));
   public static boolean propertyFlagA = isPropertyTrue(R.insert("", 80));
   public static boolean propertyFlagL = isPropertyTrue(R.insert("", -37));
   public static boolean propertyFlagV = isPropertyTrue(R.insert("", -58));
   public static boolean propertyFlagC = isPropertyTrue(ResourceLookup.valueOf(6, ""));
   public static boolean propertyFlagP = isPropertyTrue(ResourceLookup.valueOf(3, ""));
   /**
    * Reads the same key as propertyFlagP, so both hold the same value; propertyFlagAt and
    * propertyFlagXt likewise share one key.
    */
   public static boolean propertyFlagF2 = isPropertyTrue(ResourceLookup.valueOf(3, ""));
   public static boolean propertyFlagI = isPropertyTrue(R.insert("", 206));
   public static boolean propertyFlagW = isPropertyTrue(ResourceLookup.valueOf(246, ""));
   public static boolean propertyFlagUnderscore2 = isPropertyTrue(R.insert("", 57));
   public static boolean propertyFlagZ = isPropertyTrue(ResourceLookup.valueOf(272, ""));
   public static boolean propertyFlagQ = isPropertyTrue(ResourceLookup.valueOf(250, ""));
   public static boolean propertyFlagBu = isPropertyTrue(R.insert("", 71));
   public static boolean propertyFlagPk = isPropertyTrue(ResourceLookup.valueOf(24, ""));
   public static boolean propertyFlagKl = isPropertyTrue(R.insert("", 783));
   public static boolean propertyFlagXq = isPropertyTrue(R.insert("", 5));
   public static boolean propertyFlagEv = isPropertyTrue(R.insert("", 112));
   public static boolean propertyFlagPs = isPropertyTrue(ResourceLookup.valueOf(310, ""));
   public static boolean propertyFlagGc = isPropertyTrue(ResourceLookup.valueOf(667, ""));
   public static boolean propertyFlagFu = isPropertyTrue(R.insert("", 100));
   public static boolean propertyFlagWz = isPropertyTrue(ResourceLookup.valueOf(305, ""));
   public static boolean propertyFlagOi = isPropertyTrue(R.insert("", 171));
   public static boolean propertyFlagR6 = isPropertyTrue(R.insert("", 316));
   public static boolean propertyFlagCe = isPropertyTrue(ResourceLookup.valueOf(122, ""));
   public static boolean propertyFlagAt = isPropertyTrue(R.insert("", 3));
   public static boolean propertyFlagGi = isPropertyTrue(ResourceLookup.valueOf(-29, ""));
   public static boolean propertyFlagYb = isPropertyTrue(R.insert("", 318));
   public static boolean propertyFlagVv = isPropertyTrue(R.insert("", 475));
   public static boolean propertyFlagQj = isPropertyTrue(ResourceLookup.valueOf(2013, ""));
   public static boolean propertyFlagXt = isPropertyTrue(R.insert("", 3));
   public static boolean propertyFlagOo = isPropertyTrue(ResourceLookup.valueOf(-41, ""));
   public static boolean propertyFlagBq = isPropertyTrue(R.insert("", 196));
   
   public static void logException(Throwable exception){
      exception.printStackTrace(out);
   }
   
   /**
    * The '<' step runs before printing and the '>' step after, so the opening and closing lines of
    * a block both print at the outer level. A four-character prefix drops to two characters; a
    * prefix of two or fewer characters becomes empty.
    */
   public static void log(String s){
      // a leading '<' closes one indentation level, a leading '>' opens one
      if (s.length() > 0 && s.charAt(0) == '<')
         if (prefix.length() > 2) 
            prefix = prefix.substring(2); 
         else 
            prefix = "";
               
      // When indented and s holds line breaks, each line gets the prefix: with prefix p and s
      // "a\nb", t is p+"a\n"+p+"b\n". StringTokenizer returns no empty tokens, so blank lines in s
      // are dropped.
      String t;
      if (prefix != "" && s.indexOf("\n") >= 0){
         t = "";
         StringTokenizer tokenizer = new StringTokenizer(s, "\n");
         while (tokenizer.hasMoreTokens())
            t += (prefix + tokenizer.nextToken() + "\n"); 
      }
      else
         t = prefix + s; 
      
      out.println(t);
      if (s.length() > 0 && s.charAt(0) == '>') prefix += R.insert("", 56);
   }
   
   /**
    * Builds the full key from a fixed lookup plus propertyName and reads it with a default. The
    * value is lower-cased before comparison, so the match ignores case.
    */
   private static boolean isPropertyTrue(String propertyName){
      String property = ResourceLookup.valueOf(139, "") + propertyName;
      // This value is kept if reading the system properties throws AccessControlException.
      String value = R.insert("", 208);
      
      try {
         value = System.getProperties().getProperty(property, ResourceLookup.valueOf(110, ""));
      } catch (AccessControlException e) {
         if (debugEnabled) logException(e);
      }
      return value.toLowerCase().equals(R.insert("", 1591));
   }

   /**
    * Throws the unchecked CheckException whenever b is false and returns silently otherwise.
    */
   public static void check(boolean b) {
      if (!b) throw new CheckException();
   }
   
   public static class CheckException extends RuntimeException{
      public CheckException() {}
      public CheckException(String message){ super(message); }
   }
}
