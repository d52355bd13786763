package app.api.handlers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class TempFile {
    public final File file;

    public final FileOutputStream output;

    public TempFile(File f) throws IOException {
        this.file = File.createTempFile("NanoHTTPD-", "", f);
        this.output = new FileOutputStream(this.file);
    }
}
