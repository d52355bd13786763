package util;

import app.api.handlers.TempFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The temporary files of one request, deleted together when the request ends.
 */
public final class Counter {
    public final int id;
    private final File dir = new File(System.getProperty("java.io.tmpdir"));
    private final List<TempFile> files = new ArrayList<>();

    public Counter(int id) {
        this.id = id;
    }

    public TempFile createTempFile() throws IOException {
        TempFile file = new TempFile(dir);
        files.add(file);
        return file;
    }

    public void clear() {
        for (TempFile file : files) {
            try {
                // Close errors are ignored so every file is still deleted.
                file.output.close();
            } catch (IOException ignored) {
            }
            // A failed delete is not reported.
            file.file.delete();
        }
        // Emptied so a second clear touches nothing and the manager can be reused.
        files.clear();
    }
}
