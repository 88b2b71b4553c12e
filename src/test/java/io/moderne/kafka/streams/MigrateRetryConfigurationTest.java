/*
 * Checks the recipe that folds the retries and retry backoff settings of a Properties object into
 * one task timeout setting. Each test parses source against kafka-streams and kafka-clients so
 * StreamsConfig constants resolve. rewriteRun then compares the output with the expected text or,
 * for a source given alone, requires it unchanged.
 */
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

    /**
     * Both values are literals, so the two puts collapse into one TASK_TIMEOUT_MS_CONFIG put whose
     * value is their product: 5 retries times 200 ms backoff gives 1000.
     */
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

    /**
     * A put with the plain string key "retries" and no backoff put becomes a timeout of 60000, and
     * with variables the product is written as the expression retries * backoff. Class B already
     * sets TASK_TIMEOUT_MS_CONFIG and is given without expected text, so the recipe must leave
     * even its retries put in place.
     */
    @Test
    void usesDefaultOrExpressionsAndKeepsTaskTimeout() {
        // The two java sources are separate files in one run, so the timeout set in B does not
        // stop the rewrite of A.
        rewriteRun(
          java(
            """
              import org.apache.kafka.streams.StreamsConfig;

              import java.util.Properties;

              class A {
                  Properties retriesOnly() {
                      Properties props = new Properties();
                      props.put("retries", 5);
                      return props;
                  }
                  Properties variables(int retries, int backoff) {
                      Properties props = new Properties();
                      props.put(StreamsConfig.RETRIES_CONFIG, retries);
                      props.put(StreamsConfig.RETRY_BACKOFF_MS_CONFIG, backoff);
                      return props;
                  }
              }
              """,
            """
              import org.apache.kafka.streams.StreamsConfig;

              import java.util.Properties;

              class A {
                  Properties retriesOnly() {
                      Properties props = new Properties();
                      props.put(StreamsConfig.TASK_TIMEOUT_MS_CONFIG, 60000);
                      return props;
                  }
                  Properties variables(int retries, int backoff) {
                      Properties props = new Properties();
                      props.put(StreamsConfig.TASK_TIMEOUT_MS_CONFIG, retries * backoff);
                      return props;
                  }
              }
              """
          ),
          java(
            """
              import org.apache.kafka.streams.StreamsConfig;

              import java.util.Properties;

              class B {
                  Properties hasTimeout() {
                      Properties props = new Properties();
                      props.put(StreamsConfig.RETRIES_CONFIG, 5);
                      props.put(StreamsConfig.TASK_TIMEOUT_MS_CONFIG, 1000);
                      return props;
                  }
              }
              """
          )
        );
    }
}
