/*
 * Checks the recipe that moves KafkaStreams.store(name, type) to the single-argument
 * store(StoreQueryParameters) form; both kafka-streams and kafka-clients are on the parser
 * classpath.
 */
package io.moderne.kafka.streams;

import org.junit.jupiter.api.Test;
import org.openrewrite.java.JavaParser;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;

import static org.openrewrite.java.Assertions.java;

class MigrateKafkaStreamsStoreMethodTest implements RewriteTest {

    @Override
    public void defaults(RecipeSpec spec) {
        spec.recipe(new MigrateKafkaStreamsStoreMethod())
          .parser(JavaParser.fromJavaVersion().classpath("kafka-streams", "kafka-clients"));
    }

    /**
     * The two arguments move unchanged and in the same order, name first, into
     * StoreQueryParameters.fromNameAndType, and the StoreQueryParameters import is added in sorted
     * position.
     */
    @Test
    void usesStoreQueryParameters() {
        rewriteRun(
          java(
            """
              import org.apache.kafka.streams.KafkaStreams;
              import org.apache.kafka.streams.state.QueryableStoreTypes;

              class A {
                  Object store(KafkaStreams streams) {
                      return streams.store("counts", QueryableStoreTypes.keyValueStore());
                  }
              }
              """,
            """
              import org.apache.kafka.streams.KafkaStreams;
              import org.apache.kafka.streams.StoreQueryParameters;
              import org.apache.kafka.streams.state.QueryableStoreTypes;

              class A {
                  Object store(KafkaStreams streams) {
                      return streams.store(StoreQueryParameters.fromNameAndType("counts", QueryableStoreTypes.keyValueStore()));
                  }
              }
              """
          )
        );
    }
}
