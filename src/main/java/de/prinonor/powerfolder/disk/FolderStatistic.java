package de.prinonor.powerfolder.disk;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/**
 * Figures of a folder, read from the disk when asked.
 */
public class FolderStatistic {
    private final Path localBase;

    FolderStatistic(Path localBase) {
        this.localBase = localBase;
    }

    /**
     * @return the sum of the sizes of the files under the folder, 0 when it does not exist.
     */
    public long getLocalSize() {
        if (!Files.isDirectory(localBase)) {
            return 0;
        }
        try (Stream<Path> files = Files.walk(localBase)) {
            return files.filter(Files::isRegularFile).mapToLong(file -> file.toFile().length())
                .sum();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
