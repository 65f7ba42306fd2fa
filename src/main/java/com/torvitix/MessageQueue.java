package com.torvitix;

import java.util.LinkedList;

public class MessageQueue
{ LinkedList items = new LinkedList();

  /**
   * Waits until the queue is non-empty, and
   * then returns the object at the front of the line.
   */
  public synchronized Object take() throws InterruptedException
  { while (items.isEmpty())
      this.wait();
    return items.removeFirst();
  }
 
  public synchronized int size()
  { return items.size(); }
  
  public synchronized void put(Object item)
  { items.addLast(item);
    this.notify();
  }

  /**
   * Removes all elements from this queue.
   */
  public synchronized void clear()
  { items.clear(); }

  public synchronized void putFirst(Object item)
  { items.addFirst(item);
    this.notify();
  }
  
}
