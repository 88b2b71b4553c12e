package io.moderne.kafka;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Option;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.MethodMatcher;
import org.openrewrite.java.tree.J;

/**
 * Remove specific Kafka properties that are no longer supported in Kafka 4.0.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class RemoveDeprecatedKafkaProperties extends Recipe {

    /**
     * Matches Properties.put(), Properties.putIfAbsent(), etc.
     */
    private static final MethodMatcher PROPERTIES_PUT =
            new MethodMatcher("java.util.Properties *(*, ..)");

    /**
     * A Kafka property key to remove if present.
     */
    @Option(displayName = "Property key",
            description = "The Kafka property key to remove",
            example = "log.message.format.version")
    String propertyKey;

    String displayName = "Remove deprecated Kafka property";

    String description = "Removes a specific Kafka property that is no longer supported in Kafka 4.0.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // There is no precondition, so every method invocation in every file is checked.
        return new JavaIsoVisitor<ExecutionContext>() {
            @Override
            public J.@Nullable MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                J.MethodInvocation mi = super.visitMethodInvocation(method, ctx);

                // The matcher accepts any Properties method with at least one argument. Only put,
                // putIfAbsent and setProperty set the key; reads, checks and removals of it stay, as
                // do calls that are not a statement of their own in a block.
                if (PROPERTIES_PUT.matches(mi)
                    && getCursor().getParentTreeCursor().getValue() instanceof J.Block
                    && ("put".equals(mi.getSimpleName())
                        || "putIfAbsent".equals(mi.getSimpleName())
                        || "setProperty".equals(mi.getSimpleName()))) {
                    // Only a literal equal to propertyKey counts, so keys held in constants or
                    // variables are left alone. Returning null deletes the whole invocation.
                    if (J.Literal.isLiteralValue(mi.getArguments().get(0), propertyKey)) {
                        // remove it
                        return null;
                    }
                }
                return mi;
            }
        };
    }
}
