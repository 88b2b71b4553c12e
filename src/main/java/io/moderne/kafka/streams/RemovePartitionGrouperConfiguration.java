/*
 * Removes the deprecated partition-grouper setting from configuration code. A Map.put whose key is
 * that setting is deleted outright. In Map.of, the key and the value after it are dropped. The key
 * is recognised as either StreamsConfig.PARTITION_GROUPER_CLASS_CONFIG or the literal
 * "partition.grouper". After Map.of arguments are removed, the method type and trailing whitespace
 * are adjusted so the shorter call stays consistent.
 */
package io.moderne.kafka.streams;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.internal.ListUtils;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.MethodMatcher;
import org.openrewrite.java.search.UsesMethod;
import org.openrewrite.java.search.UsesType;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JRightPadded;
import org.openrewrite.java.tree.Space;
import org.openrewrite.java.tree.TypeUtils;

/**
 * Removes the usage of {@link org.apache.kafka.streams.StreamsConfig#PARTITION_GROUPER_CLASS_CONFIG}
 * since it was deprecated in Kafka Streams 2.4.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class RemovePartitionGrouperConfiguration extends Recipe {
    /**
     * put matches overriding implementations; of is matched only as declared on Map.
     */
    private static final MethodMatcher MAP_PUT = new MethodMatcher("java.util.Map put(..)", true);
    private static final MethodMatcher MAP_OF = new MethodMatcher("java.util.Map of(..)");

    String displayName = "Remove `PartitionGrouper` configuration";
    String description = "Starting with Kafka Streams 2.4, the `PartitionGrouper` API was deprecated " +
            "and partition grouping is now fully handled internally by the library. " +
            "This recipe removes the deprecated `PARTITION_GROUPER_CLASS_CONFIG` configuration.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // The visitor runs when a file uses StreamsConfig, Map.put or Map.of.
        return Preconditions.check(
                Preconditions.or(
                        new UsesType<>("org.apache.kafka.streams.StreamsConfig", false),
                        new UsesMethod<>(MAP_PUT),
                        new UsesMethod<>(MAP_OF)
                ),
                new RemovePartitionGrouperVisitor()
        );
    }

    private static class RemovePartitionGrouperVisitor extends JavaIsoVisitor<ExecutionContext> {
        @Override
        public J.@Nullable MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
            J.MethodInvocation mi = super.visitMethodInvocation(method, ctx);
            List<Expression> args = mi.getArguments();
            if (MAP_PUT.matches(mi) && args.size() == 2 && isPartitionGrouperConfig(mi.getArguments().get(0))) {
                // Returning null removes the whole put invocation from the tree.
                return null;
            }
            if (MAP_OF.matches(mi)) {
                // Drop the config key together with the value that follows it
                AtomicBoolean keepNext = new AtomicBoolean(true);
                List<Expression> newArgs = ListUtils.filter(args, arg -> {
                    if (isPartitionGrouperConfig(arg)) {
                        keepNext.set(false);
                        return false;
                    }
                    return keepNext.getAndSet(true);
                });
                // Only rebuild the call when the filter actually removed something.
                if (newArgs.size() != args.size()) {
                    // The parameter names and types are cut to the new argument count, so the
                    // recorded signature matches the shorter call.
                    J.MethodInvocation newMi = mi.withArguments(newArgs).withMethodType(
                            Objects.requireNonNull(mi.getMethodType()).
                                    withParameterNames(mi.getMethodType().getParameterNames().subList(0, newArgs.size())).
                                    withParameterTypes(mi.getMethodType().getParameterTypes().subList(0, newArgs.size()))
                    );
                    // The whitespace after the original last argument is copied onto the new last
                    // one, so the text before the closing parenthesis keeps its format.
                    List<JRightPadded<Expression>> elems = mi.getPadding().getArguments().getPadding().getElements();
                    Space after = elems.get(elems.size() - 1).getAfter();
                    List<JRightPadded<Expression>> updateAfter =
                            ListUtils.mapLast(newMi.getPadding().getArguments().getPadding().getElements(), it -> it.withAfter(after));

                    return newMi.getPadding().withArguments(newMi.getPadding().getArguments().getPadding().withElements(updateAfter));
                }
            }

            return mi;
        }

        /**
         * A key counts when it is a field access named PARTITION_GROUPER_CLASS_CONFIG on a
         * StreamsConfig-typed target, or the literal "partition.grouper".
         */
        private boolean isPartitionGrouperConfig(Expression key) {
            if (key instanceof J.FieldAccess) {
                return "PARTITION_GROUPER_CLASS_CONFIG".equals(((J.FieldAccess) key).getSimpleName()) &&
                        TypeUtils.isAssignableTo("org.apache.kafka.streams.StreamsConfig", ((J.FieldAccess) key).getTarget().getType());
            } else {
                return J.Literal.isLiteralValue(key, "partition.grouper");
            }
        }
    }
}
