package com.belbeno.io.path;

import com.google.common.eventbus.EventBus;
import com.sun.nio.file.ExtendedWatchEventModifier;
import com.sun.nio.file.SensitivityWatchEventModifier;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fires {@link PathEvent}s from a registered eventbus whenever files are created/deleted/modified in the
 * containing directory of a specific file or the aforementioned specific file. 
 */
public class PathEventWatcher implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(PathEventWatcher.class);
    
    /**
     * Constructor using the default poll timeout.
     * 
     * @param eventBus the eventbus that the {@link PathEventWatcher} will post collections of {@link PathEvent} to
     * @param path the path to watch for changes
     */
    public PathEventWatcher(EventBus eventBus, Path path) {
        m_eventBus = Objects.requireNonNull(eventBus);
        m_path = Objects.requireNonNull(path);
        // This must run before the tree walk, because preVisitDirectory switches on m_os and a
        // null value would throw.
        setOsType();
        createWatchServiceAndWalkTheTree();
    }

    /**
     * Constructor with a custom poll timeout.
     * 
     * @param eventBus the eventbus that the {@link PathEventWatcher} will post collections of {@link PathEvent} to
     * @param path the path to watch for changes
     * @param pollTimeOut how many seconds to wait for a watch key on each poll; negative values keep the default
     */
    public PathEventWatcher(EventBus eventBus, Path path, Long pollTimeOut) {
        
        // The timeout is unboxed, so a null argument throws. A negative value keeps the field's
        // initial value of 10 seconds.
        if (pollTimeOut >= 0) {
            m_pollTimeOut = pollTimeOut;
        }
        
        m_eventBus = Objects.requireNonNull(eventBus);
        m_path = Objects.requireNonNull(path);
        setOsType();
        createWatchServiceAndWalkTheTree();
    }


    /**
     * Closes a {@link PathEventWatcher} instance.
     */
    public void close() {
        // Clearing the flag ends the loop, and closing the watch service releases its registrations
        // and ends a poll in progress at once.
        m_running = false;
        try {
            if (m_watchService != null) {
                m_watchService.close();
            }
        } catch (IOException ex) {
            LOGGER.warn("Unable to close the watch service: " + ex.getMessage());
        }
    }

    @Override
    public void run() {
        while (m_running && !Thread.interrupted()) {
            WatchKey watchKey;
            try {
                // The timed poll lets m_running be rechecked at least every m_pollTimeOut seconds.
                // With a timeout of 0 it returns at once.
                watchKey = m_watchService.poll(m_pollTimeOut,TimeUnit.SECONDS);
            } catch (InterruptedException | ClosedWatchServiceException ex) {
                return;
            }
            if (watchKey != null) {
                List<WatchEvent<?>> events = watchKey.pollEvents();
                Path dir = (Path) watchKey.watchable();
                // The events are read out before the reset, so anything arriving afterwards goes
                // to the key's next signal. An overflow event has no context to resolve, so it is left out.
                List<PathEvent> pathEvents = events.stream()
                        .filter(event -> event.kind() != StandardWatchEventKinds.OVERFLOW).map(event ->
                        new PathEvent(dir.resolve((Path) event.context()), event.kind())).collect(Collectors.toList());
                watchKey.reset();
                // register any new directories created
                if (pathEvents.stream().anyMatch(pathEvent -> pathEvent.getKind()
                        == StandardWatchEventKinds.ENTRY_CREATE)) {
                    try {
                        // on Windows, there is an efficient FILE_TREE watch modifier that registers sub-directories 
                        // recursively and doing so ourselves would be expensive and redundant, as such we only register 
                        // a new directory if we are not on Windows
                        if (Files.isDirectory(m_path) && m_os != SimpleOSValidator.OS.WINDOWS) {
                            walkTheFileTreeAndRegisterAll(m_path);
                        }
                    } catch (IOException ex) {
                        // The failure is logged and the collected events are still posted below.
                        LOGGER.warn("Path or directory may of been removed or does not exist: " + ex.getMessage());
                    }
                }
                // One List<PathEvent> is posted per key, and that list may be empty. Subscribers
                // must therefore accept a List rather than a single PathEvent.
                m_eventBus.post(pathEvents);
            }
        }
    }

    private void walkTheFileTreeAndRegisterAll(final Path start) throws IOException {
        // if we passed a directory then we want to use that, but if we passed a file then we must use its parent
        // since that is the directory we are really interested in - the container
        // (a bare file name has no parent, and resolving its sibling "" gives the current directory)
        Path checkDirectory = Files.isDirectory(start) ? start : start.resolveSibling("");
        Files.walkFileTree(checkDirectory, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                switch (m_os) {
                    case WINDOWS:
                        // FILE_TREE asks the platform to watch the whole subtree under this
                        // directory, so its subdirectories are not registered again.
                        dir.register(m_watchService, new WatchEvent.Kind<?>[]{
                                StandardWatchEventKinds.ENTRY_CREATE,
                                StandardWatchEventKinds.ENTRY_DELETE,
                                StandardWatchEventKinds.ENTRY_MODIFY
                        }, ExtendedWatchEventModifier.FILE_TREE);
                        return FileVisitResult.SKIP_SUBTREE;
                    case DEFAULT:
                        dir.register(m_watchService, new WatchEvent.Kind<?>[]{
                                StandardWatchEventKinds.ENTRY_CREATE,
                                StandardWatchEventKinds.ENTRY_DELETE,
                                StandardWatchEventKinds.ENTRY_MODIFY
                        }, SensitivityWatchEventModifier.HIGH);
                        break;
                }
                return FileVisitResult.CONTINUE;
            }
        });
    }

    private void setOsType() {
        String osName = System.getProperty("os.name");
        // fall back to the default OS type when the OS name is unavailable
        if (osName == null) {
            m_os = SimpleOSValidator.OS.DEFAULT;
        } else {
            // The name is lowercased so that the case-sensitive "win" check matches, for example
            // "Windows 10" → "windows 10" → WINDOWS, while "Linux" → DEFAULT.
            m_os = SimpleOSValidator.getOS(osName.toLowerCase());
        }
    }

    private void createWatchServiceAndWalkTheTree() {
        try {
            // Any failure here is logged rather than thrown, so the constructor completes even if
            // nothing was registered.
            m_watchService = m_path.getFileSystem().newWatchService();
            walkTheFileTreeAndRegisterAll(m_path);
        } catch (IOException ex) {
            LOGGER.warn("Unable to watch path: " + m_path.toString(), ex);
        }
    }

    
    private EventBus m_eventBus;
        
    private WatchService m_watchService;
    
    private volatile boolean m_running = true;

    private Path m_path;
    
    private SimpleOSValidator.OS m_os;

    /**
     * This value is in seconds.
     */
    private long m_pollTimeOut = 10;
}
