/*
 * Checks the recipe that drops the partition grouper setting from Kafka Streams configuration
 * code, parsing against kafka-streams and kafka-clients so StreamsConfig constants resolve.
 */
package io.moderne.kafka.streams;

import org.junit.jupiter.api.Test;
import org.openrewrite.java.JavaParser;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;

import static org.openrewrite.java.Assertions.java;

class RemovePartitionGrouperConfigurationTest implements RewriteTest {

    @Override
    public void defaults(RecipeSpec spec) {
        spec.recipe(new RemovePartitionGrouperConfiguration())
          .parser(JavaParser.fromJavaVersion().classpath("kafka-streams", "kafka-clients"));
    }

    /**
     * Puts keyed by PARTITION_GROUPER_CLASS_CONFIG and by the literal "partition.grouper" are both
     * removed, while the APPLICATION_ID_CONFIG put stays. In Map.of only the matching key and its
     * value are dropped, leaving a one-pair Map.of, so the map variable survives.
     */
    @Test
    void removesPartitionGrouperKeys() {
        rewriteRun(
          java(
            """
              import org.apache.kafka.streams.StreamsConfig;

              import java.util.Map;
              import java.util.Properties;

              class A {
                  void configure(Properties props) {
                      props.put(StreamsConfig.PARTITION_GROUPER_CLASS_CONFIG, Object.class);
                      props.put("partition.grouper", Object.class);
                      props.put(StreamsConfig.APPLICATION_ID_CONFIG, "app");
                      Map<String, Object> map = Map.of(StreamsConfig.APPLICATION_ID_CONFIG, "app", StreamsConfig.PARTITION_GROUPER_CLASS_CONFIG, Object.class);
                  }
              }
              """,
            """
              import org.apache.kafka.streams.StreamsConfig;

              import java.util.Map;
              import java.util.Properties;

              class A {
                  void configure(Properties props) {
                      props.put(StreamsConfig.APPLICATION_ID_CONFIG, "app");
                      Map<String, Object> map = Map.of(StreamsConfig.APPLICATION_ID_CONFIG, "app");
                  }
              }
              """
          )
        );
    }
}
