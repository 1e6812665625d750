/*
 * Lazily created holder for the single RenderedStack, built like QueueManager, so every caller of
 * getInstance shares one map of rendered documents keyed by job id.
 */
package com.galveto.outputgenerator.collections;

import org.apache.log4j.Logger;

public class StackManager {

  private static Logger logger = Logger.getLogger(StackManager.class);
  private static StackManager _instance = null;

  private RenderedStack stack = new RenderedStack();

  public static synchronized StackManager getInstance() {
    if (_instance == null) {
      _instance = new StackManager();
    }
    return _instance;
  }

  private StackManager() {
  }

  public RenderedStack getStack() {
    return stack;
  }
}
