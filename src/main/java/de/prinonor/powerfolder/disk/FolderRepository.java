/*
 * Lists the shared folders, reading FOLDERS again on each call.
 */
package de.prinonor.powerfolder.disk;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * The shared folders, from the comma-separated directories in FOLDERS.
 */
public class FolderRepository extends PFComponent {

    public FolderRepository(Controller controller) {
        super(controller);
    }

    /**
     * A fresh list each time; null FOLDERS gives an empty list. For "a, ,b" the blank middle part
     * is skipped and the others are trimmed, giving folders a and b.
     */
    public List<Folder> getFolders() {
        List<Folder> folders = new ArrayList<>();
        String dirs = ConfigurationEntry.FOLDERS.getValue(getController());
        if (dirs != null) {
            for (String dir : dirs.split(",")) {
                if (!dir.isBlank()) {
                    folders.add(new Folder(Paths.get(dir.trim())));
                }
            }
        }
        return folders;
    }
}
