/*
 * Checks the recipe that moves Admin.alterConfigs callers to incrementalAlterConfigs. Each test
 * hands source text to rewriteRun, which parses it against the kafka-clients classpath set in
 * defaults, runs the recipe and compares the printed result with the expected text. A test with a
 * single text asserts that the recipe changes nothing.
 */
package io.moderne.kafka;

import org.junit.jupiter.api.Test;
import org.openrewrite.java.JavaParser;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;

import static org.openrewrite.java.Assertions.java;

class MigrateAlterConfigsToIncrementalAlterConfigsTest implements RewriteTest {

    @Override
    public void defaults(RecipeSpec spec) {
        // The kafka-clients classpath lets Admin, Config and ConfigEntry resolve to real types in
        // the parsed source.
        spec.recipe(new MigrateAlterConfigsToIncrementalAlterConfigs())
          .parser(JavaParser.fromJavaVersion().classpath("kafka-clients"));
    }

    /**
     * Each new Config(Collections.singletonList(entry)) becomes a singleton list of AlterConfigOp
     * wrapping the same entry with OpType.SET, in the static field as well as the local. The
     * declared types of the variable, the field and the map value follow to
     * Collection<AlterConfigOp>, the call is renamed, and imports for Collection and AlterConfigOp
     * are added.
     */
    @Test
    void migratesConfigsToSetOperations() {
        rewriteRun(
          java(
            """
              import java.util.Collections;
              import java.util.HashMap;
              import java.util.Map;

              import org.apache.kafka.clients.admin.Admin;
              import org.apache.kafka.clients.admin.Config;
              import org.apache.kafka.clients.admin.ConfigEntry;
              import org.apache.kafka.common.config.ConfigResource;

              class A {
                  private static final Config DEFAULTS = new Config(Collections.singletonList(new ConfigEntry("cleanup.policy", "compact")));
                  void alter(Admin admin, ConfigResource resource) {
                      Config config = new Config(Collections.singletonList(new ConfigEntry("retention.ms", "1000")));
                      Map<ConfigResource, Config> configs = new HashMap<>();
                      configs.put(resource, config);
                      admin.alterConfigs(configs);
                  }
              }
              """,
            """
              import java.util.Collection;
              import java.util.Collections;
              import java.util.HashMap;
              import java.util.Map;

              import org.apache.kafka.clients.admin.Admin;
              import org.apache.kafka.clients.admin.AlterConfigOp;
              import org.apache.kafka.clients.admin.Config;
              import org.apache.kafka.clients.admin.ConfigEntry;
              import org.apache.kafka.common.config.ConfigResource;

              class A {
                  private static final Collection<AlterConfigOp> DEFAULTS = Collections.singletonList(new AlterConfigOp(new ConfigEntry("cleanup.policy", "compact"), AlterConfigOp.OpType.SET));
                  void alter(Admin admin, ConfigResource resource) {
                      Collection<AlterConfigOp> config = Collections.singletonList(new AlterConfigOp(new ConfigEntry("retention.ms", "1000"), AlterConfigOp.OpType.SET));
                      Map<ConfigResource, Collection<AlterConfigOp>> configs = new HashMap<>();
                      configs.put(resource, config);
                      admin.incrementalAlterConfigs(configs);
                  }
              }
              """
          )
        );
    }

    /**
     * A Config built from a list variable or from a method result has no entries visible in the
     * source to wrap, and the test expects both to stay exactly as they are.
     */
    @Test
    void leavesConfigsBuiltFromOtherThanEntries() {
        rewriteRun(
          java(
            """
              import java.util.List;

              import org.apache.kafka.clients.admin.Config;
              import org.apache.kafka.clients.admin.ConfigEntry;

              class B {
                  List<ConfigEntry> entries() {
                      return List.of();
                  }
                  void build(List<ConfigEntry> list) {
                      Config fromList = new Config(list);
                      Config fromHelper = new Config(entries());
                  }
              }
              """
          )
        );
    }
}
