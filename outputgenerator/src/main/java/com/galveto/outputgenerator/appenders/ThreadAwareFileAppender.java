/*
 * Log4j appender that routes each event to a per-build HTML log file chosen from the event's MDC.
 * The BUILD_LOG value keys a cache of FileAppenders, and BUILD_LOG_PATH gives the file that a
 * newly created appender opens. Events without a BUILD_LOG key are dropped. close(String) removes
 * and closes one build's appender, while the no-argument close leaves all of them open.
 */
package com.galveto.outputgenerator.appenders;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.FileAppender;
import org.apache.log4j.HTMLLayout;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

public class ThreadAwareFileAppender extends AppenderSkeleton {

  private static Logger logger = Logger.getLogger(ThreadAwareFileAppender.class);

  private Map<String, FileAppender> appenders = new ConcurrentHashMap<String, FileAppender>();
  public final static String BUILD_LOG = "BUILD_LOG";
  public final static String BUILD_LOG_PATH = "BUILD_LOG_PATH";

  private String logpath = null;

  @Override
  protected void append(LoggingEvent event) {
    FileAppender fa = null;
    // The path is read from every event but used only when an appender is created for an unseen
    // key, so a changed path for an existing key has no effect.
    logpath = (String) event.getMDC(BUILD_LOG_PATH);
    String key = (String) event.getMDC(BUILD_LOG);
    if (key == null) {
      return;
    }

    if (appenders.containsKey(key)) {
      fa = appenders.get(key);
    } else {
      fa = createAndStoreFileAppender(key);
    }
    if (fa != null) {
      fa.append(event);
    }
  }

  private FileAppender createAndStoreFileAppender(String key) {
    HTMLLayout layout = new HTMLLayout();
    layout.setLocationInfo(true);
    layout.setTitle(key);
    FileAppender fa = null;
    try {
      // The file opens in append mode with immediate flush; on IOException nothing is cached and
      // null is returned, so the next event for that key tries again.
      fa = new FileAppender(layout, logpath, true);
      fa.setImmediateFlush(true);
      fa.setBufferedIO(false);
      fa.setBufferSize(1024);
      appenders.put(key, fa);

    } catch (IOException e) {
      logger.error("Unable to setup logger appender.", e);
    }
    return fa;
  }

  public void close() {
  }

  public void close(String key) {
    if (appenders.containsKey(key)) {
      FileAppender fa = appenders.remove(key);
      logger.debug("Closing file appender of " + key);
      fa.close();
    }
  }

  public boolean requiresLayout() {
    return true;
  }
}
