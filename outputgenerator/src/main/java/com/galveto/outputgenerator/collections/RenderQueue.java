/*
 * Synchronized FIFO of documents waiting to render. addWork appends at the tail, and getWork takes
 * the head or returns null when empty. returnWork puts a document back second in line, so [A,B]
 * becomes [A,C,B].
 */
package com.galveto.outputgenerator.collections;

import com.galveto.outputgenerator.Document;

import java.util.LinkedList;

import org.apache.log4j.Logger;

public class RenderQueue {

  private static Logger logger = Logger.getLogger(RenderQueue.class);

  private LinkedList<Document> queue = new LinkedList<Document>();

  public synchronized void returnWork(Document doc) {
    if (queue.size() > 0) {
      queue.add(1, doc); // make it second
    } else {
      queue.add(0, doc);
    }
    notify();
  }

  public synchronized void addWork(Document doc) {
    queue.addLast(doc);

    notify();
  }

  public synchronized Document getWork() {
    if (queue.isEmpty()) {
      return null;
    }

    return queue.removeFirst();
  }

  public synchronized boolean remove(Document doc) {
    boolean removed = queue.remove(doc);
    notify();

    return removed;
  }
}
