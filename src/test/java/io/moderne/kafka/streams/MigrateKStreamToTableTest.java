/*
 * Checks the recipe that replaces stream.groupByKey().reduce(...) with stream.toTable() when the
 * reducer yields the newer value, parsing against kafka-streams.
 */
package io.moderne.kafka.streams;

import org.junit.jupiter.api.Test;
import org.openrewrite.java.JavaParser;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;

import static org.openrewrite.java.Assertions.java;

class MigrateKStreamToTableTest implements RewriteTest {

    @Override
    public void defaults(RecipeSpec spec) {
        spec.recipe(new MigrateKStreamToTable())
          .parser(JavaParser.fromJavaVersion().classpath("kafka-streams"));
    }

    /**
     * Both the expression lambda and the block lambda whose only statement returns the second
     * parameter count as last-wins and become toTable(). The reducer returning the first parameter
     * keeps the earliest value per key, which toTable does not, so that chain is left alone.
     */
    @Test
    void replacesLastWinsReduceWithToTable() {
        rewriteRun(
          java(
            """
              import org.apache.kafka.streams.kstream.KStream;
              import org.apache.kafka.streams.kstream.KTable;

              class A {
                  void table(KStream<String, String> stream) {
                      KTable<String, String> a = stream.groupByKey().reduce((oldVal, newVal) -> newVal);
                      KTable<String, String> b = stream.groupByKey().reduce((oldVal, newVal) -> {
                          return newVal;
                      });
                      KTable<String, String> c = stream.groupByKey().reduce((oldVal, newVal) -> oldVal);
                  }
              }
              """,
            """
              import org.apache.kafka.streams.kstream.KStream;
              import org.apache.kafka.streams.kstream.KTable;

              class A {
                  void table(KStream<String, String> stream) {
                      KTable<String, String> a = stream.toTable();
                      KTable<String, String> b = stream.toTable();
                      KTable<String, String> c = stream.groupByKey().reduce((oldVal, newVal) -> oldVal);
                  }
              }
              """
          )
        );
    }
}
