package com.belbeno.io.fs;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.WatchService;

/**
 * Provides the default watch service i.e. is a FileSystems.getDefault().newWatchService() wrapper.
 */
public final class WatchServiceProvider {
    
    /**
     * Gets the default watch service.
     * 
     * @return a watch service to register paths to.
     * @throws IOException thrown if there was an issue creating the watch service.
     */
    public static WatchService getWatchService() throws IOException {
        // Each call creates a new service, and the caller is responsible for closing it.
        return FileSystems.getDefault().newWatchService();
    }
    
    // Prevent instantiation as this class only has static members.
    //
    private WatchServiceProvider() { }
}
