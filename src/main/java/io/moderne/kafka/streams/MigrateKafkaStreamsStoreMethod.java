/*
 * Rewrites each two-argument `KafkaStreams.store(name, type)` call into the single-argument form
 * that wraps both values in `StoreQueryParameters.fromNameAndType`. The precondition skips any
 * source file that never calls the old method. The inner visitor adds the `StoreQueryParameters`
 * import whenever it rewrites a call.
 */
package io.moderne.kafka.streams;

import lombok.EqualsAndHashCode;
import lombok.Value;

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

@Value
@EqualsAndHashCode(callSuper = false)
public class MigrateKafkaStreamsStoreMethod extends Recipe {

    private static final MethodMatcher KAFKA_STREAMS_STORE = new MethodMatcher(
            "org.apache.kafka.streams.KafkaStreams store(java.lang.String, org.apache.kafka.streams.state.QueryableStoreType)",
            true);

    String displayName = "Migrate deprecated `KafkaStreams#store` method";

    String description = "In Kafka Streams 2.5, the method `KafkaStreams#store(String storeName, QueryableStoreType<T> storeType)` was deprecated. " +
               "It only allowed querying active stores and did not support any additional query options. " +
               "Use the new `StoreQueryParameters` API instead.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return Preconditions.check(new UsesMethod<>(KAFKA_STREAMS_STORE), new JavaIsoVisitor<ExecutionContext>() {
            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                J.MethodInvocation mi = super.visitMethodInvocation(method, ctx);
                // The rewritten call takes one argument, so it no longer matches this two-argument
                // signature and cannot be rewritten a second time.
                if (KAFKA_STREAMS_STORE.matches(mi)) {
                    maybeAddImport("org.apache.kafka.streams.StoreQueryParameters");
                    // The three placeholders are filled in order by the receiver, the store name
                    // and the store type, so `streams.store("counts",
                    // QueryableStoreTypes.keyValueStore())` becomes
                    // `streams.store(StoreQueryParameters.fromNameAndType("counts",
                    // QueryableStoreTypes.keyValueStore()))`; the template lists the import itself
                    // so it can resolve `StoreQueryParameters` while parsing.
                    return JavaTemplate.builder("#{any()}.store(StoreQueryParameters.fromNameAndType(#{any(java.lang.String)}, #{any(org.apache.kafka.streams.state.QueryableStoreType)}))")
                            .javaParser(JavaParser.fromJavaVersion()
                                    .classpathFromResources(new InMemoryExecutionContext(),
                                            "kafka-streams-2.5"))
                            .imports("org.apache.kafka.streams.StoreQueryParameters")
                            .build()
                            .apply(getCursor(),
                                    mi.getCoordinates().replaceMethod(),
                                    mi.getSelect(),
                                    mi.getArguments().get(0),
                                    mi.getArguments().get(1));
                }
                return mi;
            }
        });
    }
}
