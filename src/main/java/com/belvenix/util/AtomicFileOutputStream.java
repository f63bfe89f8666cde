/*
 * An output stream that replaces its file only when it is closed.
 */
package com.belvenix.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Writes to a temporary file beside the target and moves it onto the target on close, so a
 * write that fails before close leaves any earlier file as it was.
 */
public class AtomicFileOutputStream extends OutputStream {
    private File target;
    private File temp;
    private OutputStream out;

    public AtomicFileOutputStream(String fileName) throws IOException {
        target = new File(fileName).getAbsoluteFile();
        temp = File.createTempFile(target.getName() + ".part", ".tmp", target.getParentFile());
        // A stream that is never closed leaves no temporary file behind once the program ends.
        temp.deleteOnExit();
        out = new FileOutputStream(temp);
    }

    public void write(int b) throws IOException {
        out.write(b);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    public void flush() throws IOException {
        out.flush();
    }

    /**
     * Closes the temporary file and moves it onto the target.
     */
    public void close() throws IOException {
        out.close();
        Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
    }
}
