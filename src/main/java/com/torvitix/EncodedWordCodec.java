/*
 * Converts text to and from an encoded word. The word holds a lead-in, a charset name, '?', the
 * subclass's transfer-encoding name from getEncoding(), '?', the ASCII form of the bytes from
 * encodeBytes, and a trailer. decodeWord splits the same layout and checks that the
 * transfer-encoding name matches getEncoding(). It then passes the middle part to decodeBytes and
 * builds a String in the named charset. Subclasses supply only the byte transform pair and the
 * name.
 */
package com.torvitix;

import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.EncoderException;
import org.apache.commons.codec.binary.StringUtils;

/**
 * Used to encode and decode text as encoded words.
 */
abstract class EncodedWordCodec {
  protected abstract byte[] encodeBytes(byte bytes[]) throws EncoderException ;

  /**
   * Encodes the given text.
   *
   * @param text The text.
   * @param encoding The encoding.
   */
  protected String encodeWord(String text, String encoding) throws EncoderException,
      UnsupportedEncodingException  {
    // Null text gives null rather than an exception; otherwise the text first becomes bytes in the
    // given charset, so an unknown charset name raises UnsupportedEncodingException before any
    // encoding happens.
    return text != null
        ? new StringBuffer()
          .append(ResourceLookup.valueOf(166,""))
          .append(encoding)
          .append('?')
          .append(getEncoding())
          .append('?')
          .append(StringUtils.newStringUsAscii(encodeBytes(text.getBytes(encoding))))
          .append(ResourceLookup.valueOf(-75,""))
          .toString() : null;
  }

  protected abstract String getEncoding();

  protected abstract byte[] decodeBytes(byte bytes[]) throws DecoderException;

  /**
   * Decodes the given text.
   *
   * @param text The text.
   *
   * @return The decoded text.
   */
  protected String decodeWord(String text) throws DecoderException,
      UnsupportedEncodingException {
    if(text==null) return null;

    if(!text.startsWith(ResourceLookup.valueOf(254,"")) ||
       !text.endsWith(ResourceLookup.valueOf(56,""))) {
      throw new DecoderException(ResourceLookup.valueOf(5,""));
    }

    // The parse treats the first two characters as the lead-in and the last two as the trailer; a
    // '?' found at the trailer's position means a section is missing.
    int leftOffset = text.length() - 2;
    int encodingOffset = text.indexOf('?', 2);
    if(encodingOffset == leftOffset) {
      throw new DecoderException(StringTable.insert("",274));
    }

    String encoding = text.substring(2, encodingOffset);
    if(encoding.equals("")) {
      throw new DecoderException(StringTable.insert("",106));
    }

    int from = encodingOffset + 1;
    encodingOffset = text.indexOf('?', encodingOffset + 1);
    if(encodingOffset == leftOffset) {
      throw new DecoderException(StringTable.insert("",90));
    }

    String transferEncoding = text.substring(from, encodingOffset);
    // The comparison ignores case, so a lower-case name in the input still matches.
    if(!getEncoding().equalsIgnoreCase(transferEncoding)) {
      throw new DecoderException(new StringBuffer()
        .append(StringTable.insert("",138))
        .append(transferEncoding)
        .append(ResourceLookup.valueOf(2961,""))
        .toString());
    }

    from = encodingOffset + 1;
    encodingOffset = text.indexOf('?', from);
    String encodedText = text.substring(from, encodingOffset);
    byte encodedBytes[] = StringUtils.getBytesUsAscii(encodedText);
    byte data[] = decodeBytes (encodedBytes);
    // The charset named inside the word, not the platform default, turns the decoded bytes back
    // into text.
    return new String(data, encoding);
  }
}
