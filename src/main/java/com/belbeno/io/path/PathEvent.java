/*
 * Holds one changed path and its watch event kind. PathEventWatcher posts lists of these, each
 * path resolved against the watched directory that signalled.
 */
package com.belbeno.io.path;

import com.belbeno.contracts.Contracts;

import java.nio.file.Path;
import java.nio.file.WatchEvent;

public class PathEvent {

    public Path getPath() {
        return m_path;
    }

    public WatchEvent.Kind<?> getKind() {
        return m_kind;
    }

    public PathEvent(Path path, WatchEvent.Kind<?> kind) {
        m_path = Contracts.nonNullValue(path, "path");
        m_kind = Contracts.nonNullValue(kind, "kind");
    }

    private final Path m_path;

    private final WatchEvent.Kind<?> m_kind;
}
