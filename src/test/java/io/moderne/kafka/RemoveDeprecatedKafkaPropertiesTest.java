/*
 * Checks the recipe that deletes statements writing a given property key into Properties. The key
 * is passed to the recipe's constructor, and no Kafka classpath is needed because only
 * java.util.Properties is used.
 */
package io.moderne.kafka;

import org.junit.jupiter.api.Test;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;

import static org.openrewrite.java.Assertions.java;

class RemoveDeprecatedKafkaPropertiesTest implements RewriteTest {

    @Override
    public void defaults(RecipeSpec spec) {
        spec.recipe(new RemoveDeprecatedKafkaProperties("log.message.format.version"));
    }

    /**
     * Standalone put and setProperty statements with the key are removed. A different key, putAll,
     * a getProperty read and a put whose result initializes a variable are all kept; deleting the
     * last would also delete the declaration of previous.
     */
    @Test
    void removesPutsOfTheKey() {
        rewriteRun(
          java(
            """
              import java.util.Properties;

              class A {
                  void configure(Properties props, Properties other) {
                      props.put("log.message.format.version", "2.8");
                      props.setProperty("log.message.format.version", "2.8");
                      props.put("bootstrap.servers", "localhost:9092");
                      props.putAll(other);
                      String version = props.getProperty("log.message.format.version");
                      Object previous = props.put("log.message.format.version", "2.8");
                  }
              }
              """,
            """
              import java.util.Properties;

              class A {
                  void configure(Properties props, Properties other) {
                      props.put("bootstrap.servers", "localhost:9092");
                      props.putAll(other);
                      String version = props.getProperty("log.message.format.version");
                      Object previous = props.put("log.message.format.version", "2.8");
                  }
              }
              """
          )
        );
    }
}
