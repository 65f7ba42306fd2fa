/*
 * Event describing a span of positions on a Channel: from and to bounds, an optional changed index
 * and an offset. Every constructor passes through to the five-argument one, filling in defaults
 * for omitted values.
 */
package com.torvitix;

import java.util.EventObject;

public class RangeEvent extends EventObject {

   public final static int ZERO = 0;
   public final static int ONE = 1;
   public final static int UNSET_MAX = -1;
   public final static int UNSET_INDEX = -1;
   public final static int UNSET_OFFSET = -1;
   
   protected int from;
   protected int to;
   protected int index;
   protected int offset;
   
   public RangeEvent(Channel source) {
      // Covers the whole span: from 0 up to Integer.MAX_VALUE, with no index and offset 0.
      this(source, ZERO, Integer.MAX_VALUE /*undefined*/, UNSET_INDEX, ZERO);
   }
   
   public RangeEvent(Channel channel, int fromIndex) {
      // A single position: RangeEvent(ch, 5) gives from 5, to 5, index -1 and offset 0.
      this(channel, fromIndex, fromIndex, UNSET_INDEX, ZERO);
   }

   public RangeEvent(Channel channel, int fromIndex, int toIndex) {
      this(channel, fromIndex, toIndex, UNSET_INDEX, ZERO);
   }
   
   public RangeEvent(Channel channel, int fromIndex, int toIndex, int changedIndex) {
      this(channel, fromIndex, toIndex, changedIndex, ZERO);
   }

   public RangeEvent(Channel channel, int fromIndex, int toIndex, int changedIndex, int offset) {
      super(channel);
      from = fromIndex;
      to = toIndex;
      index = changedIndex;
      this.offset = offset;
   }

   /**
    * Returns UNSET_INDEX (-1) unless the event was built with a changedIndex argument.
    */
   public int getIndex(){
      return index;
   }
   
   public int getOffset() {
      return offset;
   }

   public int getFrom() {
      return from;
   }

   public int getTo() {
      return to;
   }
}
