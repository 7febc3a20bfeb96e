/*
 * Opens file streams for a path, rejecting a null or empty path with DataInvalidException before
 * any file is touched.
 */
package org.rentevo.fit.tool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.rentevo.fit.intf.DataInvalidException;

public class FileUtils {

    /**
     * The charset HttpCall uses to encode request bodies and decode answers.
     */
    public static final Charset UTF8 = StandardCharsets.UTF_8;

    /**
     * Opens the file for writing. Its folder is the log folder, which TProject.getLogFile makes.
     */
    public static OutputStream getSafeOutputStream(String path) throws IOException, DataInvalidException {
        return new FileOutputStream(toFile(path));
    }

    public static InputStream getSafeInputStream(String path) throws IOException, DataInvalidException {
        return new FileInputStream(toFile(path));
    }

    /**
     * The path is used as given, so a relative path resolves against the working folder; an
     * unopenable file raises the file stream's own IOException.
     */
    private static File toFile(String path) throws DataInvalidException {
        if (path == null || path.isEmpty()) {
            throw new DataInvalidException("File path is empty.");
        }
        return new File(path);
    }
}
