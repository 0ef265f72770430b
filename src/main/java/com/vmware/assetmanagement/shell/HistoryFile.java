/*
 * Keeps JLine command history in memory only: save() does nothing, so no history is written to a
 * file.
 */
package com.vmware.assetmanagement.shell;

import java.io.IOException;

import org.jline.reader.impl.history.DefaultHistory;
import org.springframework.stereotype.Component;

@Component
public class HistoryFile extends DefaultHistory {
    public HistoryFile() {}

    @Override
    public void save() throws IOException {
        // no save() for temp history;
    }
}
