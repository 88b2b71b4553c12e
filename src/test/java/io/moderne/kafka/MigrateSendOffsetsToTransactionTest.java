/*
 * Checks the recipe that replaces the String group id passed to
 * KafkaProducer.sendOffsetsToTransaction with a ConsumerGroupMetadata object, parsing against
 * kafka-clients so the producer call resolves.
 */
package io.moderne.kafka;

import org.junit.jupiter.api.Test;
import org.openrewrite.java.JavaParser;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;

import static org.openrewrite.java.Assertions.java;

class MigrateSendOffsetsToTransactionTest implements RewriteTest {

    @Override
    public void defaults(RecipeSpec spec) {
        spec.recipe(new MigrateSendOffsetsToTransaction())
          .parser(JavaParser.fromJavaVersion().classpath("kafka-clients"));
    }

    /**
     * The literal "group" becomes the constructor argument of new ConsumerGroupMetadata, the
     * offsets map stays in place, and the ConsumerGroupMetadata import is inserted in sorted order
     * among the existing Kafka imports.
     */
    @Test
    void wrapsGroupIdInConsumerGroupMetadata() {
        // With one before and after pair, any change beyond the wrapped argument and the import
        // fails the comparison.
        rewriteRun(
          java(
            """
              import java.util.Map;

              import org.apache.kafka.clients.consumer.OffsetAndMetadata;
              import org.apache.kafka.clients.producer.KafkaProducer;
              import org.apache.kafka.common.TopicPartition;

              class A {
                  void send(KafkaProducer<String, String> producer, Map<TopicPartition, OffsetAndMetadata> offsets) {
                      producer.sendOffsetsToTransaction(offsets, "group");
                  }
              }
              """,
            """
              import java.util.Map;

              import org.apache.kafka.clients.consumer.ConsumerGroupMetadata;
              import org.apache.kafka.clients.consumer.OffsetAndMetadata;
              import org.apache.kafka.clients.producer.KafkaProducer;
              import org.apache.kafka.common.TopicPartition;

              class A {
                  void send(KafkaProducer<String, String> producer, Map<TopicPartition, OffsetAndMetadata> offsets) {
                      producer.sendOffsetsToTransaction(offsets, new ConsumerGroupMetadata("group"));
                  }
              }
              """
          )
        );
    }
}
