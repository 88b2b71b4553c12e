package io.moderne.kafka.streams;

import org.junit.jupiter.api.Test;
import org.openrewrite.java.JavaParser;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;

import static org.openrewrite.java.Assertions.java;

class MigrateStreamsUncaughtExceptionHandlerTest implements RewriteTest {

    @Override
    public void defaults(RecipeSpec spec) {
        spec.recipe(new MigrateStreamsUncaughtExceptionHandler())
          .parser(JavaParser.fromJavaVersion().classpath("kafka-streams", "kafka-clients"));
    }

    @Test
    void migratesLambdaHandler() {
        rewriteRun(
          java(
            """
              import org.apache.kafka.streams.KafkaStreams;

              class A {
                  void handle(KafkaStreams streams) {
                      streams.setUncaughtExceptionHandler((thread, e) -> System.out.println(thread.getName() + e));
                  }
              }
              """,
            """
              import org.apache.kafka.streams.KafkaStreams;
              import org.apache.kafka.streams.errors.StreamsUncaughtExceptionHandler;
              import org.apache.kafka.streams.errors.StreamsUncaughtExceptionHandler.StreamThreadExceptionResponse;

              class A {
                  void handle(KafkaStreams streams) {
                      streams.setUncaughtExceptionHandler(e -> {
                          System.out.println(Thread.currentThread().getName() + e);
                          return StreamThreadExceptionResponse.SHUTDOWN_CLIENT;
                      });
                  }
              }
              """
          )
        );
    }
}
