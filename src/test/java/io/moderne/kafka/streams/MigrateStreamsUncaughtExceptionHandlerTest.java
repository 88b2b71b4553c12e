/*
 * Checks the recipe that moves Kafka Streams exception handlers from
 * Thread.UncaughtExceptionHandler to StreamsUncaughtExceptionHandler. The same rules hold across
 * lambdas, anonymous classes, declared types, factory return types and implementing classes. The
 * thread parameter is dropped, and uses of it become Thread.currentThread(). The handler method
 * becomes handle(Throwable), returning StreamThreadExceptionResponse.SHUTDOWN_CLIENT after the
 * existing body, and imports for the new interface and its nested response type are added.
 */
package io.moderne.kafka.streams;

import org.junit.jupiter.api.Test;
import org.openrewrite.java.JavaParser;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;

import static org.openrewrite.java.Assertions.java;

class MigrateStreamsUncaughtExceptionHandlerTest implements RewriteTest {

    @Override
    public void defaults(RecipeSpec spec) {
        // Both kafka-streams and kafka-clients are on the classpath so setUncaughtExceptionHandler
        // and the handler types resolve.
        spec.recipe(new MigrateStreamsUncaughtExceptionHandler())
          .parser(JavaParser.fromJavaVersion().classpath("kafka-streams", "kafka-clients"));
    }

    /**
     * The two-parameter lambda becomes a one-parameter lambda over e. Its expression body is
     * turned into a block so the printed statement can be followed by the return of
     * SHUTDOWN_CLIENT, and thread.getName() becomes Thread.currentThread().getName().
     */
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

    /**
     * The anonymous class changes interface and method together: uncaughtException(Thread t,
     * Throwable e) becomes handle(Throwable e) with the new return type. t.getName() is rewritten,
     * e.printStackTrace() is kept as is, and the return goes last.
     */
    @Test
    void migratesAnonymousHandler() {
        rewriteRun(
          java(
            """
              import org.apache.kafka.streams.KafkaStreams;

              class A {
                  void handle(KafkaStreams streams) {
                      streams.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                          @Override
                          public void uncaughtException(Thread t, Throwable e) {
                              System.out.println(t.getName());
                              e.printStackTrace();
                          }
                      });
                  }
              }
              """,
            """
              import org.apache.kafka.streams.KafkaStreams;
              import org.apache.kafka.streams.errors.StreamsUncaughtExceptionHandler;
              import org.apache.kafka.streams.errors.StreamsUncaughtExceptionHandler.StreamThreadExceptionResponse;

              class A {
                  void handle(KafkaStreams streams) {
                      streams.setUncaughtExceptionHandler(new StreamsUncaughtExceptionHandler() {
                          @Override
                          public StreamThreadExceptionResponse handle(Throwable e) {
                              System.out.println(Thread.currentThread().getName());
                              e.printStackTrace();
                              return StreamThreadExceptionResponse.SHUTDOWN_CLIENT;
                          }
                      });
                  }
              }
              """
          )
        );
    }

    /**
     * Handlers not created at the setUncaughtExceptionHandler call are found through their
     * declared types, so the local variable's type and the factory's return type both change along
     * with the anonymous classes they hold. An empty body receives only the return statement. The
     * two setUncaughtExceptionHandler calls keep their text, since their arguments now carry the
     * new type.
     */
    @Test
    void migratesHandlerVariableAndFactory() {
        // factory() is declared before handle and called from it, and the expected text shows both
        // declarations changed in a single recipe run.
        rewriteRun(
          java(
            """
              import org.apache.kafka.streams.KafkaStreams;

              class A {
                  Thread.UncaughtExceptionHandler factory() {
                      return new Thread.UncaughtExceptionHandler() {
                          @Override
                          public void uncaughtException(Thread t, Throwable e) {
                              System.out.println(t.getName());
                          }
                      };
                  }
                  void handle(KafkaStreams streams) {
                      Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {
                          @Override
                          public void uncaughtException(Thread t, Throwable e) {
                          }
                      };
                      streams.setUncaughtExceptionHandler(handler);
                      streams.setUncaughtExceptionHandler(factory());
                  }
              }
              """,
            """
              import org.apache.kafka.streams.KafkaStreams;
              import org.apache.kafka.streams.errors.StreamsUncaughtExceptionHandler;
              import org.apache.kafka.streams.errors.StreamsUncaughtExceptionHandler.StreamThreadExceptionResponse;

              class A {
                  StreamsUncaughtExceptionHandler factory() {
                      return new StreamsUncaughtExceptionHandler() {
                          @Override
                          public StreamThreadExceptionResponse handle(Throwable e) {
                              System.out.println(Thread.currentThread().getName());
                              return StreamThreadExceptionResponse.SHUTDOWN_CLIENT;
                          }
                      };
                  }
                  void handle(KafkaStreams streams) {
                      StreamsUncaughtExceptionHandler handler = new StreamsUncaughtExceptionHandler() {
                          @Override
                          public StreamThreadExceptionResponse handle(Throwable e) {
                              return StreamThreadExceptionResponse.SHUTDOWN_CLIENT;
                          }
                      };
                      streams.setUncaughtExceptionHandler(handler);
                      streams.setUncaughtExceptionHandler(factory());
                  }
              }
              """
          )
        );
    }

    /**
     * A named class implementing the interface is migrated even with no Kafka use in the file.
     * Only the Thread.UncaughtExceptionHandler entry in its implements list is replaced, and
     * java.io.Serializable stays.
     */
    @Test
    void migratesImplementingClass() {
        // The source has no package or import lines, so the Kafka imports become the first lines
        // of the file.
        rewriteRun(
          java(
            """
              class Handler implements Thread.UncaughtExceptionHandler, java.io.Serializable {
                  @Override
                  public void uncaughtException(Thread t, Throwable e) {
                      System.out.println(t.getName());
                  }
              }
              """,
            """
              import org.apache.kafka.streams.errors.StreamsUncaughtExceptionHandler;
              import org.apache.kafka.streams.errors.StreamsUncaughtExceptionHandler.StreamThreadExceptionResponse;

              class Handler implements StreamsUncaughtExceptionHandler, java.io.Serializable {

                  @Override
                  public StreamThreadExceptionResponse handle(Throwable e) {
                      System.out.println(Thread.currentThread().getName());
                      return StreamThreadExceptionResponse.SHUTDOWN_CLIENT;
                  }
              }
              """
          )
        );
    }
}
