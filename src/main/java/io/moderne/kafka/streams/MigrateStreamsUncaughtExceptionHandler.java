/*
 * Rewrites Kafka Streams code that passes a Thread.UncaughtExceptionHandler to
 * KafkaStreams.setUncaughtExceptionHandler so that it uses StreamsUncaughtExceptionHandler
 * instead. The main visitor converts inline anonymous classes and lambdas at the call site, and
 * classes that implement the Thread interface. When the argument is an identifier or a method
 * call, it only records that name. After the compilation unit is visited,
 * VariableReplacementVisitor is scheduled with the recorded names and rewrites the matching
 * declarations, anonymous-class initializers and method return types. Each converted handler gets
 * a handle(Throwable) method whose body references the thread through Thread.currentThread() and
 * that ends by returning SHUTDOWN_CLIENT.
 */
package io.moderne.kafka.streams;

import java.util.HashSet;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Value;

import org.openrewrite.Cursor;
import org.openrewrite.ExecutionContext;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.internal.ListUtils;
import org.openrewrite.internal.StringUtils;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.JavaVisitor;
import org.openrewrite.java.MethodMatcher;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaCoordinates;
import org.openrewrite.java.tree.Statement;
import org.openrewrite.java.tree.TypeTree;
import org.openrewrite.java.tree.TypeUtils;

@Value
@EqualsAndHashCode(callSuper = false)
public class MigrateStreamsUncaughtExceptionHandler extends Recipe {
    /**
     * These fully qualified names drive the type checks, import edits and template imports. The
     * response name is the handler name plus ".StreamThreadExceptionResponse", which gives the
     * nested enum used in every generated return.
     */
    public static final String THREAD_UNCAUGHT_EXCEPTION_HANDLER = "java.lang.Thread.UncaughtExceptionHandler";
    private static final String STREAMS_UNCAUGHT_EXCEPTION_HANDLER = "org.apache.kafka.streams.errors.StreamsUncaughtExceptionHandler";
    public static final String STREAM_THREAD_EXCEPTION_RESPONSE = STREAMS_UNCAUGHT_EXCEPTION_HANDLER + ".StreamThreadExceptionResponse";


    @Getter
    String displayName = "Migrate to StreamsUncaughtExceptionHandler API";

    @Getter
    String description = "Migrates from the JVM-level Thread.UncaughtExceptionHandler to Kafka Streams' StreamsUncaughtExceptionHandler API introduced in version 2.8. " +
                         "This new API provides explicit control over how the Streams client should respond to uncaught exceptions (REPLACE_THREAD, SHUTDOWN_CLIENT, or SHUTDOWN_APPLICATION).";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // This visitor instance holds both name sets as state shared by all of its visit methods,
        // and nothing here clears them between compilation units.
        return new JavaIsoVisitor<ExecutionContext>() {

            // Holds the simple names of identifiers passed to setUncaughtExceptionHandler. Later
            // matching compares names only, so any declaration with the same name in the unit is a
            // candidate.
            private final Set<String> variablesToReplace = new HashSet<>();
            // Holds the simple names of methods whose call result is passed to
            // setUncaughtExceptionHandler.
            private final Set<String> methodsToReplace = new HashSet<>();

            @Override
            public J.CompilationUnit visitCompilationUnit(J.CompilationUnit cu, ExecutionContext ctx) {
                // The tree is visited first so that visitMethodInvocation has filled both sets
                // before they are tested.
                cu = super.visitCompilationUnit(cu, ctx);
                if (!variablesToReplace.isEmpty() || !methodsToReplace.isEmpty()) {
                    // The follow-up visitor receives these same set instances and runs after this
                    // pass, once every call site in the unit has been seen.
                    doAfterVisit(new VariableReplacementVisitor(variablesToReplace, methodsToReplace));
                }
                return cu;
            }

            @Override
            public J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl, ExecutionContext ctx) {
                J.ClassDeclaration cd = super.visitClassDeclaration(classDecl, ctx);
                if (cd.getImplements() != null) {
                    for (TypeTree impl : cd.getImplements()) {
                        // Each implements entry is checked, so a class listing other interfaces
                        // alongside the Thread handler is still converted.
                        if (TypeUtils.isAssignableTo(THREAD_UNCAUGHT_EXCEPTION_HANDLER, impl.getType())) {
                            maybeRemoveImport(THREAD_UNCAUGHT_EXCEPTION_HANDLER);
                            // StreamsUncaughtExceptionHandler takes the place of this interface;
                            // any other interfaces in the clause stay.
                            J.ClassDeclaration replaced = applyTemplate(STREAMS_UNCAUGHT_EXCEPTION_HANDLER, getCursor(), cd.getCoordinates().replaceImplementsClause());
                            // The template produces a clause holding only the Streams interface.
                            // The map swaps just the matching entry, found by identity, and keeps
                            // that entry's leading whitespace. For example, "implements Foo,
                            // Thread.UncaughtExceptionHandler" becomes "implements Foo,
                            // StreamsUncaughtExceptionHandler".
                            cd = replaced.withImplements(ListUtils.map(cd.getImplements(), i -> i == impl ? replaced.getImplements().get(0).withPrefix(i.getPrefix()) : i));
                            // A nested pass over the rewritten class turns its uncaughtException
                            // method into handle. It is started from the parent cursor so that the
                            // templates see the enclosing context.
                            cd = (J.ClassDeclaration) new JavaIsoVisitor<ExecutionContext>() {
                                @Override
                                public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration methodDecl, ExecutionContext ctx) {
                                    J.MethodDeclaration md = super.visitMethodDeclaration(methodDecl, ctx);
                                    J.ClassDeclaration cd = getCursor().firstEnclosingOrThrow(J.ClassDeclaration.class);
                                    // The matcher accepts any declaring type and exactly two
                                    // arguments. Methods without a body, such as abstract ones,
                                    // are left alone.
                                    if (new MethodMatcher("* uncaughtException(*,*)").matches(md, cd) && md.getBody() != null) {
                                        // Assumes the first parameter is the Thread and the second
                                        // the Throwable, each declared as a single variable. The
                                        // names are read from the unvisited declaration.
                                        String threadParamName = ((J.VariableDeclarations) methodDecl.getParameters().get(0)).getVariables().get(0).getSimpleName();
                                        String throwableParamName = ((J.VariableDeclarations) methodDecl.getParameters().get(1)).getVariables().get(0).getSimpleName();
                                        // Every identifier spelled like the thread parameter
                                        // becomes Thread.currentThread(), because the match is by
                                        // simple name only.
                                        J.Block body = (J.Block) replaceThreadReferences(methodDecl.getBody(), threadParamName, ctx, getCursor().getParent());
                                        // One #{any()} slot is generated per body statement and
                                        // the statements are passed in order, so the body is
                                        // copied unchanged ahead of the appended SHUTDOWN_CLIENT
                                        // return. The throwable keeps its original parameter name.
                                        return applyTemplate("@Override\n" +
                                                             "public StreamThreadExceptionResponse handle(Throwable " + throwableParamName + ") {\n" +
                                                             getStatements(body) +
                                                             "    return StreamThreadExceptionResponse.SHUTDOWN_CLIENT;\n}", getCursor(),
                                                methodDecl.getCoordinates().replace(), body.getStatements().toArray());
                                    }
                                    return md;
                                }
                            }.visitNonNull(cd, ctx, getCursor().getParent());
                        }
                    }
                }
                return cd;
            }

            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                J.MethodInvocation mi = super.visitMethodInvocation(method, ctx);
                // Only calls that resolve to KafkaStreams.setUncaughtExceptionHandler taking the
                // Thread handler type match, so calls that already pass the Streams handler are
                // not touched.
                if (new MethodMatcher("org.apache.kafka.streams.KafkaStreams setUncaughtExceptionHandler(" + THREAD_UNCAUGHT_EXCEPTION_HANDLER + ")")
                        .matches(mi)) {
                    // For an anonymous class argument, the call is rebuilt with a new anonymous
                    // StreamsUncaughtExceptionHandler. If the class has no uncaughtException
                    // method with a body, control falls through and the call is returned
                    // unchanged.
                    if (mi.getArguments().get(0) instanceof J.NewClass) {
                        J.NewClass newClass = (J.NewClass) mi.getArguments().get(0);
                        if (newClass.getBody() != null) {
                            for (Statement statement : newClass.getBody().getStatements()) {
                                if (statement instanceof J.MethodDeclaration) {
                                    J.MethodDeclaration methodDecl = (J.MethodDeclaration) statement;
                                    if ("uncaughtException".equals(methodDecl.getSimpleName()) && methodDecl.getBody() != null) {
                                        String threadParamName = ((J.VariableDeclarations) methodDecl.getParameters().get(0)).getVariables().get(0).getSimpleName();
                                        String throwableParamName = ((J.VariableDeclarations) methodDecl.getParameters().get(1)).getVariables().get(0).getSimpleName();
                                        J.Block body = (J.Block) replaceThreadReferences(methodDecl.getBody(), threadParamName, ctx, getCursor().getParent());
                                        // The first #{any()} is filled by getParams with the
                                        // call's receiver, and the remaining slots are filled with
                                        // the converted body statements.
                                        return applyTemplate("#{any()}.setUncaughtExceptionHandler(new StreamsUncaughtExceptionHandler() {\n" +
                                                             "    @Override\n" +
                                                             "    public StreamThreadExceptionResponse handle(Throwable " + throwableParamName + ") {\n" +
                                                             getStatements(body) +
                                                             "        return StreamThreadExceptionResponse.SHUTDOWN_CLIENT;\n" +
                                                             "    }\n" +
                                                             "})", getCursor(), mi.getCoordinates().replaceMethod(), getParams(body, mi));
                                    }
                                }
                            }
                        }
                    }
                    // The lambda body may be a block or a single expression; getStatements and
                    // getParams produce matching slot counts for either form.
                    if (mi.getArguments().get(0) instanceof J.Lambda) {
                        J.Lambda lambda = (J.Lambda) mi.getArguments().get(0);
                        String threadParamName = ((J.VariableDeclarations) lambda.getParameters().getParameters().get(0)).getVariables().get(0).getSimpleName();
                        String throwableParamName = ((J.VariableDeclarations) lambda.getParameters().getParameters().get(1)).getVariables().get(0).getSimpleName();
                        J body = replaceThreadReferences(lambda.getBody(), threadParamName, ctx, getCursor().getParent());
                        // The new lambda keeps only the throwable parameter, because handle takes
                        // a single argument.
                        return applyTemplate("#{any()}.setUncaughtExceptionHandler(" + throwableParamName + " -> {\n" +
                                             getStatements(body) +
                                             "    return StreamThreadExceptionResponse.SHUTDOWN_CLIENT;\n" +
                                             "})", getCursor(), mi.getCoordinates().replaceMethod(), getParams(body, mi));
                    }
                    // Identifiers are not rewritten here. Their names are recorded so that the
                    // follow-up visitor can change the variable's declaration and initializer,
                    // while this call keeps passing the same variable.
                    if (mi.getArguments().get(0) instanceof J.Identifier) {
                        J.Identifier identifier = (J.Identifier) mi.getArguments().get(0);
                        if (TypeUtils.isAssignableTo("java.lang.Thread$UncaughtExceptionHandler", identifier.getType())) {
                            variablesToReplace.add(identifier.getSimpleName());
                        }
                    }
                    if (mi.getArguments().get(0) instanceof J.MethodInvocation) {
                        J.MethodInvocation methodInvocation = (J.MethodInvocation) mi.getArguments().get(0);
                        // Method-call arguments are handled the same way. The called method's name
                        // is recorded, and its declaration and any anonymous handler inside it are
                        // converted later.
                        if (TypeUtils.isAssignableTo("java.lang.Thread$UncaughtExceptionHandler", methodInvocation.getType())) {
                            methodsToReplace.add(methodInvocation.getSimpleName());
                        }
                    }
                }
                // The call is returned unchanged when its argument is of another kind or when no
                // conversion applied.
                return mi;
            }

            // Both Streams imports are requested each time a template is applied through this
            // visitor, because every template here refers to those types by simple name.
            final <T extends J> T applyTemplate(String template, Cursor cursor, JavaCoordinates coordinates, Object... parameters) {
                // Automatically add StreamsUncaughtExceptionHandler imports to every usage of applyTemplate
                maybeAddImport(STREAMS_UNCAUGHT_EXCEPTION_HANDLER, false);
                maybeAddImport(STREAM_THREAD_EXCEPTION_RESPONSE, false);
                return MigrateStreamsUncaughtExceptionHandler.applyTemplate(template, cursor, coordinates, parameters);
            }
        };
    }

    /**
     * This second pass acts only on names the first pass recorded. It compares simple names and
     * has no scope tracking.
     */
    @Value
    @EqualsAndHashCode(callSuper = false)
    @AllArgsConstructor
    static final class VariableReplacementVisitor extends JavaIsoVisitor<ExecutionContext> {

        private final Set<String> variablesToReplace;

        private final Set<String> methodsToReplace;

        @Override
        public J.VariableDeclarations visitVariableDeclarations(J.VariableDeclarations multiVariable, ExecutionContext ctx) {
            // Children are visited first, so an anonymous-class initializer has already been
            // converted by visitNewClass before the declared type is replaced below.
            J.VariableDeclarations vd = super.visitVariableDeclarations(multiVariable, ctx);
            TypeTree typeExpression = vd.getTypeExpression();
            // This declaration qualifies only if its type is assignable to the Thread handler and
            // is written either as a simple name or as a one-level qualified name such as
            // Thread.UncaughtExceptionHandler. It must also declare exactly one variable.
            if (typeExpression != null && TypeUtils.isAssignableTo(THREAD_UNCAUGHT_EXCEPTION_HANDLER, typeExpression.getType()) &&
                ((typeExpression instanceof J.FieldAccess && ((J.FieldAccess) typeExpression).getTarget() instanceof J.Identifier) || typeExpression instanceof J.Identifier) &&
                vd.getVariables().size() == 1) {
                J.VariableDeclarations.NamedVariable variable = vd.getVariables().get(0);
                if (variablesToReplace.contains(variable.getSimpleName()) && variable.getInitializer() != null) {
                    maybeRemoveImport(THREAD_UNCAUGHT_EXCEPTION_HANDLER);
                    // The whole declaration is replaced. The name is inserted as raw text through
                    // #{}, and the already-converted initializer fills #{any()}.
                    return applyTemplate(STREAMS_UNCAUGHT_EXCEPTION_HANDLER + " #{} = #{any()}", getCursor(), vd.getCoordinates().replace(), variable.getSimpleName(), variable.getInitializer());
                }
            }
            return vd;
        }

        @Override
        public J.NewClass visitNewClass(J.NewClass newClass, ExecutionContext ctx) {
            J.NewClass nc = super.visitNewClass(newClass, ctx);
            // Only anonymous classes of the Thread handler type that have a body are considered.
            if (nc.getClazz() != null && TypeUtils.isAssignableTo(THREAD_UNCAUGHT_EXCEPTION_HANDLER, nc.getType()) && nc.getBody() != null) {
                // The anonymous class is converted if it initializes a recorded variable, or if it
                // appears anywhere inside a method whose name was recorded.
                J.VariableDeclarations.NamedVariable namedVar = getCursor().firstEnclosing(J.VariableDeclarations.NamedVariable.class);
                J.MethodDeclaration enclosingMethod = getCursor().firstEnclosing(J.MethodDeclaration.class);
                if ((namedVar != null && variablesToReplace.contains(namedVar.getSimpleName())) ||
                    (enclosingMethod != null && methodsToReplace.contains(enclosingMethod.getSimpleName()))) {
                    for (Statement statement : nc.getBody().getStatements()) {
                        if (statement instanceof J.MethodDeclaration) {
                            J.MethodDeclaration methodDecl = (J.MethodDeclaration) statement;
                            if ("uncaughtException".equals(methodDecl.getSimpleName()) && methodDecl.getBody() != null) {
                                // The imports are requested here because this visitor calls the
                                // static applyTemplate, which does not add them itself.
                                maybeAddImport(STREAMS_UNCAUGHT_EXCEPTION_HANDLER, false);
                                maybeAddImport(STREAM_THREAD_EXCEPTION_RESPONSE, false);
                                String threadParamName = ((J.VariableDeclarations) methodDecl.getParameters().get(0)).getVariables().get(0).getSimpleName();
                                String throwableParamName = ((J.VariableDeclarations) methodDecl.getParameters().get(1)).getVariables().get(0).getSimpleName();
                                J.Block body = (J.Block) replaceThreadReferences(methodDecl.getBody(), threadParamName, ctx, getCursor().getParent());
                                // The generated anonymous class has the same shape as the one
                                // produced at the call site, including the statement slots and the
                                // SHUTDOWN_CLIENT return.
                                return applyTemplate("new StreamsUncaughtExceptionHandler() {\n" +
                                                     "    @Override\n" +
                                                     "    public StreamThreadExceptionResponse handle(Throwable " + throwableParamName + ") {\n" +
                                                     getStatements(body) +
                                                     "        return StreamThreadExceptionResponse.SHUTDOWN_CLIENT;\n" +
                                                     "    }\n" +
                                                     "}", getCursor(), nc.getCoordinates().replace(), body.getStatements().toArray());
                            }
                        }
                    }
                }
            }
            return nc;
        }

        @Override
        public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {
            J.MethodDeclaration md = super.visitMethodDeclaration(method, ctx);
            TypeTree returnType = md.getReturnTypeExpression();
            // Return types qualify under the same written-form rule as variable declarations, and
            // the method must have a recorded name.
            if (methodsToReplace.contains(md.getSimpleName()) && returnType != null && TypeUtils.isAssignableTo(THREAD_UNCAUGHT_EXCEPTION_HANDLER, returnType.getType()) &&
                ((returnType instanceof J.FieldAccess && ((J.FieldAccess) returnType).getTarget() instanceof J.Identifier) || returnType instanceof J.Identifier)) {
                // For Thread.UncaughtExceptionHandler, the target identifier Thread is reused as
                // the node that carries the new name, and it keeps the whole return type's prefix.
                J.Identifier identifier = returnType instanceof J.FieldAccess ? (J.Identifier) ((J.FieldAccess) returnType).getTarget() : (J.Identifier) returnType;
                return md.withReturnTypeExpression(
                        identifier
                                .withPrefix(returnType.getPrefix())
                                .withSimpleName(STREAMS_UNCAUGHT_EXCEPTION_HANDLER.substring(STREAMS_UNCAUGHT_EXCEPTION_HANDLER.lastIndexOf('.') + 1))
                                .withType(((J.MethodDeclaration) applyTemplate(STREAMS_UNCAUGHT_EXCEPTION_HANDLER + " someMethod() {}", getCursor(), md.getCoordinates().replace())).getType())
                );
            }
            return md;
        }
    }

    /**
     * Returns the given tree with every identifier equal to threadParamName replaced. The cursor
     * passed in gives the templates their surrounding context.
     */
    static J replaceThreadReferences(J tree, String threadParamName, ExecutionContext ctx, Cursor cursor) {
        return new JavaVisitor<ExecutionContext>() {
            @Override
            public J visitIdentifier(J.Identifier identifier, ExecutionContext ctx) {
                if (threadParamName.equals(identifier.getSimpleName())) {
                    return JavaTemplate.apply("Thread.currentThread()", getCursor(), identifier.getCoordinates().replace());
                }
                return super.visitIdentifier(identifier, ctx);
            }
        }.visitNonNull(tree, ctx, cursor);
    }

    /**
     * Emits one "#{any()};\n" per statement of a block, and a single one for an expression body.
     * For example, a block of three statements yields three slots.
     */
    static String getStatements(J body) {
        return body instanceof J.Block ?
                StringUtils.repeat("#{any()};\n", ((J.Block) body).getStatements().size()) :
                "#{any()};\n";
    }

    /**
     * Builds the template arguments as the call's receiver followed by the body statements in
     * order. For example, two statements give an array of length 3, and an expression body gives
     * [receiver, expression].
     */
    static Object[] getParams(J body, J.MethodInvocation mi) {
        Object[] params;
        if (body instanceof J.Block) {
            J.Block block = (J.Block) body;
            params = new Object[block.getStatements().size() + 1];
            params[0] = mi.getSelect();
            for (int i = 0; i < block.getStatements().size(); i++) {
                params[i + 1] = block.getStatements().get(i);
            }
        } else {
            params = new Object[]{mi.getSelect(), body};
        }
        return params;
    }

    /**
     * The template is parsed against the "kafka-streams-2.8" classpath resource so that the
     * Streams types resolve. A new parser and execution context are created on every call.
     */
    static <T extends J> T applyTemplate(String template, Cursor cursor, JavaCoordinates coordinates, Object... parameters) {
        return JavaTemplate.builder(template)
                .imports(STREAMS_UNCAUGHT_EXCEPTION_HANDLER, STREAM_THREAD_EXCEPTION_RESPONSE)
                .javaParser(JavaParser.fromJavaVersion().classpathFromResources(new InMemoryExecutionContext(), "kafka-streams-2.8"))
                .build()
                .apply(cursor, coordinates, parameters);
    }
}
