/*
 * Writes CSV lines as UTF-8 to an output stream, quoting every field and doubling any quote
 * characters inside it. Each line is flushed at once so rows reach the stream immediately, and
 * close flushes and closes the underlying writer.
 */
package org.rentevo.fit.jenkins;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

import org.rentevo.fit.log.LogUtil;

public class CSVWriter {
    public static final char QUOTE = '"';
    public static final char COMMA = ',';
    private char textQualifier = QUOTE;
    private char delimiter = COMMA;

    private Writer writer = null;
    private String systemDelimiter = System.getProperty("line.separator");

    /**
     * Rejects a null stream at construction so later writes need no null check.
     */
    public CSVWriter(OutputStream out) {
        if (out == null) {
            throw new IllegalArgumentException("outputStream can not be null.");
        }

        writer = new OutputStreamWriter(out, Charset.forName("utf-8"));
    }

    /**
     * Fields are separated by commas and each line ends with the platform line separator; with
     * trim on, null fields become empty strings. An empty or null array writes nothing but still
     * flushes.
     */
    public void writeLine(String[] values, boolean trim) throws IOException {
        if (values != null && values.length > 0) {
            for (int i = 0; i < values.length; i++) {
                if (i != 0) {
                    writer.write(delimiter);
                }
                String v = values[i];
                write(trim ? (v == null ? "" : v.trim()) : v);
            }
            endLine();
        }
        writer.flush();
    }

    public void writeLine(String[] values) throws IOException {
        writeLine(values, true);
    }
    
    /**
     * Try-with-resources closes the writer, and with it the stream, after the flush; errors are
     * only logged. writer is cleared so a second close does nothing.
     */
    public void close() {
        if (writer != null) {
            try (Writer out = writer) {
                out.flush();
            } catch (IOException e) {
                LogUtil.error("Close CSV file fail.");
            }
        }
        writer = null;
    }

    private void endLine() throws IOException {
        writer.write(systemDelimiter);
    }

    /**
     * Wraps each field in quotes and doubles any quote inside it; for example a"b is written as
     * "a""b".
     */
    private void write(String content) throws IOException {
        writer.write(textQualifier);
        content = replace(content, "" + textQualifier, "" + textQualifier + textQualifier);
        writer.write(content);
        writer.write(textQualifier);
    }

    /**
     * Replaces every occurrence of str from left to right, resuming after each match; returns the
     * original string when there is no match.
     */
    private String replace(String content, String str, String rstr) {
        int len = str.length();
        int found = content.indexOf(str);
        if (found > -1) {
            StringBuffer sb = new StringBuffer();

            int start = 0;
            while (found != -1) {
                sb.append(content.substring(start, found));
                sb.append(rstr);
                start = found + len;
                found = content.indexOf(str, start);
            }
            sb.append(content.substring(start));
            return sb.toString();
        }
        else {
            return content;
        }
    }
}
