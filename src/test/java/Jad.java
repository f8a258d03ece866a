/*
 * Returns the path of target/golf.jad unchanged when no attributes are given. Otherwise it copies
 * the jad byte for byte into a temporary file, deleted at JVM exit, and appends each name and
 * value pair as a "name: value" line in UTF-8.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Writes target/golf.jad with extra attributes to a temporary file. */
final class Jad {
    static String write(String... attributes) throws IOException {
        File jad = new File("target/golf.jad");
        if (attributes.length == 0) {
            return jad.getPath();
        }
        File copy = File.createTempFile("golf", ".jad");
        copy.deleteOnExit();
        InputStream in = new FileInputStream(jad);
        OutputStream out = new FileOutputStream(copy);
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        // Attributes are read two at a time: the name at even i, its value at i + 1.
        for (int i = 0; i < attributes.length; i += 2) {
            out.write((attributes[i] + ": " + attributes[i + 1] + "\n").getBytes("UTF-8"));
        }
        out.close();
        return copy.getPath();
    }
}
