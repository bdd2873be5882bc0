/*
 * Runs App.main end to end by writing small Java sources into a fresh JUnit temporary folder,
 * passing that folder as project root and one file as the start, and checking the captured
 * standard output.
 */
package edu.ixlaza;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AppTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File write(String path, String source) throws IOException {
        File file = new File(tmp.getRoot(), path);
        // Creates the parent directories for nested paths such as p/K0.java, which writeString
        // needs.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), source);
        return file;
    }

    // Runs App.main as a user starts it and returns what it printed.
    private String run(File start) {
        // Saving the real stream lets the finally block restore it even when main throws, so later
        // tests still print normally.
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            App.main(new String[] {tmp.getRoot().getPath(), start.getPath()});
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    @Test
    public void printsTheStartingClassCallsUnderItsName() throws IOException {
        File a = write("A.java", "class A { void main() { B.run(); this.help(); log(); } void help() {} void log() {} }");
        write("B.java", "class B { static void run() {} }");
        String printed = run(a);
        // The (?s) flag lets .* cross newlines, so the callee list may span lines but must open
        // with "A -> [" and close with "]".
        assertTrue(printed, printed.matches("(?s)A -> \\[.*B\\.run.*\\]\\s*"));
        assertTrue(printed, printed.contains("A.help"));
        assertTrue(printed, printed.contains("A.log"));
        // Classes are printed by name, never by file path.
        assertFalse(printed, printed.contains(tmp.getRoot().getPath()));
    }

    @Test
    public void reportsAStartingFileOutsideTheProject() throws IOException {
        write("A.java", "class A {}");
        // Z.java is never written, and the report names it without its extension.
        assertTrue(run(new File(tmp.newFolder("other"), "Z.java")).startsWith("Z not found in the project."));
    }

    @Test
    public void followsPackagedCalleesDownToMaxDepth() throws IOException {
        // Builds the chain K0 to K7, each m calling the next; K7 calls a K8 that has no source.
        for (int i = 0; i <= 7; i++) {
            write("p/K" + i + ".java", "package p; class K" + i + " { static void m() { K" + (i + 1) + ".m(); } }");
        }
        String printed = run(new File(tmp.getRoot(), "p/K0.java"));
        // K6.m is six calls below K0.m and appears; K7.m, one call deeper, must not.
        assertTrue(printed, printed.contains("K6.m"));
        assertFalse(printed, printed.contains("K7.m"));
    }
}
