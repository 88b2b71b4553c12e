package io.moderne.kafka;

import lombok.Getter;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.JavaVisitor;
import org.openrewrite.java.MethodMatcher;
import org.openrewrite.java.search.UsesMethod;
import org.openrewrite.java.tree.J;
import org.openrewrite.staticanalysis.SimplifyDurationCreationUnits;

/**
 * Migrate KafkaConsumer.poll(long) to KafkaConsumer.poll(Duration) for Kafka 4.0 compatibility.
 * <p>
 * The deprecated poll(long timeout) method is replaced by poll(Duration).
 * <p>
 * This recipe specifically handles:
 * <ul>
 *   <li>poll(long) calls where the argument is a numeric literal (e.g., poll(100))</li>
 *   <li>poll(long) calls where the argument is an expression (e.g., poll(timeout), poll(timeout * 2))</li>
 * </ul>
 */
public class MigrateConsumerPollToDuration extends Recipe {

    /**
     * Only the long overload matches, so poll(Duration) calls, including ones produced here, are
     * never wrapped again.
     */
    private static final MethodMatcher POLL_LONG_MATCHER =
            new MethodMatcher("org.apache.kafka.clients.consumer.KafkaConsumer poll(long)");

    private static final String DURATION_FQN = "java.time.Duration";

    @Getter
    final String displayName = "Migrate `KafkaConsumer.poll(long)` to `poll(Duration)`";
    @Getter
    final String description = "Migrates from the deprecated `KafkaConsumer.poll(long)` to " +
            "`poll(Duration)` for Kafka 4.0 compatibility. Converts millisecond timeout " +
            "values to `Duration.ofMillis()` calls.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return Preconditions.check(
                new UsesMethod<>(POLL_LONG_MATCHER),
                new JavaVisitor<ExecutionContext>() {
                    @Override
                    public J visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                        // Let super process all child nodes first (e.g., nested method invocations)
                        J.MethodInvocation mi = (J.MethodInvocation) super.visitMethodInvocation(method, ctx);

                        if (POLL_LONG_MATCHER.matches(mi)) {
                            maybeAddImport(DURATION_FQN);
                            // This runs after the current visit. It can turn a literal millisecond
                            // value into a larger unit, for example Duration.ofMillis(5000) into
                            // Duration.ofSeconds(5).
                            doAfterVisit(new SimplifyDurationCreationUnits().getVisitor());
                            // poll(expression) -> poll(Duration.ofMillis(expression))
                            return JavaTemplate
                                    .builder("Duration.ofMillis(#{any(long)})")
                                    .imports(DURATION_FQN)
                                    .build()
                                    .apply(getCursor(), mi.getCoordinates().replaceArguments(), mi.getArguments().get(0));
                        }
                        return mi;
                    }
                });
    }
}
