/*
 * Checks the recipe that adds a timestamp to two-argument WindowStore.put calls, taking it from a
 * ProcessorContext reachable at the call site. The tests show where that context may come from,
 * and that a call with no context in reach is left unchanged.
 */
package io.moderne.kafka.streams;

import org.junit.jupiter.api.Test;
import org.openrewrite.java.JavaParser;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;

import static org.openrewrite.java.Assertions.java;

class MigrateWindowStorePutMethodTest implements RewriteTest {

    @Override
    public void defaults(RecipeSpec spec) {
        spec.recipe(new MigrateWindowStorePutMethod())
          .parser(JavaParser.fromJavaVersion().classpath("kafka-streams", "kafka-clients"));
    }

    /**
     * A private ProcessorContext field in the enclosing class supplies context.timestamp() as the
     * third argument to store.put, whose store is also a field.
     */
    @Test
    void addsContextTimestampFromField() {
        rewriteRun(
          java(
            """
              import org.apache.kafka.streams.processor.ProcessorContext;
              import org.apache.kafka.streams.state.WindowStore;

              class A {
                  private ProcessorContext context;
                  private WindowStore<String, String> store;

                  void process(String key, String value) {
                      store.put(key, value);
                  }
              }
              """,
            """
              import org.apache.kafka.streams.processor.ProcessorContext;
              import org.apache.kafka.streams.state.WindowStore;

              class A {
                  private ProcessorContext context;
                  private WindowStore<String, String> store;

                  void process(String key, String value) {
                      store.put(key, value, context.timestamp());
                  }
              }
              """
          )
        );
    }

    /**
     * Both a method parameter named ctx and a local declared before the put are found, and the
     * name as declared appears in the added call, ctx.timestamp() or local.timestamp(). The local
     * is assigned from a cast of an Object, so its declared type alone makes it a candidate.
     */
    @Test
    void findsContextInParameterOrEarlierLocal() {
        // Class B has no ProcessorContext anywhere and is given without expected text, so its put
        // must keep two arguments.
        rewriteRun(
          java(
            """
              import org.apache.kafka.streams.processor.ProcessorContext;
              import org.apache.kafka.streams.state.WindowStore;

              class A {
                  void parameter(ProcessorContext ctx, WindowStore<String, String> store) {
                      store.put("k", "v");
                  }
                  void local(WindowStore<String, String> store, Object o) {
                      ProcessorContext local = (ProcessorContext) o;
                      store.put("k", "v");
                  }
              }
              """,
            """
              import org.apache.kafka.streams.processor.ProcessorContext;
              import org.apache.kafka.streams.state.WindowStore;

              class A {
                  void parameter(ProcessorContext ctx, WindowStore<String, String> store) {
                      store.put("k", "v", ctx.timestamp());
                  }
                  void local(WindowStore<String, String> store, Object o) {
                      ProcessorContext local = (ProcessorContext) o;
                      store.put("k", "v", local.timestamp());
                  }
              }
              """
          ),
          java(
            """
              import org.apache.kafka.streams.state.WindowStore;

              class B {
                  void none(WindowStore<String, String> store) {
                      store.put("k", "v");
                  }
              }
              """
          )
        );
    }
}
