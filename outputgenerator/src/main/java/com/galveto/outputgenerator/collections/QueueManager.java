/*
 * Lazily created holder for the single RenderQueue; getInstance is synchronized, so concurrent
 * first calls still produce one instance and every caller shares one queue.
 */
package com.galveto.outputgenerator.collections;

import org.apache.log4j.Logger;

public class QueueManager {

  private static Logger logger = Logger.getLogger(QueueManager.class);
  private static QueueManager _instance = null;

  private RenderQueue queue = new RenderQueue();

  public static synchronized QueueManager getInstance() {
    if (_instance == null) {
      _instance = new QueueManager();
    }
    return _instance;
  }

  private QueueManager() {
  }

  public RenderQueue getQueue() {
    return queue;
  }
}
