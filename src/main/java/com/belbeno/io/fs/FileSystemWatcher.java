package com.belbeno.io.fs;

import com.belbeno.contracts.Contracts;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Fires an event from an {@linkplain IFileChangedListener} whenever its watched file is created/deleted/modified.
 * The containing directory of each watched file is registered with the watch service.
 */
public class FileSystemWatcher implements Runnable {
    
    /**
     * Constructor for {@linkplain FileSystemWatcher}.
     * 
     * @param watchService a watch service instance for watching changes to the file system.
     */
    public FileSystemWatcher(WatchService watchService) {
        // Fails fast on a null service so that later registration and take() calls never see null.
        Contracts.nonNullValue(watchService, "watch service");
        
        m_watchService = watchService;
    }
    
    /**
     * Adds the given watch listeners to the watch service.
     * 
     * @param listeners the listener instances to add.
     * @throws IOException thrown if the directory containing the listener does not exist.
     */
    public void setWatchListeners(List<IFileChangedListener> listeners) throws IOException {
        Contracts.nonNullValue(listeners, "file changed listeners");
        // run() sets this flag while its loop runs and clears it when the loop exits, so listeners
        // can be added only while no watch thread is running.
        if (m_threadRunning.get()) {
            throw new IllegalStateException(
                    "The watch thread is currently running. No more listeners can be added at this time.");
        }
        
        // Appends to the current listeners rather than replacing them.
        addListeners(listeners);
    }
    
    /**
     * Adds listeners to be assigned to the watch service.
     * 
     * @param listeners the listener instances to add.
     * @throws IOException thrown if the directory containing the listener does not exist.
     */
    public void addListeners(Iterable<? extends IFileChangedListener> listeners) throws IOException {
        // Listeners are registered one at a time, so an IOException partway through leaves the
        // earlier ones registered.
        for (IFileChangedListener listener : Contracts.nonNullValue(listeners, "file changed listeners")) {
            addListener(listener);
        }
    }
    
    /**
     * Adds a listener to be assigned to the watch service.
     * 
     * @param listener the listener instance to add.
     * @throws IOException thrown if the directory containing the listener does not exist.
     */
    public void addListener(IFileChangedListener listener) throws IOException {
        Contracts.nonNullValue(listener, "file changed listener");
        if (m_threadRunning.get()) {
            throw new IllegalStateException(
                    "The watch thread is currently running. No more listeners can be added at this time.");
        }

        Path path = listener.getPath();  
        // A listener is skipped without any error when its path is null or has no parent. For
        // example, a bare relative name like "a.txt" has no parent.
        if (path != null) {
            Path listenerParentPath = path.getParent();
            if (listenerParentPath != null) {
                // Register both the watch service and what types of events to listen for.
                //
                listenerParentPath.register(m_watchService, StandardWatchEventKinds.ENTRY_CREATE,
                        StandardWatchEventKinds.ENTRY_DELETE,
                        StandardWatchEventKinds.ENTRY_MODIFY);
                // The listener is added only after registration succeeds. If several listeners
                // share a directory, the same directory is registered again, and the service
                // returns the existing key.
                m_watchListeners.add(listener);
            }
        }
    }
    
    /**
     * Gets the list of watch listeners that have been added to the watch service.
     * 
     * @return the watch listeners.
     */
    public List<IFileChangedListener> getWatchListeners() {
        // This is the live internal list, not a copy.
        return m_watchListeners;
    }

    @Override
    public void run() {
        m_threadRunning.set(true);
        
        // Thread.interrupted() clears the interrupt status as it checks it.
        while (!Thread.interrupted()) {
            WatchKey watchKey;
            try {
                watchKey = m_watchService.take();
            } catch (InterruptedException e) {
                break;
            }
            for (WatchEvent<?> event : watchKey.pollEvents()) {
                // An overflow event tells that events were lost and has no context to resolve.
                if (event.kind() == StandardWatchEventKinds.OVERFLOW) {
                    continue;
                }
                Path changedPath = (Path) event.context();
                // The key's watchable is the registered directory and the context is the entry
                // name relative to it, so resolving them gives the full path that listeners
                // compare against.
                issueEvent(((Path) watchKey.watchable()).resolve(changedPath));
            }
            // Without the reset, the key is not queued again and no further events arrive for that
            // directory.
            watchKey.reset();
        }
        m_threadRunning.set(false);
    }  

    /**
     * Issues a file changed event for listeners that are registered to the watch service.
     * 
     * @param path the path to pass to the file changed listener stating which path was changed.
     */
    private void issueEvent(Path path) {
        for (IFileChangedListener listener : m_watchListeners) {
            // Paths are compared as absolute paths without normalisation, so "dir/./a.txt" does
            // not match "dir/a.txt". fileChanged() runs on the watching thread.
            if (listener.getPath().toAbsolutePath().equals(path.toAbsolutePath())) {
                listener.fileChanged();
            }
        }         
    }
    
    private List<IFileChangedListener> m_watchListeners = new ArrayList<IFileChangedListener>();
    private WatchService m_watchService;
    private AtomicBoolean m_threadRunning = new AtomicBoolean(false);
}
