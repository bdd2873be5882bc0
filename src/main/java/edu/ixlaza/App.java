/*
 * Builds a class-level call graph for a Java project, starting from one source file.
 * analyzeProject first walks every .java file under the project root and registers each class or
 * interface by qualified and simple name. It then parses the chosen file and follows calls whose
 * target resolves to a registered class, recursing into that class's file up to a fixed depth. The
 * name maps, the call maps and visitedClasses are shared instance state, so registration must
 * finish before the recursive analysis starts. The forward map is printed at the end.
 */
package edu.ixlaza;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ParseResult;
import com.github.javaparser.ParserConfiguration;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.FieldAccessExpr;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.visitor.VoidVisitorAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

public class App {
    // 调用链最大深度
    private static final int MAX_DEPTH = 5;
    /**
     * Keyed by the caller's simple class name, not its method; each value holds "Class.method"
     * strings such as "B.methodB".
     */
    private Map<String, Set<String>> callMap = new HashMap<>();
    /**
     * Reverse of callMap: each "Class.method" string maps to the caller class names; it is filled
     * but never printed.
     */
    private Map<String, Set<String>> calledByMap = new HashMap<>();
    private Map<String, String> classNameToFile = new HashMap<>();      // "包名.类名" -> 文件路径
    /**
     * When two files declare the same simple name, the file walked last wins. Nested classes also
     * map to their enclosing file.
     */
    private Map<String, String> simpleClassNameToFile = new HashMap<>();

    /**
     * The starting file is analyzed only if its path string equals one produced by the walk, so it
     * must be spelled with the same root and separators as projectRoot.
     */
    public void analyzeProject(String projectRoot, String aFilePath) throws Exception {
        ParserConfiguration parserConfiguration = new ParserConfiguration();
        JavaParser javaParser = new JavaParser(parserConfiguration);

        // Step 0: 注册所有类文件，建立类名到文件路径的映射
        try (Stream<Path> paths = Files.walk(Paths.get(projectRoot))) {
            paths
                    .filter(Files::isRegularFile)
                    .filter(path -> path.toString().endsWith(".java"))
                    .forEach(path -> {
                        // A file that fails to open or parse is reported here and skipped, so one
                        // bad file does not stop registration of the rest.
                        try (FileInputStream in = new FileInputStream(path.toFile())) {
                            ParseResult<CompilationUnit> parseResult = javaParser.parse(in);
                            if (parseResult.getResult().isPresent()) {
                                // CompilationUnit是整个源文件的语法表示，是未来分析的核心对象
                                CompilationUnit cu = parseResult.getResult().get();
                                registerClasses(cu, path.toString());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
        }
        // 构建调用关系图并打印
        String ClassAname = aFilePath.substring(aFilePath.lastIndexOf(File.separator) + 1, aFilePath.lastIndexOf("."));
        if (classNameToFile.containsValue(aFilePath)){
            // classNameToFile中是否存在A类，若存在，analyzeSingleFile，会递归向下查找
            analyzeSingleFile(aFilePath, 0);
        }
        else  {
            System.out.println(ClassAname + " not found in the project.");
        }
        // Reached only if the recursion throws nothing, because any failure deeper down propagates
        // out of this method.
        printCallGraph();
    }

    // 极大丰富classNameToFile和simpleClassNameToFile的map
    private void registerClasses(CompilationUnit cu, String filePath) {
        VoidVisitorAdapter<Void> visitor = new VoidVisitorAdapter<Void>() {
            @Override
            public void visit(ClassOrInterfaceDeclaration n, Void arg) {
                // Visiting children first also registers classes nested inside this one.
                super.visit(n, arg);
                // 计算类的完整名称(包名+类名)
                String fullName = getFullyQualifiedName(cu, n);
                // 确保完整名称非空
                if(!fullName.isEmpty()) {
                    // simpleClassNameToFile存储 "类名" -> "文件路径" 映射
                    simpleClassNameToFile.put(n.getNameAsString(), filePath);
                    classNameToFile.put(fullName, filePath);
                }
            }
        };
        visitor.visit(cu, null);
    }

    // 构建当前类的完全限定名(包名.类名)
    private String getFullyQualifiedName(CompilationUnit cu, ClassOrInterfaceDeclaration n) {
        Optional<String> packageNameOpt = cu.getPackageDeclaration().map(pd -> pd.getNameAsString());
        String packageName = packageNameOpt.orElse("");
        // For a nested class this yields "pkg.Inner", not "pkg.Outer.Inner", because only the
        // package and the class's own name are used.
        return packageName.isEmpty() ? n.getNameAsString() : packageName + "." + n.getNameAsString();
    }

    /**
     * Each call parses one file, and the visitor re-enters this method for every newly reached
     * class, so recursion happens in the middle of the tree walk.
     */
    private void analyzeSingleFile(String filePath, int depth) throws Exception {
        // 达到最大调用深度后终止递归探索
        if (depth > MAX_DEPTH) return;

        ParserConfiguration parserConfiguration = new ParserConfiguration();
        JavaParser javaParser = new JavaParser(parserConfiguration);
        ParseResult<CompilationUnit> parseResult = javaParser.parse(new FileInputStream(filePath));
        if (!parseResult.getResult().isPresent()) {
            throw new RuntimeException("Failed to parse file: " + filePath);
        }
        // 解析指定java文件，返回CompilationUnit对象
        CompilationUnit cu = parseResult.getResult().get();
        // The class name is cut after the last file separator. For "...\gui\StaticUIUtils.java" it
        // gives "StaticUIUtils", a simple name with no package.
        String className = filePath.substring(filePath.lastIndexOf(File.separator) + 1, filePath.lastIndexOf("."));
        // 使用访问者模式遍历指定java文件的语法树，识别该源文件中的“方法调用表达式”
        VoidVisitorAdapter<Void> visitor = new VoidVisitorAdapter<Void>() {
            @Override
            public void visit(MethodCallExpr n, Void arg) {
                // Calls nested in arguments or scopes are handled first; for B.m(C.n()), C.n is
                // recorded and followed before B.m.
                super.visit(n, arg);
                if (className == null) return;
                String calleeClass = resolveClassName(n, className);
                if (calleeClass != null&& (calleeClass != "Unknown")) {
                    if (calleeClass.startsWith("java.")) return;
                    // calleeClass表示被调用方法n所属的类
                    String calleeMethod = calleeClass + "." + n.getNameAsString();    // 假设调用目标是B.methodB
                    recordCall(className, calleeMethod);
                    // 检查calleeClass是否存在于项目中
                    if (simpleClassNameToFile.containsKey(calleeClass) && !visitedClasses.contains(calleeClass)) {
                        // The class is marked before the depth check runs, so a class first
                        // reached beyond the limit is never analyzed later, even by a shorter
                        // path.
                        visitedClasses.add(calleeClass);
                        try {
                            analyzeSingleFile(simpleClassNameToFile.get(calleeClass), depth + 1);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
                }
            }
        };

        visitor.visit(cu, null);
    }

    private String resolveClassName(MethodCallExpr expr, String currentClassName) {
        if (expr.getScope().isPresent()) {
            Expression scope = expr.getScope().get();
            // 处理直接类名调用,如B.methodB()中的"B"
            if (scope.isNameExpr()) {
                String className = scope.asNameExpr().getNameAsString();
                // 如果该类名在已注册的项目类中,则返回
                return simpleClassNameToFile.containsKey(className) ? className : "Unknown";
            }
            // 处理"this.method()"形式的调用
            else if (scope.isThisExpr()) {
                // thisExpr直接关联当前类
                return currentClassName;
            }
            // 处理"super.method()"形式的调用
            else if (scope.isSuperExpr()) {
                // 处理父类调用,暂时不包含进行深度分析
                return "super";
            }
            else if (scope.isFieldAccessExpr()) {
                // 处理"obj.field.method()"形式
                FieldAccessExpr fieldAccess = scope.asFieldAccessExpr();
                if (fieldAccess.getScope().isThisExpr()) {
                    // this.field.method() -> 当前类
                    return currentClassName;
                } else {
                    // obj.field.method() -> 需要类型推断
                    return determineTypeFromFieldAccess(fieldAccess);
                }
            }
            else if (scope.isMethodCallExpr()) {
                // 处理"getA().XX()"形式的调用，暂时返回"Unknown"
                return "Unknown";
            }
            else {
                // 其他的形式默认返回"Unknown"
                return "Unknown";
            }
        } else {
            // 未明确声明类名的调用
            // 与"this.method()"相同，直接关联当前类
            return currentClassName;
        }
    }

    private String determineTypeFromFieldAccess(FieldAccessExpr fieldAccess) {
        // 字段访问的作用域为已注册的类名时，返回该类名
        String scopeName = fieldAccess.getScope().toString();
        if (simpleClassNameToFile.containsKey(scopeName)) {
            return scopeName;
        }

        // The placeholder is recorded as "CurrentClass.method" and is not followed unless a class
        // with that simple name exists.
        return "CurrentClass"; // 否则默认返回"CurrentClass"
    }
    private void recordCall(String caller, String callee) {
        // 取出caller在callMap中对应的方法集合，若无，则新建集合
        // 将callee加入caller对应的集合，并在calledByMap中记录反向关系
        callMap.computeIfAbsent(caller, k -> new HashSet<>()).add(callee);
        // Sets deduplicate repeated calls, so a caller that invokes B.methodB ten times stores one
        // entry in each map.
        calledByMap.computeIfAbsent(callee, k -> new HashSet<>()).add(caller);
    }

    private void printCallGraph() {
        callMap.forEach((k, v) -> System.out.println(k + " -> " + v));
    }

    /**
     * Shared across all recursion levels for the lifetime of this App. The starting class is not
     * added up front, so its first unqualified call analyzes its own file once more.
     */
    private Set<String> visitedClasses = new HashSet<>();

    private String getFilePath(String className) {
        // 通过完全限定类名查找对应的文件路径
        return classNameToFile.get(className);
    }

    /**
     * Both defaults are replaced only when at least two arguments are given; further arguments are
     * ignored.
     */
    public static void main(String[] args) {
        String project_path = "D:\\scientific_research\\change_impact_analysis\\llm_cia\\repository_data\\OmegaT";
        String file_path = "D:\\scientific_research\\change_impact_analysis\\llm_cia\\repository_data\\OmegaT\\src\\org\\omegat\\util\\gui\\StaticUIUtils.java";
        if (args.length >= 2) {
            project_path = args[0];
            file_path = args[1];
        }
        try {
            App app = new App();
            app.analyzeProject(project_path, file_path);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
