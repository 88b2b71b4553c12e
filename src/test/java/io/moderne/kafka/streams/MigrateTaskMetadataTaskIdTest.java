/*
 * Checks the recipe that appends .toString() to calls of TaskMetadata.taskId(), which the declared
 * stub types as returning TaskId.
 */
package io.moderne.kafka.streams;

import org.junit.jupiter.api.Test;
import org.openrewrite.java.JavaParser;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;
import org.openrewrite.test.TypeValidation;

import static org.openrewrite.java.Assertions.java;

class MigrateTaskMetadataTaskIdTest implements RewriteTest {

    /**
     * The stub is supplied through dependsOn, so it is parsed alongside the test source but is not
     * itself a source the recipe rewrites.
     */
    @Override
    public void defaults(RecipeSpec spec) {
        // kafka-streams 2.8 has no org.apache.kafka.streams.TaskMetadata, so the 3.x interface is declared here;
        // the template's own parser does not see it, so the added toString() is left without a type
        spec.recipe(new MigrateTaskMetadataTaskId())
          .afterTypeValidationOptions(TypeValidation.none())
          .parser(JavaParser.fromJavaVersion().classpath("kafka-streams").dependsOn(
            """
              package org.apache.kafka.streams;
              import org.apache.kafka.streams.processor.TaskId;
              public interface TaskMetadata {
                  TaskId taskId();
              }
              """
          ));
    }

    /**
     * A bare taskId() call gains one toString(), while a call already followed by toString() is
     * left as is. Output with toString().toString() would not match the expected text and fails
     * the test.
     */
    @Test
    void appendsToStringOnce() {
        rewriteRun(
          java(
            """
              import org.apache.kafka.streams.TaskMetadata;

              class A {
                  void ids(TaskMetadata metadata) {
                      String id = metadata.taskId();
                      String done = metadata.taskId().toString();
                  }
              }
              """,
            """
              import org.apache.kafka.streams.TaskMetadata;

              class A {
                  void ids(TaskMetadata metadata) {
                      String id = metadata.taskId().toString();
                      String done = metadata.taskId().toString();
                  }
              }
              """
          )
        );
    }
}
