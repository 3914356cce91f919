/*
 * Tests the command-line entry point of SourceAnalyzer by running its main method on files in a
 * temporary directory. Each test checks the JSON file it writes, the text it prints, or both. The
 * runMain helper captures standard output and standard error for the length of each call and then
 * restores them.
 */
package tools;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SourceAnalyzerTest {

    @TempDir
    Path dir;

    private String runMain(String... args) {
        PrintStream original = System.out, originalErr = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        // Error output goes to the same capturing stream, so parse errors and warnings show up in
        // the returned text. The finally block restores both streams even if main throws.
        System.setErr(System.out);
        try {
            SourceAnalyzer.main(args);
        } finally {
            System.setOut(original);
            System.setErr(originalErr);
        }
        return captured.toString();
    }

    @Test
    void analyzesTreeIntoInjectionPoints() throws Exception {
        Path src = Files.createDirectories(dir.resolve("src/a/b"));
        Files.writeString(src.resolve("Foo.java"),
                "package a.b;\npublic class Foo { public Foo() {} void run() {} static class Inner { void go() {} }"
                + " interface Cb { default void call() {} } enum Kind { A; Kind() {} void kind() {} }"
                + " Object o = new Object() { void anon() {} }; }");
        // The pattern-matching instanceof checks that newer syntax still parses and counts as a
        // method.
        Files.writeString(dir.resolve("src/Plain.java"), "public class Plain { int x(Object o) { return o instanceof String s ? 1 : 0; } }");
        Files.writeString(dir.resolve("src/Shape.java"), "interface Shape { void area(); }");
        Files.writeString(dir.resolve("src/Base.java"), "abstract class Base { void base() {} static class Builder { void build() {} } }");
        Files.writeString(dir.resolve("src/FooTest.java"), "class FooTest { void check() {} }");
        Files.writeString(src.resolve("Broken.java"), "class Broken { void broken( }");
        Path out = dir.resolve("out.json");

        String printed = runMain(dir.resolve("src").toString(), out.toString());

        JSONArray json = new JSONArray(Files.readString(out));
        Set<String> pairs = new HashSet<>();
        for (int i = 0; i < json.length(); i++) {
            JSONObject entry = json.getJSONObject(i);
            pairs.add(entry.getString("className") + "#" + entry.getString("methodName"));
        }
        // Only five pairs are expected. Interfaces, enums, anonymous classes, the abstract Base's
        // own method, FooTest and the unparseable Broken file add nothing. Static nested classes
        // keep dotted names such as a.b.Foo.Inner.
        assertEquals(Set.of("a.b.Foo#Foo", "a.b.Foo#run", "a.b.Foo.Inner#go", "Plain#x", "Base.Builder#build"), pairs);
        assertTrue(printed.contains("Found 5 method entries"), printed);
        // The broken file is reported by its full path, and the other files are still analysed.
        assertTrue(printed.contains("Error parsing file " + src.resolve("Broken.java")), printed);
    }

    @Test
    void printsUsageWithoutArguments() {
        Path defaultOutput = Path.of("byteman-injection-points.json");
        boolean existedBefore = Files.exists(defaultOutput);

        String printed = runMain();

        assertTrue(printed.startsWith("Usage: java -jar method-extractor.jar <source-path> [output-file]"), printed);
        // The test compares against existedBefore rather than false, so a leftover default file in
        // the working directory does not fail it. Printing usage must not create that file.
        assertEquals(existedBefore, Files.exists(defaultOutput));
    }

    @Test
    void warnsWhenFolderHasNoJavaFiles() throws Exception {
        // The folder holds only a .class file, so the warning comes from the extension filter and
        // not from an empty directory.
        Files.writeString(dir.resolve("Foo.class"), "");

        String printed = runMain(dir.toString(), dir.resolve("out.json").toString());

        assertTrue(printed.contains("Warning: No .java files found in " + dir), printed);
    }
}
