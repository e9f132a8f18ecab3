package com.belbeno.io.fs;

import java.io.IOException;

/**
 * A file system resource that can be cleaned up.
 */
public interface IFileSystemResource extends AutoCloseable {
    /**
     * Cleans up the resource.
     * 
     * @throws IOException thrown if cleanup of the resource cannot be performed.
     */
    void cleanUp() throws IOException;
}
