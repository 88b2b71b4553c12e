/*
 * Adds a timestamp argument to two-argument WindowStore.put calls, using timestamp() on a
 * ProcessorContext variable found in scope. The visitor checks each matching invocation that has
 * an explicit receiver and looks for a context variable. Earlier statements in the same block are
 * searched first, then the method's parameters, then the class's fields. If no such variable is
 * found, the call is left unchanged.
 */
package io.moderne.kafka.streams;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.MethodMatcher;
import org.openrewrite.java.search.UsesMethod;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.Statement;
import org.openrewrite.java.tree.TypeUtils;

/**
 * Migrates {@code WindowStore.put(key, value)} to {@code WindowStore.put(key, value, context.timestamp())}
 * in Kafka Streams 2.4, which added a timestamps parameter to WindowStore.put().
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class MigrateWindowStorePutMethod extends Recipe {
    /**
     * Variables are recognised by assignability to this type, so subtypes of ProcessorContext also
     * count.
     */
    public static final String ORG_APACHE_KAFKA_STREAMS_PROCESSOR_PROCESSOR_CONTEXT = "org.apache.kafka.streams.processor.ProcessorContext";
    /**
     * Matches put with exactly two arguments of any type, including overriding implementations.
     */
    private static final MethodMatcher WINDOW_STORE_PUT = new MethodMatcher(
            "org.apache.kafka.streams.state.WindowStore put(*, *)", true);

    String displayName = "Migrate `WindowStore.put()` to include timestamp";
    String description = "In Kafka Streams 2.4, `WindowStore.put()` requires a timestamp parameter. " +
            "This recipe adds `context.timestamp()` as the third parameter.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return Preconditions.check(new UsesMethod<>(WINDOW_STORE_PUT),
                new JavaIsoVisitor<ExecutionContext>() {
                    @Override
                    public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                        J.MethodInvocation mi = super.visitMethodInvocation(method, ctx);
                        // Only calls with an explicit receiver such as store.put(k, v) are
                        // rewritten; unqualified put calls are skipped.
                        if (WINDOW_STORE_PUT.matches(mi) && mi.getSelect() != null) {
                            // Try to find a ProcessorContext variable in scope
                            Expression contextExpression = findProcessorContext();
                            if (contextExpression != null) {
                                // Only the argument list is replaced: the two original arguments
                                // are kept and context.timestamp() is appended. For example,
                                // store.put(k, v) inside a method with parameter ProcessorContext
                                // context becomes store.put(k, v, context.timestamp()). The parser
                                // classpath comes from the kafka-streams-2.3 resource so the
                                // template's types resolve.
                                return JavaTemplate.builder("#{any()}, #{any()}, #{any()}.timestamp()")
                                        .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "kafka-streams-2.3"))
                                        .build()
                                        .apply(getCursor(), mi.getCoordinates().replaceArguments(),
                                                mi.getArguments().get(0),
                                                mi.getArguments().get(1),
                                                contextExpression);
                            }
                        }
                        return mi;
                    }

                    // Returns the first match in a fixed order: earlier statements of the nearest
                    // block (closest first), then method parameters, then class body fields; null
                    // if none.
                    private @Nullable Expression findProcessorContext() {
                        // Search backwards for a variable declaration or parameter of type ProcessorContext
                        J.Block block = getCursor().firstEnclosing(J.Block.class);
                        if (block != null) {
                            List<Statement> statements = block.getStatements();
                            // Find the current statement we're in
                            Statement currentStatement = getCursor().firstEnclosing(Statement.class);
                            if (currentStatement != null) {
                                int currentIndex = statements.indexOf(currentStatement);
                                if (currentIndex > 0) {
                                    // Search statements before current one
                                    for (int i = currentIndex - 1; i >= 0; i--) {
                                        Statement stmt = statements.get(i);
                                        J.Identifier variable = getIdentifier(stmt);
                                        if (variable != null) return variable;
                                    }
                                }
                            }
                        }

                        // Check method parameters
                        J.MethodDeclaration method = getCursor().firstEnclosing(J.MethodDeclaration.class);
                        if (method != null) {
                            J.Identifier variable = getIdentifier(method.getParameters());
                            if (variable != null) return variable;
                        }

                        // Check class fields
                        J.ClassDeclaration clazz = getCursor().firstEnclosing(J.ClassDeclaration.class);
                        if (clazz != null) {
                            return getIdentifier(clazz.getBody().getStatements());
                        }

                        return null;
                    }

                    // Returns the first matching variable in list order, or null when the list is
                    // empty or nothing matches.
                    private J.@Nullable Identifier getIdentifier(List<Statement> statements) {
                        for (Statement stmt : statements) {
                            J.Identifier variable = getIdentifier(stmt);
                            if (variable != null) return variable;
                        }
                        return null;
                    }

                    // Statements other than variable declarations yield null. In a multi-variable
                    // declaration, each name is checked in order. The name identifier itself
                    // becomes the template argument.
                    private J.@Nullable Identifier getIdentifier(Statement stmt) {
                        if (stmt instanceof J.VariableDeclarations) {
                            J.VariableDeclarations varDecl = (J.VariableDeclarations) stmt;
                            for (J.VariableDeclarations.NamedVariable variable : varDecl.getVariables()) {
                                if (TypeUtils.isAssignableTo(ORG_APACHE_KAFKA_STREAMS_PROCESSOR_PROCESSOR_CONTEXT, variable.getType())) {
                                    return variable.getName();
                                }
                            }
                        }
                        return null;
                    }
                });
    }
}
