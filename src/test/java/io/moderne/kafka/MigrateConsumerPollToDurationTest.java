/*
 * Checks the recipe that turns KafkaConsumer.poll(long) timeouts into java.time.Duration arguments
 * and adds the Duration import.
 */
package io.moderne.kafka;

import org.junit.jupiter.api.Test;
import org.openrewrite.java.JavaParser;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;

import static org.openrewrite.java.Assertions.java;

class MigrateConsumerPollToDurationTest implements RewriteTest {

    @Override
    public void defaults(RecipeSpec spec) {
        spec.recipe(new MigrateConsumerPollToDuration())
          .parser(JavaParser.fromJavaVersion().classpath("kafka-clients"));
    }

    /**
     * The literal 5000 is whole seconds, so it becomes Duration.ofSeconds(5) (5000 / 1000 = 5); an
     * expression such as timeout * 2 has no value in the source and is passed unchanged to
     * Duration.ofMillis.
     */
    @Test
    void wrapsLiteralAndExpressionTimeouts() {
        rewriteRun(
          java(
            """
              import org.apache.kafka.clients.consumer.KafkaConsumer;

              class A {
                  void poll(KafkaConsumer<String, String> consumer, long timeout) {
                      consumer.poll(5000);
                      consumer.poll(timeout * 2);
                  }
              }
              """,
            """
              import org.apache.kafka.clients.consumer.KafkaConsumer;

              import java.time.Duration;

              class A {
                  void poll(KafkaConsumer<String, String> consumer, long timeout) {
                      consumer.poll(Duration.ofSeconds(5));
                      consumer.poll(Duration.ofMillis(timeout * 2));
                  }
              }
              """
          )
        );
    }
}
