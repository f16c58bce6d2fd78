/*
 * Tracks chosen objects by name through weak references and logs when the garbage collector
 * reclaims them. register adds a weak reference tied to a shared reference queue. A daemon thread
 * started in the constructor blocks on that queue, drops the mapping and logs the name at Android
 * error level. The map is shared between that thread and the public methods and is guarded by
 * synchronizing on the map itself. getInstance returns one shared instance, but every constructor
 * call starts its own thread.
 */
package ch.talnofen.pbtm.androidtimerecorder.util;

import android.util.Log;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public final class GarbageWatcher {

    @NonNls
    private static final java.util.logging.Logger LOG = java.util.logging.Logger.getLogger(GarbageWatcher.class.getName());

    /**
     * Created when the class loads, so its watcher thread starts at that point.
     */
    private static final GarbageWatcher INSTANCE = new GarbageWatcher();

    @NotNull
    public static GarbageWatcher getInstance() {
        return INSTANCE;
    }
    
    @NotNull
    private final ReferenceQueue<Object> referenceQueue = new ReferenceQueue<>();
    
    @NotNull
    private final HashMap<WeakReference<Object>, String> referenceStringHashMap = new HashMap<>();
    
    /**
     * Daemon thread, so it does not keep the process alive; interrupts are swallowed and waiting
     * resumes.
     */
    public GarbageWatcher() {
        Thread t = new Thread("GarbageWatcher") {
            @Override
            public void run() {
                //noinspection InfiniteLoopStatement
                while (true) {
                    try {
                        Reference<?> reference = referenceQueue.remove();
                        final String name;
                        synchronized (referenceStringHashMap) {
                            // WeakReference keeps identity equality, so the reference taken from
                            // the queue finds its own map entry.
                            name = referenceStringHashMap.remove(reference);
                        }
                        Log.e("GarbageWatcher", "collected " + name);
                    } catch (InterruptedException e) {
                        // keep waiting for collected references
                    }
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }
    
    /**
     * Counts only objects not yet collected, grouped by name, and logs the counts sorted by name
     * at INFO through java.util.logging, e.g. "Foo=2".
     */
    public void printStatisticsPerName() {
        synchronized (referenceStringHashMap) {
            HashMap<String, Integer> nameValueMap = new HashMap<>();

            for (Map.Entry<WeakReference<Object>, String> entry : referenceStringHashMap.entrySet()) {
                Object o = entry.getKey().get();
                String name = entry.getValue();

                if (o != null) {
                    Integer count = nameValueMap.get(name);
                    if (count != null) {
                        nameValueMap.put(name, count + 1);
                    } else {
                        nameValueMap.put(name, 1);
                    }
                }
            }

            StringBuilder sb = new StringBuilder(1024);
            sb.append('\n');
            ArrayList<String> names = new ArrayList<>(nameValueMap.keySet());
            Collections.sort(names);
            for (String name : names) {
                Integer count = nameValueMap.get(name);
                sb.append(name).append('=').append(count).append('\n');
            }
            if (LOG.isLoggable(Level.INFO)) {
                LOG.log(Level.INFO, sb.toString());
            }
        }
    }

    /**
     * A linear scan skips an object already registered, compared by identity, whatever name it was
     * given; the cost grows with the number of watched objects.
     */
    public void register(@NotNull Object objectToWatch, @NonNls @NotNull String name) {
        synchronized (referenceStringHashMap) {
            for (WeakReference<Object> objectWeakReference : referenceStringHashMap.keySet()) {
                Object o = objectWeakReference.get();
                if (o == objectToWatch) {
                    return;
                }
            }
            WeakReference<Object> weakReference = new WeakReference<>(objectToWatch, referenceQueue);
            referenceStringHashMap.put(weakReference, name);
        }
    }
}
