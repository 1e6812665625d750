/*
 * Dispatch loop that takes Documents from the shared work queue and starts one thread per
 * document, on a Renderer subclass named by the document's output type. The static running map
 * counts live renderers per name. The loop increments a count when it starts a thread, and
 * Renderer.run decrements it through removeRenderer when rendering ends, both under the class
 * lock. Documents that are stale, whose renderer cannot be built, or whose renderer is at its
 * instance limit go back to the queue.
 */
package com.galveto.outputgenerator.renderers;

import com.galveto.outputgenerator.Document;
import com.galveto.outputgenerator.collections.QueueManager;
import com.galveto.outputgenerator.configuration.RendererReader;
import com.galveto.outputgenerator.corba.OutputGeneratorPackage.SystemException;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class RenderingManager implements Runnable {
  
  private static Logger logger = Logger.getLogger(RenderingManager.class);
  
  private static Map<String, Integer> running;
  private boolean stop = false;
  
  /**
   * Each construction replaces the static map, discarding the counts of any earlier manager.
   */
  public RenderingManager () {
    running = new HashMap<String, Integer>();
  }
  
  /**
   * Called once per started renderer when it finishes. The entry is removed at zero, so isRunning
   * and the limit check in createRenderer treat the name as idle.
   */
  public static synchronized void removeRenderer(String name) {
    running.put(name, running.get(name) - 1);
    if (running.get(name) == 0) {
      running.remove(name);
    }
  }
  
  public boolean isRunning() {
    return running.keySet().size() > 0;
  }
  
  public void stop() {
    this.stop  = true;
  }
  
  private void render() {
    while (!stop) {
      Document document = QueueManager.getInstance().getQueue().getWork();
      if (document == null) {
        synchronized (this) {
          try {
            // With an empty queue the loop sleeps about 10 ms between polls instead of spinning.
            wait(10);
          } catch (InterruptedException e) {
            logger.error("Thread wait was interrupted.");
          }
          continue;
        }
      }
      logger.debug("Received some work to do. "+document.getDocumentid());
      
      // Check is document is not too old.
      Date now = new Date();
      long timeout = document.getOutputType().getTimeout();
      Renderer renderer = null;
      
      // Example: a document received at 1000 ms with timeout 500 and checked at 1600 exceeds 1500,
      // so it gets an error and, having no renderer, is returned to the queue below.
      if (now.getTime() > document.getReceived().getTime()+timeout) {
        document.setError(new SystemException("Document is no longer fresh.", null));
        
      } else {
        try {
          renderer = createRenderer(document);
        } catch (ClassNotFoundException e) {
          document.setError(new SystemException("Unable to create renderer."+e.getMessage(),null));
        } catch (IllegalAccessException e) {
          document.setError(new SystemException("Unable to create renderer."+e.getMessage(),null));
        } catch (InstantiationException e) {
          document.setError(new SystemException("Unable to create renderer."+e.getMessage(),null));
        }
      }
      
      if (renderer != null) {
        // Renderer threads decrement the counts in removeRenderer, under the same lock.
        synchronized (RenderingManager.class) {
          if (running.containsKey(renderer.name)) {
            running.put(renderer.name, running.get(renderer.name) + 1);
          } else {
            running.put(renderer.name, 1);
          }
        }
        
        logger.debug("Starting renderer "+renderer.name);
        new Thread(renderer, renderer.name).start();
        
      } else {
        // Renderer not created. Put back in Work queue.
        QueueManager.getInstance().getQueue().returnWork(document);
      }
    }
  }
  
  private Renderer createRenderer(Document document) 
      throws ClassNotFoundException, InstantiationException,
      IllegalAccessException {
    Renderer renderer = null;
    RendererReader.Renderer renderSpec = document.getOutputType().getRenderer();
    Integer count = running.get(renderSpec.getName());
    
    // Example: with instance 2 and two renderers running, null is returned and the document is
    // requeued to be retried on a later pass. The class named by the spec must extend Renderer and
    // be creatable through newInstance.
    if (count != null && count >= renderSpec.getInstance()) {
      // Limit of instances reached.
      return null;
    }
    
    Class<?> r = Class.forName(renderSpec.get_class());
    renderer = ((Renderer)r.newInstance());
    renderer.name = renderSpec.getName();
    renderer.document = document;
    
    return renderer;
  }

  @Override
  public void run() {
    this.render();
  }

}
