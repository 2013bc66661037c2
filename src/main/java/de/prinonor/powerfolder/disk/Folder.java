package de.prinonor.powerfolder.disk;

import java.nio.file.Path;

/**
 * A shared folder: a directory on this computer.
 */
public class Folder {
    private final Path localBase;

    public Folder(Path localBase) {
        this.localBase = localBase;
    }

    public FolderStatistic getStatistic() {
        return new FolderStatistic(localBase);
    }
}
