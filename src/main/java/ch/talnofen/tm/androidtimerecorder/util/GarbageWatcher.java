/*
 * Counts still-reachable objects per description: register stores a weak reference with its
 * description, a daemon thread drops each entry once the collector enqueues its reference, and
 * printStatisticsPerName logs a sorted name=count list at INFO. The map is guarded by
 * synchronizing on itself because the thread and callers both change it. Every construction,
 * including the shared INSTANCE, starts another watcher thread.
 */
package ch.talnofen.tm.androidtimerecorder.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

public final class GarbageWatcher
{
  private static final java.util.logging.Logger LOG = java.util.logging.Logger.getLogger(GarbageWatcher.class.getName());

  private static final GarbageWatcher INSTANCE = new GarbageWatcher();

  public static GarbageWatcher getInstance()
  {
    return INSTANCE;
  }

  /**
   * Each reference created by register is bound to this queue, so cleared referents show up here.
   */
  final ReferenceQueue<Object> referenceQueue = new ReferenceQueue<Object>();

  final HashMap<WeakReference<Object>, String> referenceStringHashMap = new HashMap<WeakReference<Object>, String>();

  public GarbageWatcher()
  {
    Thread garbageWatchQueue = new Thread("GarbageWatcher")
    {
      public void run()
      {
        while (true)
        {
          Object obj;

          try
          {
            // remove blocks until a reference arrives; WeakReference keeps identity equality, so
            // the dequeued object is the very map key to delete.
            obj = referenceQueue.remove();

            synchronized (referenceStringHashMap)
            {
              referenceStringHashMap.remove(obj);
            }
          }
          catch (InterruptedException e)
          {
            // An interrupt is printed and the loop carries on waiting.
            e.printStackTrace();
          }
        }
      }
    };

    // As a daemon the thread does not keep the JVM alive.
    garbageWatchQueue.setDaemon(true);

    garbageWatchQueue.start();
  }

  public void printStatisticsPerName()
  {
    synchronized (referenceStringHashMap)
    {
      HashMap<String, Integer> nameToNumber = new HashMap<String, Integer>();

      for (Map.Entry<WeakReference<Object>, String> entry : referenceStringHashMap.entrySet())
      {
        Object ref = entry.getKey().get();
        String name = entry.getValue();

        // References cleared but not yet dropped by the watcher thread are skipped.
        if (ref != null)
        {
          Integer number = nameToNumber.get(name);

          if (number != null)
          {
            nameToNumber.put(name, number + 1);
          }
          else
          {
            nameToNumber.put(name, 1);
          }
        }
      }

      StringBuilder sb = new StringBuilder(1024);

      sb.append('\n');

      ArrayList<String> names = new ArrayList<String>(nameToNumber.keySet());

      Collections.sort(names);

      for (String name : names)
      {
        Integer number = nameToNumber.get(name);

        sb.append(name).append('=').append(number).append('\n');
      }

      if (LOG.isLoggable(Level.INFO))
      {
        LOG.log(Level.INFO, sb.toString());
      }
    }
  }

  public void register(Object ref, String descrition)
  {
    synchronized (referenceStringHashMap)
    {
      // Weak keys compare by identity, so duplicates are found by scanning referents; an object
      // already registered keeps its first description.
      for (WeakReference<Object> weakRef : referenceStringHashMap.keySet())
      {
        if (weakRef.get() == ref)
        {
          return;
        }
      }

      WeakReference<Object> weakRef = new WeakReference<Object>(ref, referenceQueue);

      referenceStringHashMap.put(weakRef, descrition);
    }
  }

}
