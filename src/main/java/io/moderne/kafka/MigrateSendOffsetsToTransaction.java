/*
 * Rewrites each KafkaProducer.sendOffsetsToTransaction(Map, String) call so its second argument
 * becomes a new ConsumerGroupMetadata built from the original String, keeping the Map argument as
 * it is. Files without such a call are skipped by the UsesMethod precondition. The template is
 * parsed against the kafka-clients-4.0 classpath resource so that ConsumerGroupMetadata resolves.
 */
package io.moderne.kafka;

import lombok.Getter;

import org.openrewrite.ExecutionContext;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.MethodMatcher;
import org.openrewrite.java.search.UsesMethod;
import org.openrewrite.java.tree.J;

/**
 * Migrate KafkaProducer.sendOffsetsToTransaction(Map, String) to use ConsumerGroupMetadata
 * for Kafka 4.0 compatibility.
 */
public class MigrateSendOffsetsToTransaction extends Recipe {

    /**
     * Matches only the two-argument form taking a Map and a String, not overloads with other
     * parameter types.
     */
    private static final MethodMatcher SEND_OFFSETS_TO_TRANSACTION_METHOD_MATCHER =
            new MethodMatcher("org.apache.kafka.clients.producer.KafkaProducer sendOffsetsToTransaction(java.util.Map, java.lang.String)");

    private static final String CONSUMER_GROUP_METADATA_FQN =
            "org.apache.kafka.clients.consumer.ConsumerGroupMetadata";

    @Getter
    final String displayName = "Migrate deprecated `sendOffsetsToTransaction` to use `ConsumerGroupMetadata`";
    @Getter
    final String description = "Migrates from the deprecated `KafkaProducer.sendOffsetsToTransaction(Map, String)` " +
            "to `sendOffsetsToTransaction(Map, ConsumerGroupMetadata)` for Kafka 4.0 compatibility. " +
            "This recipe uses a conservative approach with `new ConsumerGroupMetadata(groupId)`.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return Preconditions.check(
                new UsesMethod<>(SEND_OFFSETS_TO_TRANSACTION_METHOD_MATCHER),
                new JavaIsoVisitor<ExecutionContext>() {
                    @Override
                    public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                        // Children are visited first, so a matching call nested inside an argument
                        // is rewritten before its enclosing call.
                        J.MethodInvocation mi = super.visitMethodInvocation(method, ctx);

                        // For producer.sendOffsetsToTransaction(offsets, groupId) the result is
                        // producer.sendOffsetsToTransaction(offsets, new
                        // ConsumerGroupMetadata(groupId)); both arguments are passed back into the
                        // template in order.
                        if (SEND_OFFSETS_TO_TRANSACTION_METHOD_MATCHER.matches(mi)) {
                            // The import is requested so that the new ConsumerGroupMetadata
                            // reference in the rewritten arguments resolves.
                            maybeAddImport(CONSUMER_GROUP_METADATA_FQN);

                            // Replace the String argument with new ConsumerGroupMetadata(...)
                            return JavaTemplate
                                    .builder("#{any(java.util.Map)}, new ConsumerGroupMetadata(#{any(java.lang.String)})")
                                    .javaParser(JavaParser.fromJavaVersion()
                                            .classpathFromResources(new InMemoryExecutionContext(), "kafka-clients-4.0"))
                                    .imports(CONSUMER_GROUP_METADATA_FQN)
                                    .build()
                                    .apply(getCursor(), mi.getCoordinates().replaceArguments(),
                                            mi.getArguments().get(0), mi.getArguments().get(1));
                        }

                        // Calls that do not match come back with only their children's changes.
                        return mi;
                    }
                }
        );
    }
}
