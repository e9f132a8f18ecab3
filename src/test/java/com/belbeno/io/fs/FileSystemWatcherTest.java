/*
 * Tests FileSystemWatcher from the outside. A burst of files fills the first watch key before a
 * watcher thread starts, and each listener must then be called for the create, modify and delete
 * of its own path only. Other tests check three things: addListener is refused while run() runs
 * and accepted after the thread ends, a null service is rejected, and a path without a parent is
 * not kept. Listeners count their calls, and the test awaits each count by polling.
 */
package com.belbeno.io.fs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileSystemWatcherTest {

    /**
     * JUnit gives each test a fresh temporary directory, so files made in one test never carry
     * over to another.
     */
    @TempDir
    Path m_dir;

    @Test
    void callsOnlyTheListenerOfTheChangedFile() throws Exception {
        Listener a = new Listener(m_dir.resolve("a.txt"));
        Listener b = new Listener(m_dir.resolve("b.txt"));
        FileSystemWatcher watcher = new FileSystemWatcher(WatchServiceProvider.getWatchService());
        watcher.setWatchListeners(List.of(a, b));
        // More changes than a watch key holds turn the first key's events into an overflow event,
        // which also takes in changes made before run() reads it, so the checks below wait for that.
        for (int i = 0; i < 600; i++) {
            Files.createFile(m_dir.resolve("burst" + i));
        }
        Thread thread = start(watcher);
        // Gives run() time to start before the first awaited change.
        Thread.sleep(500);

        for (Listener listener : List.of(a, b)) {
            awaitCall(listener, () -> Files.createFile(listener.getPath()));
            awaitCall(listener, () -> Files.writeString(listener.getPath(), "changed"));
            awaitCall(listener, () -> Files.delete(listener.getPath()));
        }
        // Once a's count is saved, a write to another file and the creation of b's file must leave
        // it unchanged.
        int callsOfA = a.m_calls.get();
        Files.writeString(m_dir.resolve("other.txt"), "other");
        awaitCall(b, () -> Files.createFile(b.getPath()));
        assertEquals(callsOfA, a.m_calls.get());

        thread.interrupt();
        thread.join(5000);
    }

    @Test
    void refusesListenersOnlyWhileRunning() throws Exception {
        FileSystemWatcher watcher = new FileSystemWatcher(WatchServiceProvider.getWatchService());
        watcher.addListener(new Listener(m_dir.resolve("a.txt")));
        Thread thread = start(watcher);
        long deadline = System.currentTimeMillis() + 10000;
        boolean refused = false;
        // Adds listeners every 20 ms until one is refused, which shows run() has begun, and gives
        // up after ten seconds.
        while (!refused && System.currentTimeMillis() < deadline) {
            try {
                watcher.addListener(new Listener(m_dir.resolve("c.txt")));
                Thread.sleep(20);
            } catch (IllegalStateException e) {
                refused = true;
            }
        }
        assertTrue(refused, "addListener was not refused while run() was running");

        thread.interrupt();
        thread.join(5000);
        assertFalse(thread.isAlive());
        Listener b = new Listener(m_dir.resolve("b.txt"));
        // After the interrupted thread has ended, adding is accepted again and the listener shows
        // up in the list.
        watcher.addListener(b);
        assertTrue(watcher.getWatchListeners().contains(b));
    }

    @Test
    void rejectsNullServiceAndSkipsPathsWithoutParent() throws Exception {
        NullPointerException e = assertThrows(NullPointerException.class, () -> new FileSystemWatcher(null));
        assertTrue(e.getMessage().contains("watch service"));

        FileSystemWatcher watcher = new FileSystemWatcher(WatchServiceProvider.getWatchService());
        // A relative name like a.txt has no parent directory to watch, so the listener list stays
        // empty.
        watcher.addListener(new Listener(Paths.get("a.txt")));
        assertTrue(watcher.getWatchListeners().isEmpty());
    }

    private static Thread start(Runnable watcher) {
        Thread thread = new Thread(watcher);
        // A daemon thread cannot keep the JVM alive if interrupting it fails to end run().
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    /**
     * Reads the count before the action, then polls every 20 ms for up to ten seconds until the
     * count grows; with 2 calls before, the check passes once a third arrives.
     */
    private static void awaitCall(Listener listener, FileAction action) throws Exception {
        int before = listener.m_calls.get();
        action.run();
        long deadline = System.currentTimeMillis() + 10000;
        while (listener.m_calls.get() == before && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertTrue(listener.m_calls.get() > before, "no fileChanged() for " + listener.getPath());
    }

    /**
     * Unlike Runnable, this lets the lambdas throw the IOException of the Files calls.
     */
    private interface FileAction {
        void run() throws IOException;
    }

    private static final class Listener implements IFileChangedListener {

        Listener(Path path) {
            m_path = path;
        }

        @Override
        public void fileChanged() {
            m_calls.incrementAndGet();
        }

        @Override
        public Path getPath() {
            return m_path;
        }

        private final Path m_path;
        /**
         * Incremented on the watcher thread and read on the test thread, hence atomic.
         */
        private final AtomicInteger m_calls = new AtomicInteger();
    }
}
