package com.belbeno.io.fs;

import java.nio.file.Path;

/**
 * A listener that must be implemented when a class wishes to be notified of any file changes
 * to a specified path.
 */
public interface IFileChangedListener {
    
    /**
     * Called when file has been changed.
     */
    void fileChanged();
    
    /**
     * Gets the path to watch for changes.
     * 
     * @return the path to watch for changes.
     */
    Path getPath();
}
