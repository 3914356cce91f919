package tools;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ParseResult;
import com.github.javaparser.ParserConfiguration;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.ConstructorDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.visitor.VoidVisitorAdapter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Utility to extract class and method information from Java source files
 * for use with Byteman rule generation.
 */
public class SourceAnalyzer {

    /**
     * Visitor that extracts class and method information from Java source files.
     */
    private static class ClassMethodVisitor extends VoidVisitorAdapter<Void> {
        private final String packageName;
        private String currentClassName;

        public ClassMethodVisitor(String packageName) {
            this.packageName = packageName;
        }

        @Override
        public void visit(ClassOrInterfaceDeclaration classDecl, Void arg) {
            // The enclosing name is saved so it can be restored after the nested type. Without
            // that, later methods of the outer class would be recorded under the inner class.
            String previousClassName = currentClassName;
            // A type that gives no entries of its own gives none to the class around it either
            currentClassName = null;
            // Only process concrete classes, not interfaces or abstract classes
            if (!classDecl.isInterface() && !classDecl.isAbstract()) {
                String className = classDecl.getNameAsString();
                
                // Skip test and config classes
                boolean isTestOrConfig = className.endsWith("Test") || className.endsWith("Config");
                if (!isTestOrConfig) {
                    // Local classes have no fully qualified name, so the name is built from the
                    // enclosing class or the package. With package "a.b", Outer gives "a.b.Outer"
                    // and a class inside it gives "a.b.Outer.Inner".
                    currentClassName = classDecl.getFullyQualifiedName().orElse(previousClassName != null ? 
                            previousClassName + "." + className : 
                            (packageName.isEmpty() ? className : packageName + "." + className));
                    
                    super.visit(classDecl, arg);
                } else {
                    // Test and config classes are still traversed so that concrete classes nested
                    // in them are found. Their own members are not recorded, because the class
                    // name stays null.
                    super.visit(classDecl, arg);
                }
            } else {
                // Interfaces and abstract classes are traversed for the same reason: nested
                // concrete classes still yield entries.
                super.visit(classDecl, arg);
            }
            // Restore the previous class name when exiting this class
            currentClassName = previousClassName;
        }

        @Override
        public void visit(MethodDeclaration method, Void arg) {
            // Only members whose direct parent is a class body count. Methods of anonymous classes
            // and enum bodies have other parents, so they are skipped even while a class name is
            // set.
            if (currentClassName != null && method.getParentNode().orElse(null) instanceof ClassOrInterfaceDeclaration) {
                String methodName = method.getNameAsString();
                // Overloads are not merged, so each overload adds its own entry with the same
                // class and method name.
                entries.add(new ClassMethodEntry(currentClassName, methodName));
            }
            super.visit(method, arg);
        }

        @Override
        public void visit(ConstructorDeclaration constructor, Void arg) {
            if (currentClassName != null && constructor.getParentNode().orElse(null) instanceof ClassOrInterfaceDeclaration) {
                // A constructor is recorded under the simple class name, so "a.b.Outer.Inner"
                // gives "Inner". A name with no dot is taken whole, because lastIndexOf returns
                // -1.
                String className = currentClassName.substring(currentClassName.lastIndexOf('.') + 1);
                entries.add(new ClassMethodEntry(currentClassName, className));
            }
            super.visit(constructor, arg);
        }
    }

    /**
     * Represents a class and method entry for output.
     */
    private static class ClassMethodEntry {
        private final String className;
        private final String methodName;

        public ClassMethodEntry(String className, String methodName) {
            this.className = className;
            this.methodName = methodName;
        }

        public String getClassName() {
            return className;
        }

        public String getMethodName() {
            return methodName;
        }
    }

    // List to hold extracted class and method information
    private static List<ClassMethodEntry> entries = new ArrayList<>();

    /**
     * Main entry point for the utility.
     */
    public static void main(String[] args) {
        // Check arguments
        if (args.length < 1) {
            System.out.println("Usage: java -jar method-extractor.jar <source-path> [output-file]");
            System.out.println("If output-file is not specified, byteman-injection-points.json will be used");
            return;
        }

        String sourcePath = args[0];
        // A relative output name resolves against the working directory.
        String outputFile = args.length > 1 ? args[1] : "byteman-injection-points.json";

        try {
            System.out.println("Analyzing Java source files in: " + sourcePath);
            
            // Analyze source directory
            analyzeSourceDirectory(sourcePath);
            
            // Generate JSON output file
            writeToJsonFile(entries, outputFile);
            
            System.out.println("Analysis complete. Found " + entries.size() + " method entries.");
            System.out.println("Results written to " + outputFile);
            
        } catch (Exception e) {
            System.err.println("Error during analysis: " + e.getMessage());
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Analyzes all Java source files in the given directory and its subdirectories.
     */
    private static void analyzeSourceDirectory(String directoryPath) throws IOException {
        // A missing or unreadable root throws here. The exception reaches main, which exits with
        // status 1.
        try (Stream<Path> paths = Files.walk(Paths.get(directoryPath))) {
            List<Path> javaFiles = paths
                    .filter(Files::isRegularFile)
                    .filter(path -> path.toString().endsWith(".java"))
                    .filter(path -> !isPathExcluded(path))
                    .collect(Collectors.toList());

            if (javaFiles.isEmpty()) {
                System.out.println("Warning: No .java files found in " + directoryPath);
                System.out.println("This tool analyzes Java source code. If you are pointing to a directory with .class files, please point to the source directory (e.g., src/main/java) instead.");
            }

            for (Path javaFile : javaFiles) {
                // A file that fails to parse is reported and skipped, so one bad file does not
                // stop the run.
                analyzeJavaFile(javaFile.toFile());
            }
        }
    }

    /**
     * Checks if a path should be excluded from analysis; currently nothing is excluded.
     */
    private static boolean isPathExcluded(Path path) {
        return false;
    }

    /**
     * Analyzes a single Java source file and extracts class and method information.
     */
    private static void analyzeJavaFile(File file) {
        try {
            JavaParser javaParser = new JavaParser(new ParserConfiguration().setLanguageLevel(ParserConfiguration.LanguageLevel.CURRENT));
            ParseResult<CompilationUnit> parseResult = javaParser.parse(file);
            
            if (parseResult.isSuccessful() && parseResult.getResult().isPresent()) {
                CompilationUnit cu = parseResult.getResult().get();
                
                // Get package name
                String packageName = cu.getPackageDeclaration()
                        .map(pd -> pd.getName().asString())
                        .orElse("");
                
                // Visit all classes and methods in the file
                cu.accept(new ClassMethodVisitor(packageName), null);
            } else {
                // Only the first parser problem is printed.
                System.err.println("Error parsing file " + file.getPath() + ": " + parseResult.getProblems().get(0).getMessage());
            }
        } catch (Exception e) {
            System.err.println("Error parsing file " + file.getPath() + ": " + e.getMessage());
        }
    }

    /**
     * Writes the extracted class and method information to a JSON file.
     */
    private static void writeToJsonFile(List<ClassMethodEntry> entries, String filename) throws IOException {
        JSONArray jsonArray = new JSONArray();

        for (ClassMethodEntry entry : entries) {
            JSONObject jsonEntry = new JSONObject();
            jsonEntry.put("className", entry.getClassName());
            jsonEntry.put("methodName", entry.getMethodName());
            jsonArray.put(jsonEntry);
        }

        // An existing output file is overwritten, not appended to.
        try (FileWriter file = new FileWriter(filename)) {
            file.write(jsonArray.toString(2)); // Indent with 2 spaces
        }
    }
}
