/*
 * Tests PathEventWatcher by registering the test itself on an EventBus and collecting every posted
 * PathEvent into a shared list, which awaitEvent polls for a given kind and path. The cases cover
 * new files and a new subdirectory whose own files must then be reported, and a watcher given a
 * file that also reports changes beside it. They also cover close() ending a long poll, the
 * constructor's argument checks, and SimpleOSValidator's name matching.
 */
package com.belbeno.io.path;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PathEventWatcherTest {

    @TempDir
    Path m_dir;

    /**
     * Filled from the thread that posts to the bus while the test thread reads it, so it must
     * allow concurrent access.
     */
    private final List<PathEvent> m_events = new CopyOnWriteArrayList<>();

    @Subscribe
    public void onPathEvents(List<PathEvent> events) {
        m_events.addAll(events);
    }

    @Test
    void postsCreatedFilesAndWatchesNewSubdirectories() throws Exception {
        // The last argument is the poll wait in seconds, as the 60 second case below shows; one
        // second here.
        PathEventWatcher watcher = new PathEventWatcher(bus(), m_dir, 1L);
        // More changes than a watch key holds turn the first key's events into an overflow event,
        // which also takes in changes made before run() reads it, so the checks below wait for that.
        for (int i = 0; i < 600; i++) {
            Files.createFile(m_dir.resolve("burst" + i));
        }
        Thread thread = start(watcher);
        Thread.sleep(500);

        Path file = Files.createFile(m_dir.resolve("a.txt"));
        awaitEvent(StandardWatchEventKinds.ENTRY_CREATE, file);
        Path sub = Files.createDirectory(m_dir.resolve("sub"));
        awaitEvent(StandardWatchEventKinds.ENTRY_CREATE, sub);
        // An event for a file inside sub proves the new subdirectory was registered for watching.
        Path inner = Files.createFile(sub.resolve("inner.txt"));
        awaitEvent(StandardWatchEventKinds.ENTRY_CREATE, inner);

        watcher.close();
        thread.join(5000);
    }

    @Test
    void watchesTheDirectoryOfAGivenFile() throws Exception {
        Path file = Files.createFile(m_dir.resolve("watched.txt"));
        // Given a file, the watcher watches its parent, so both a change to the file and a new
        // sibling are reported.
        PathEventWatcher watcher = new PathEventWatcher(bus(), file, 1L);
        Thread thread = start(watcher);

        Files.writeString(file, "changed");
        awaitEvent(StandardWatchEventKinds.ENTRY_MODIFY, file);
        Path beside = Files.createFile(m_dir.resolve("beside.txt"));
        awaitEvent(StandardWatchEventKinds.ENTRY_CREATE, beside);

        watcher.close();
        thread.join(5000);
    }

    @Test
    void closeMakesRunReturn() throws Exception {
        PathEventWatcher watcher = new PathEventWatcher(bus(), m_dir, 60L);
        Thread thread = start(watcher);
        // Waits until run() is inside its 60 second poll, which only closing the service ends early.
        while (thread.isAlive() && thread.getState() != Thread.State.TIMED_WAITING) {
            Thread.sleep(10);
        }
        watcher.close();
        thread.join(5000);
        // The thread must be gone within the five second join, far short of the 60 second wait.
        assertFalse(thread.isAlive());
    }

    @Test
    void rejectsNullBusAndToleratesMissingDirectory() {
        assertThrows(NullPointerException.class, () -> new PathEventWatcher(null, m_dir));
        // Neither a missing parent directory nor a relative name without a parent makes
        // construction fail.
        assertDoesNotThrow(() -> new PathEventWatcher(bus(), m_dir.resolve("missing").resolve("a.txt")));
        assertDoesNotThrow(() -> new PathEventWatcher(bus(), Paths.get("missing.txt"))).close();
    }

    @Test
    void detectsWindowsFromALowercasedName() {
        // getOS is given an already lowercased name here, and linux maps to DEFAULT.
        assertEquals(SimpleOSValidator.OS.WINDOWS, SimpleOSValidator.getOS("windows 10"));
        assertEquals(SimpleOSValidator.OS.DEFAULT, SimpleOSValidator.getOS("linux"));
    }

    private EventBus bus() {
        EventBus eventBus = new EventBus();
        // Registering this test routes each posted List to onPathEvents.
        eventBus.register(this);
        return eventBus;
    }

    private static Thread start(Runnable watcher) {
        Thread thread = new Thread(watcher);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    /**
     * Polls every 20 ms for up to ten seconds, and the failure message gives the number of events
     * seen so far.
     */
    private void awaitEvent(WatchEvent.Kind<?> kind, Path path) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!hasEvent(kind, path) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertTrue(hasEvent(kind, path), "no " + kind + " for " + path + " in " + m_events.size() + " events");
    }

    private boolean hasEvent(WatchEvent.Kind<?> kind, Path path) {
        // Kinds are compared by identity, which matches only when getKind returns the same
        // StandardWatchEventKinds constant, and the path must equal the full resolved path.
        return m_events.stream().anyMatch(event -> event.getKind() == kind && event.getPath().equals(path));
    }
}
