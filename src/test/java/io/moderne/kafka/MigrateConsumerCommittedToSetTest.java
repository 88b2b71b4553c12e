/*
 * Checks the recipe that changes KafkaConsumer.committed calls on one TopicPartition to the Set
 * form; source is parsed against kafka-clients, and rewriteRun compares the recipe's output with
 * the expected text.
 */
package io.moderne.kafka;

import org.junit.jupiter.api.Test;
import org.openrewrite.java.JavaParser;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;

import static org.openrewrite.java.Assertions.java;

class MigrateConsumerCommittedToSetTest implements RewriteTest {

    @Override
    public void defaults(RecipeSpec spec) {
        spec.recipe(new MigrateConsumerCommittedToSet())
          .parser(JavaParser.fromJavaVersion().classpath("kafka-clients"));
    }

    /**
     * Single partitions are wrapped in singleton, added as a static import, with or without the
     * Duration argument, while a call already given a Set is untouched. Where the result is used
     * as an OffsetAndMetadata, .get(tp) is appended, because the Set form returns a map keyed by
     * partition and the same tp pulls the one value back out.
     */
    @Test
    void wrapsTopicPartitionInSingleton() {
        rewriteRun(
          java(
            """
              import org.apache.kafka.clients.consumer.KafkaConsumer;
              import org.apache.kafka.clients.consumer.OffsetAndMetadata;
              import org.apache.kafka.common.TopicPartition;

              import java.time.Duration;
              import java.util.Set;

              class A {
                  void committed(KafkaConsumer<String, String> consumer, TopicPartition tp, Set<TopicPartition> tps) {
                      consumer.committed(tp);
                      consumer.committed(tp, Duration.ofSeconds(1));
                      consumer.committed(tps);
                      OffsetAndMetadata offset = consumer.committed(tp);
                  }
              }
              """,
            """
              import org.apache.kafka.clients.consumer.KafkaConsumer;
              import org.apache.kafka.clients.consumer.OffsetAndMetadata;
              import org.apache.kafka.common.TopicPartition;

              import java.time.Duration;
              import java.util.Set;

              import static java.util.Collections.singleton;

              class A {
                  void committed(KafkaConsumer<String, String> consumer, TopicPartition tp, Set<TopicPartition> tps) {
                      consumer.committed(singleton(tp));
                      consumer.committed(singleton(tp), Duration.ofSeconds(1));
                      consumer.committed(tps);
                      OffsetAndMetadata offset = consumer.committed(singleton(tp)).get(tp);
                  }
              }
              """
          )
        );
    }
}
