package io.moderne.kafka;

import lombok.Getter;

import org.openrewrite.Cursor;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.internal.ListUtils;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.MethodMatcher;
import org.openrewrite.java.search.UsesMethod;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;

/**
 * Migrate KafkaConsumer.committed(TopicPartition) to KafkaConsumer.committed(Set&lt;TopicPartition&gt;)
 * for Kafka 4.0 compatibility.
 * <p>
 * The committed(TopicPartition) method was removed in Kafka 4.0, replaced with committed(Set&lt;TopicPartition&gt;).
 * <p>
 * Pattern:
 * <pre>
 * // Before
 * consumer.committed(topicPartition)
 * 
 * // After
 * consumer.committed(Collections.singleton(topicPartition))
 * // or, where the result is used
 * consumer.committed(Collections.singleton(topicPartition)).get(topicPartition)
 * </pre>
 */
public class MigrateConsumerCommittedToSet extends Recipe {

    /**
     * The trailing ".." lets overloads that add parameters after the TopicPartition match as well.
     * A call that already passes a Set does not match.
     */
    private static final MethodMatcher COMMITTED_MATCHER =
        new MethodMatcher("org.apache.kafka.clients.consumer.KafkaConsumer committed(org.apache.kafka.common.TopicPartition, ..)");

    public static final String TOPIC_PARTITION_FQN = "org.apache.kafka.common.TopicPartition";
    public static final String COLLECTIONS_FQN = "java.util.Collections";
    public static final String SINGLETON_MEMBER = "singleton";

    @Getter
    final String displayName = "Migrate `KafkaConsumer.committed(TopicPartition)` to `committed(Set<TopicPartition>)`";
    @Getter
    final String description = "Migrates from the removed `KafkaConsumer.committed(TopicPartition)` to " +
        "`committed(Set<TopicPartition>)` for Kafka 4.0 compatibility. Converts single `TopicPartition` " +
        "arguments to `Collections.singleton()` calls.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // Files that never call committed(TopicPartition, ..) are skipped entirely.
        return Preconditions.check(
            new UsesMethod<>(COMMITTED_MATCHER),
            new JavaIsoVisitor<ExecutionContext>() {

                @Override
                public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                    J.MethodInvocation mi = super.visitMethodInvocation(method, ctx);
                    // With the member argument, singleton is added as a static import, which
                    // matches the unqualified singleton(...) in the template.
                    if (COMMITTED_MATCHER.matches(mi)) {
                        // Add Collections.singleton import
                        maybeAddImport(COLLECTIONS_FQN, SINGLETON_MEMBER);

                        // Wrap the TopicPartition argument in Collections.singleton()
                        J.MethodInvocation updatedMi = mi.withArguments(
                            ListUtils.mapFirst(mi.getArguments(), arg -> wrapArgumentInSet(arg, ctx))
                        );
                        // The recorded first parameter type is replaced with the new Set
                        // argument's type. After that, the matcher no longer treats the call as
                        // committed(TopicPartition) and will not wrap it a second time. Calls
                        // without a method type keep it unset.
                        if (updatedMi.getMethodType() != null) {
                            return getOffset(updatedMi.withMethodType(updatedMi.getMethodType()
                                .withParameterTypes(
                                    ListUtils.mapFirst(updatedMi.getMethodType().getParameterTypes(), pt -> updatedMi.getArguments().get(0).getType())
                                )
                            ), mi.getArguments().get(0), ctx);
                        }
                        return getOffset(updatedMi, mi.getArguments().get(0), ctx);
                    }
                    return mi;
                }

                // committed(Set) returns a map, so where the result is used, not only called, the
                // offset of the one partition is read back from it with get().
                private J.MethodInvocation getOffset(J.MethodInvocation committed, Expression partition, ExecutionContext ctx) {
                    if (getCursor().getParentTreeCursor().getValue() instanceof J.Block) {
                        return committed;
                    }
                    return JavaTemplate
                        .builder("#{any(java.util.Map<" + TOPIC_PARTITION_FQN + ", org.apache.kafka.clients.consumer.OffsetAndMetadata>)}" +
                            ".get(#{any(" + TOPIC_PARTITION_FQN + ")})")
                        .javaParser(JavaParser.fromJavaVersion()
                            .classpathFromResources(ctx, "kafka-clients-4.0"))
                        .build()
                        .apply(getCursor(), committed.getCoordinates().replace(), committed, partition);
                }

                // The cursor is pushed onto the argument so that the template is applied in the
                // argument's own position and not over the whole invocation.
                private Expression wrapArgumentInSet(Expression arg, ExecutionContext ctx) {
                    //noinspection ConstantConditions
                    return JavaTemplate
                        .builder("singleton(#{any(" + TOPIC_PARTITION_FQN + ")})")
                        .staticImports(COLLECTIONS_FQN + "." + SINGLETON_MEMBER)
                        .javaParser(JavaParser.fromJavaVersion()
                            .classpathFromResources(ctx, "kafka-clients-4.0"))
                        .build()
                        .apply(new Cursor(getCursor(), arg), arg.getCoordinates().replace(), arg);
                }
            }
        );
    }
}
