package com.galveto.outputgenerator.collections;

import com.galveto.outputgenerator.Document;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Finished documents keyed by job id; adding another document with the same job id replaces the
 * first.
 */
public class RenderedStack {

  private static Logger logger = Logger.getLogger(RenderedStack.class);
  private Map<String, Document> stack = new HashMap<String, Document>();

  public RenderedStack() {
    // wrap the map so that unsynchronized callers are also safe
    stack = Collections.synchronizedMap(stack);
  }

  public synchronized int size() {
    return stack.size();
  }

  public synchronized boolean peek() {
    return stack.size() > 0;
  }

  public synchronized void add(Document document) {
    stack.put(document.getJobid(), document);
  }

  /**
   * Fetching also removes the entry, so each document can be fetched once; an unknown id gives
   * null.
   */
  public synchronized Document get(String jobid) {
    Document document = stack.get(jobid);
    stack.remove(jobid);
    return document;
  }

  /**
   * Removes entry from the stack.
   *
   * @param jobid job id of the document we want to remove from the stack.
   *
   * @return true if entry was removed from the stack. False, otherwise.
   */
  public boolean remove(String jobid) {
    return stack.remove(jobid) != null;
  }
}
