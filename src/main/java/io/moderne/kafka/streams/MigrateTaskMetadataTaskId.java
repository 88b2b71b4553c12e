/*
 * Rewrites each call to TaskMetadata.taskId() so that it is wrapped in a toString() call, leaving
 * calls that already feed straight into toString() untouched. The precondition skips source files
 * that never call the method. The visitor then checks each matching invocation against the call
 * that encloses it before rewriting.
 */
package io.moderne.kafka.streams;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.MethodMatcher;
import org.openrewrite.java.search.UsesMethod;
import org.openrewrite.java.tree.J;

/**
 * Migrates {@code taskMetadata.taskId()} to {@code taskMetadata.taskId().toString()}
 * in Kafka Streams 3.0 due to the return type of {@link org.apache.kafka.streams.TaskMetadata#taskId()}
 * changing from {@code String} to {@link org.apache.kafka.streams.processor.TaskId}.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class MigrateTaskMetadataTaskId extends Recipe {
    /**
     * The true flag makes overriding implementations of taskId() match as well.
     */
    private static final MethodMatcher TASK_ID_MATCHER = new MethodMatcher(
            "org.apache.kafka.streams.TaskMetadata taskId()", true);

    String displayName = "Migrate `TaskMetadata.taskId()` to return `TaskId`";
    String description = "In Kafka Streams 3.0, `TaskMetadata.taskId()` changed its return type from `String` to `TaskId`. This recipe adds `.toString()` calls where necessary to maintain String compatibility.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return Preconditions.check(new UsesMethod<>(TASK_ID_MATCHER),
                new JavaIsoVisitor<ExecutionContext>() {
                    @Override
                    public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                        // Children are visited first, so nested invocations are already rewritten
                        // when this one is checked.
                        J.MethodInvocation mi = super.visitMethodInvocation(method, ctx);
                        if (TASK_ID_MATCHER.matches(mi)) {
                            // The parent cursor is used so the search starts above this
                            // invocation; for tm.taskId().toString() it finds toString and the
                            // call is left alone, which keeps a second run from adding another
                            // toString().
                            J.MethodInvocation nextChain = getCursor().getParentOrThrow()
                                    .firstEnclosing(J.MethodInvocation.class);
                            if (nextChain == null || !"toString".equals(nextChain.getSimpleName())) {
                                // The original invocation fills #{any()}; contextSensitive makes
                                // the template resolve types against the surrounding code.
                                return JavaTemplate.builder("#{any()}.toString()")
                                        .contextSensitive()
                                        .build()
                                        .apply(getCursor(), mi.getCoordinates().replace(), mi);
                            }
                        }
                        return mi;
                    }
                });
    }
}
