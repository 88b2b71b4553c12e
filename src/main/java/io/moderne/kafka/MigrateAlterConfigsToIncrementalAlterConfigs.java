/*
 * Rewrites uses of the Kafka admin config API: alterConfigs calls on Admin or an override are
 * renamed to incrementalAlterConfigs. A new Config built from a factory call of ConfigEntry
 * arguments becomes that factory call over AlterConfigOp SET operations. Variables typed Config or
 * Map<ConfigResource, Config> are retyped to hold collections of AlterConfigOp. Every visit method
 * calls super first, so children are rewritten before their parents; a replaced constructor no
 * longer has type Config, which lets the enclosing declaration be retyped. Templates are parsed
 * against the kafka-clients-4.0 classpath resource.
 */
package io.moderne.kafka;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.JavaVisitor;
import org.openrewrite.java.MethodMatcher;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.TypeUtils;

/**
 * Migrate AdminClient.alterConfigs() to incrementalAlterConfigs() for Kafka 4.0 compatibility.
 * The alterConfigs() method was removed in Kafka 4.0.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class MigrateAlterConfigsToIncrementalAlterConfigs extends Recipe {

    /** Matches Admin.alterConfigs() */
    private static final MethodMatcher ALTER_CONFIGS_MATCHER =
        new MethodMatcher("org.apache.kafka.clients.admin.Admin alterConfigs(..)", true);

    /** Matches Config constructor */
    private static final MethodMatcher CONFIG_CONSTRUCTOR =
        new MethodMatcher("org.apache.kafka.clients.admin.Config <constructor>(..)", false);

    /**
     * Fully qualified names used both for type checks on the tree and for the imports that
     * templates and maybeAddImport need.
     */
    private static final String KAFKA_CONFIG_FQN = "org.apache.kafka.clients.admin.Config";
    private static final String KAFKA_CONFIG_ENTRY_FQN = "org.apache.kafka.clients.admin.ConfigEntry";
    private static final String KAFKA_ALTER_CONFIG_OP_FQN = "org.apache.kafka.clients.admin.AlterConfigOp";
    private static final String COLLECTION_FQN = "java.util.Collection";
    private static final String MAP_FQN = "java.util.Map";
    private static final String KAFKA_CONFIG_RESOURCE_FQN = "org.apache.kafka.common.config.ConfigResource";
    private static final String COLLECTIONS_FQN = "java.util.Collections";

    String displayName = "Migrate `AdminClient.alterConfigs()` to `incrementalAlterConfigs()`";

    String description = "Migrates the removed `AdminClient.alterConfigs()` method to " +
               "`incrementalAlterConfigs()` for Kafka 4.0 compatibility.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // A plain JavaVisitor is needed because visitNewClass returns a method invocation in place
        // of a J.NewClass; with no precondition, every Java file is visited.
        return new JavaVisitor<ExecutionContext>() {
            @Override
            public J visitVariableDeclarations(J.VariableDeclarations multiVariable, ExecutionContext ctx) {
                // Because children go first, a new Config(...) initializer has already become a
                // factory call when the check below reads its type; a declaration with no
                // initializer, such as Config c;, passes and becomes Collection<AlterConfigOp> c;.
                J.VariableDeclarations vd = (J.VariableDeclarations) super.visitVariableDeclarations(multiVariable, ctx);
                // Case: Config config = ..., once no initializer is still a Config
                if (TypeUtils.isOfClassType(vd.getType(), KAFKA_CONFIG_FQN) && vd.getVariables().stream()
                        .noneMatch(var -> var.getInitializer() != null && TypeUtils.isOfClassType(var.getInitializer().getType(), KAFKA_CONFIG_FQN))) {
                    // maybeRemoveImport drops the Config import only when nothing left in the file
                    // refers to the type.
                    maybeRemoveImport(KAFKA_CONFIG_FQN);
                    maybeAddImport(KAFKA_ALTER_CONFIG_OP_FQN);
                    maybeAddImport(COLLECTION_FQN);
                    return rewriteVariableDeclaration(vd, ctx, "Collection<AlterConfigOp>", COLLECTION_FQN, KAFKA_ALTER_CONFIG_OP_FQN);
                }
                // Case: Map<ConfigResource, Config> map = ...
                else if (vd.getType() instanceof JavaType.Parameterized) {
                    JavaType.Parameterized paramType = (JavaType.Parameterized) vd.getType();
                    // Only a declared java.util.Map with ConfigResource keys and Config values
                    // matches; initializers are not checked here, so the declaration is retyped
                    // whatever its right side is.
                    if (TypeUtils.isOfClassType(paramType, MAP_FQN) &&
                        TypeUtils.isOfClassType(paramType.getTypeParameters().get(0), KAFKA_CONFIG_RESOURCE_FQN) &&
                        TypeUtils.isOfClassType(paramType.getTypeParameters().get(1), KAFKA_CONFIG_FQN)) {
                        maybeRemoveImport(KAFKA_CONFIG_FQN);
                        maybeAddImport(KAFKA_ALTER_CONFIG_OP_FQN);
                        maybeAddImport(COLLECTION_FQN);
                        return rewriteVariableDeclaration(vd, ctx, "Map<ConfigResource, Collection<AlterConfigOp>>",
                            MAP_FQN, COLLECTION_FQN, KAFKA_CONFIG_RESOURCE_FQN, KAFKA_ALTER_CONFIG_OP_FQN);
                    }
                }
                // Declarations of other types come back with only the changes made by the child
                // visits.
                return vd;
            }

            // Builds one template for the whole declaration, the new type once followed by each
            // variable: for Config a = x, b; the template is Collection<AlterConfigOp> #{} =
            // #{any()}, #{} with arguments a, x, b, in placeholder order.
            private J rewriteVariableDeclaration(J.VariableDeclarations vd, ExecutionContext ctx, String newType, String... imports) {
                List<Object> args = new ArrayList<>();
                StringJoiner templateJoiner = new StringJoiner(", ", newType + " ", "");

                for (J.VariableDeclarations.NamedVariable var : vd.getVariables()) {
                    StringBuilder varDecl = new StringBuilder("#{}");
                    args.add(var.getName().getSimpleName());
                    // A variable without an initializer contributes only its name, so it adds no
                    // any() placeholder and no argument.
                    if (var.getInitializer() != null) {
                        varDecl.append(" = #{any()}");
                        args.add(var.getInitializer());
                    }
                    templateJoiner.add(varDecl.toString());
                }

                // The given imports and the Kafka classpath let the new type names resolve; the
                // result replaces the whole original declaration at the cursor.
                J.VariableDeclarations replaced = JavaTemplate.builder(templateJoiner.toString())
                    .javaParser(JavaParser.fromJavaVersion()
                        .classpathFromResources(ctx, "kafka-clients-4.0"))
                    .imports(imports)
                    .build()
                    .apply(getCursor(), vd.getCoordinates().replace(), args.toArray());
                // The template holds only the type and the names, so the annotations and
                // modifiers are put back in front of the new type.
                return vd.getTypeExpression() == null ? replaced : replaced.withLeadingAnnotations(vd.getLeadingAnnotations())
                    .withModifiers(vd.getModifiers())
                    .withTypeExpression(replaced.getTypeExpression().withPrefix(vd.getTypeExpression().getPrefix()));
            }

            // Only rewritten when the first argument is a method call whose arguments are all
            // ConfigEntry expressions; a call with no arguments also passes, since allMatch over
            // nothing is true, and yields an empty factory call.
            @Override
            public J visitNewClass(J.NewClass newClass, ExecutionContext ctx) {
                J.NewClass nc = (J.NewClass) super.visitNewClass(newClass, ctx);
                // Match Config config = new Config(...) pattern, where every argument of the
                // factory call is a ConfigEntry
                if (CONFIG_CONSTRUCTOR.matches(nc) && !nc.getArguments().isEmpty() &&
                        nc.getArguments().get(0) instanceof J.MethodInvocation &&
                        ((J.MethodInvocation) nc.getArguments().get(0)).getArguments().stream()
                                .allMatch(arg -> TypeUtils.isOfClassType(arg.getType(), KAFKA_CONFIG_ENTRY_FQN))) {

                    maybeRemoveImport(KAFKA_CONFIG_FQN);
                    maybeAddImport(KAFKA_ALTER_CONFIG_OP_FQN);
                    maybeAddImport(COLLECTIONS_FQN);

                    // Build the template for the set op
                    J.MethodInvocation methodCall = (J.MethodInvocation) nc.getArguments().get(0);
                    List<Object> configEntries = new ArrayList<>();
                    // The factory call is rebuilt as text from its printed select, if any, and its
                    // name: new Config(Arrays.asList(e1, e2)) gives Arrays.asList with two new
                    // AlterConfigOp(#{any()}, AlterConfigOp.OpType.SET) arguments, filled by e1
                    // and e2.
                    StringJoiner templateJoiner =
                            new StringJoiner(", ",
                                    (methodCall.getSelect() != null ? methodCall.getSelect() + "." : "") +
                                     methodCall.getSimpleName() +
                                            "(", ")");

                    // Each ConfigEntry keeps its own expression and gets one SET placeholder, in
                    // argument order.
                    for (Expression arg : methodCall.getArguments()) {
                        templateJoiner.add("new AlterConfigOp(#{any()}, AlterConfigOp.OpType.SET)");
                        configEntries.add(arg);
                    }

                    // The static import lets an unqualified call such as asList(...) resolve, and
                    // the import of the declaring type covers a qualified one.
                    return JavaTemplate.builder(
                                    templateJoiner.toString()
                            )
                            .javaParser(JavaParser.fromJavaVersion()
                                    .classpathFromResources(ctx, "kafka-clients-4.0"))
                            .staticImports(methodCall.getMethodType().getDeclaringType() + "." + methodCall.getSimpleName())
                            .imports(KAFKA_ALTER_CONFIG_OP_FQN, methodCall.getMethodType().getDeclaringType().toString())
                            .build()
                            .apply(getCursor(), nc.getCoordinates().replace(), configEntries.toArray());
                }
                return nc;
            }

            // The matcher also accepts overrides in implementing classes, since it was built with
            // matchOverrides true; only the name changes, while the arguments already rewritten by
            // super and the recorded method type stay.
            @Override
            public J visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                J.MethodInvocation mi = (J.MethodInvocation) super.visitMethodInvocation(method, ctx);
                if (ALTER_CONFIGS_MATCHER.matches(mi)) {
                    return mi.withName(mi.getName().withSimpleName("incrementalAlterConfigs"));
                }
                return mi;
            }
        };
    }
}
