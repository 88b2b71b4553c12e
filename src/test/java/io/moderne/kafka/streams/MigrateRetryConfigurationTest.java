package io.moderne.kafka.streams;

import org.junit.jupiter.api.Test;
import org.openrewrite.java.JavaParser;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;

import static org.openrewrite.java.Assertions.java;

class MigrateRetryConfigurationTest implements RewriteTest {

    @Override
    public void defaults(RecipeSpec spec) {
        spec.recipe(new MigrateRetryConfiguration())
          .parser(JavaParser.fromJavaVersion().classpath("kafka-streams", "kafka-clients"));
    }

    @Test
    void multipliesRetriesByBackoff() {
        rewriteRun(
          java(
            """
              import org.apache.kafka.streams.StreamsConfig;

              import java.util.Properties;

              class A {
                  Properties props() {
                      Properties props = new Properties();
                      props.put(StreamsConfig.RETRIES_CONFIG, 5);
                      props.put(StreamsConfig.RETRY_BACKOFF_MS_CONFIG, 200);
                      return props;
                  }
              }
              """,
            """
              import org.apache.kafka.streams.StreamsConfig;

              import java.util.Properties;

              class A {
                  Properties props() {
                      Properties props = new Properties();
                      props.put(StreamsConfig.TASK_TIMEOUT_MS_CONFIG, 1000);
                      return props;
                  }
              }
              """
          )
        );
    }
}
