/*
 * Starts two watchers on the directory named by the first argument and prints what they report. A
 * FileSystemWatcher calls a listener tied to watched.txt. A PathEventWatcher posts lists of path
 * events to an EventBus, whose subscriber prints each kind and path. Both watchers run on threads
 * of their own, and main returns as soon as they are started.
 */
import com.belbeno.io.fs.FileSystemWatcher;
import com.belbeno.io.fs.IFileChangedListener;
import com.belbeno.io.fs.WatchServiceProvider;
import com.belbeno.io.path.PathEvent;
import com.belbeno.io.path.PathEventWatcher;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

/**
 * Watches DIR/watched.txt with a FileSystemWatcher and the whole of DIR with a PathEventWatcher,
 * printing what each sees until stopped with Ctrl-C.
 */
public class WatchExample {

    /**
     * Prints each event of a batch that the PathEventWatcher posts.
     * 
     * @param events the batch of path events.
     */
    @Subscribe
    public void onPathEvents(List<PathEvent> events) {
        for (PathEvent event : events) {
            System.out.println(event.getKind() + " " + event.getPath());
        }
    }

    /**
     * Starts both watchers on DIR, each on its own thread.
     * 
     * @param args the directory to watch.
     * @throws Exception thrown if the watch service cannot be created or DIR cannot be watched.
     */
    public static void main(String[] args) throws Exception {
        // The first argument is required, and making it absolute keeps both dir and the resolved
        // watched path absolute in what is printed.
        Path dir = Paths.get(args[0]).toAbsolutePath();
        Path watched = dir.resolve("watched.txt");

        FileSystemWatcher fileWatcher = new FileSystemWatcher(WatchServiceProvider.getWatchService());
        fileWatcher.addListener(new IFileChangedListener() {
            @Override
            public void fileChanged() {
                System.out.println("changed: " + watched);
            }

            @Override
            public Path getPath() {
                return watched;
            }
        });
        // The thread is not a daemon, so the JVM keeps running after main returns until it is
        // stopped from outside.
        new Thread(fileWatcher).start();

        EventBus eventBus = new EventBus();
        // Registering an instance lets the EventBus call onPathEvents with each List that is
        // posted.
        eventBus.register(new WatchExample());
        new Thread(new PathEventWatcher(eventBus, dir)).start();
        System.out.println("Watching " + dir + " (Ctrl-C to stop)");
    }
}
