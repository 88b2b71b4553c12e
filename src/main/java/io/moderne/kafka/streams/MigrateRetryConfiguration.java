/*
 * Replaces deprecated Kafka retry settings on a `Properties` object with a single task timeout
 * setting. For every variable whose type is assignable to `Properties`, the visitor scans the
 * nearest enclosing block for `put` calls on a receiver with the same simple name. It records the
 * retries, retry backoff and task timeout entries in a `ConfigProperties` accumulator. If a
 * deprecated entry was seen and no task timeout was, it schedules a second visitor that runs after
 * the current pass. That visitor edits only the recorded `put` nodes: it drops the retries call
 * when both exist and turns the remaining call into a `TASK_TIMEOUT_MS_CONFIG` put.
 */
package io.moderne.kafka.streams;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.MethodMatcher;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.TypeUtils;

@Value
@EqualsAndHashCode(callSuper = false)
public class MigrateRetryConfiguration extends Recipe {

    static final MethodMatcher PROPERTIES_PUT = new MethodMatcher("java.util.Properties put(Object, Object)");

    String displayName = "Migrate deprecated retry configuration to task timeout";

    String description = "In Kafka 2.7, `RETRIES_CONFIG` and `RETRY_BACKOFF_MS_CONFIG` were deprecated " +
               "in favor of `TASK_TIMEOUT_MS_CONFIG`. This recipe migrates the old retry configuration " +
               "to the new task timeout configuration, attempting to preserve the retry budget by " +
               "multiplying retries × backoff time. If only one config is present, it falls back to 60000ms (1 minute).";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new JavaIsoVisitor<ExecutionContext>() {
            @Override
            public J.VariableDeclarations visitVariableDeclarations(J.VariableDeclarations multiVariable, ExecutionContext ctx) {
                J.VariableDeclarations vd = super.visitVariableDeclarations(multiVariable, ctx);
                // A declaration such as `Properties a = ..., b = ...;` is checked variable by
                // variable, each with its own scan and accumulator.
                for(J.VariableDeclarations.NamedVariable variable : vd.getVariables()) {
                    if (TypeUtils.isAssignableTo("java.util.Properties", variable.getType())) {
                        // The cursor sits at the declaration, so this is the block holding it,
                        // such as a method body or, for a field, the class body; only `put` calls
                        // inside that block are considered.
                        J.Block parentBlock = getCursor().firstEnclosing(J.Block.class);

                        if(parentBlock != null) {
                            // Find if the properties object has the retries or retry.backoff config or task.timeout
                            ConfigProperties acc = new JavaIsoVisitor<ConfigProperties>() {
                                @Override
                                public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ConfigProperties acc) {
                                    J.MethodInvocation mi = super.visitMethodInvocation(method, acc);
                                    if(PROPERTIES_PUT.matches(mi) && mi.getSelect() instanceof J.Identifier &&
                                            variable.getSimpleName().equals(((J.Identifier) mi.getSelect()).getSimpleName())) {
                                        Expression firstArg = mi.getArguments().get(0);
                                        Expression secondArg = mi.getArguments().get(1);
                                        // A later `put` of the same key overwrites the earlier
                                        // record, so only the last one found in the block is
                                        // rewritten.
                                        if(isConfig("RETRIES_CONFIG", "retries", firstArg)) {
                                            // Found retries config
                                            acc.retriesConfig = mi;
                                            acc.retriesValue = secondArg;
                                        } else if(isConfig("RETRY_BACKOFF_MS_CONFIG", "retry.backoff.ms", firstArg)) {
                                            // Found retry.backoff config
                                            acc.retryBackoffConfig = mi;
                                            acc.backoffValue = secondArg;
                                        } else if(isConfig("TASK_TIMEOUT_MS_CONFIG", "task.timeout.ms", firstArg)) {
                                            // Found task.timeout config, no need to migrate
                                            acc.hasTaskTimeout = true;
                                        }
                                    }
                                    return mi;
                                }
                            }.reduce(parentBlock, new ConfigProperties());

                            // Only apply changes if we found deprecated configs AND no task.timeout.ms config
                            if(!acc.hasTaskTimeout && (acc.retriesConfig != null || acc.retryBackoffConfig != null)) {
                                // The follow-up visitor compares nodes by identity, so it touches
                                // only the exact `put` invocations recorded by the scan above.
                                doAfterVisit(new JavaIsoVisitor<ExecutionContext>() {
                                    @Override
                                    public J.@Nullable MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                                        J.MethodInvocation mi = super.visitMethodInvocation(method, ctx);
                                        // When both configs exist, remove the first one (retries)
                                        if(acc.retriesConfig != null && acc.retryBackoffConfig != null && mi == acc.retriesConfig) {
                                            // Returning null deletes this statement; the retries
                                            // value is still held in the accumulator and is folded
                                            // into the backoff call's replacement.
                                            return null;
                                        }

                                        // Replace the remaining config with task.timeout.ms put
                                        if(mi == acc.retriesConfig || mi == acc.retryBackoffConfig) {
                                            // With only one deprecated entry the timeout keeps
                                            // this default, so `props.put("retries", 3)` alone
                                            // becomes
                                            // `props.put(StreamsConfig.TASK_TIMEOUT_MS_CONFIG,
                                            // 60000)`.
                                            String timeout = "60000";  // default 60 seconds
                                            Object[] params = new Object[]{mi.getSelect()};

                                            // Try to calculate timeout from both configs if present
                                            if(acc.retriesConfig != null && acc.retryBackoffConfig != null) {
                                                // Try to extract literal values
                                                Integer retries = getLiteralIntValue(acc.retriesValue);
                                                Integer backoff = getLiteralIntValue(acc.backoffValue);

                                                if(retries != null && backoff != null) {
                                                    // Known literal values, calculate product; one
                                                    // beyond the int range is written as a long literal
                                                    long product = (long) retries * backoff;
                                                    // Casting to int and comparing tests whether the
                                                    // product fits: 5 retries and 1000 ms give `5000`,
                                                    // while 100000 × 100000 = 10000000000 does not
                                                    // survive the cast and becomes `10000000000L`.
                                                    timeout = product == (int) product ? String.valueOf(product) : product + "L";
                                                } else {
                                                    // Variables or non-literals, use inline multiplication
                                                    timeout = "#{any()} * #{any()}";
                                                    // If either value is not an int literal, both
                                                    // expressions go into the template, giving for
                                                    // instance
                                                    // `props.put(StreamsConfig.TASK_TIMEOUT_MS_CONFIG,
                                                    // retries * backoffMs)`; the receiver stays the
                                                    // first placeholder.
                                                    params = new Object[]{mi.getSelect(), acc.retriesValue, acc.backoffValue};
                                                }
                                            }

                                            // Passing false adds the `StreamsConfig` import
                                            // without first checking for a reference, because the
                                            // generated call uses the simple class name.
                                            maybeAddImport("org.apache.kafka.streams.StreamsConfig", false);
                                            return JavaTemplate.builder("#{any()}.put(StreamsConfig.TASK_TIMEOUT_MS_CONFIG, " + timeout + ")")
                                                    .imports("org.apache.kafka.streams.StreamsConfig")
                                                    .build()
                                                    .apply(getCursor(),
                                                            mi.getCoordinates().replace(),
                                                            params);
                                        }
                                        return mi;
                                    }

                                    // Accepts an `Integer` literal or a string literal holding a
                                    // decimal int, so `3` and `"3"` both give 3; `"abc"`, long
                                    // literals such as `3L` and non-literals give null.
                                    private @Nullable Integer getLiteralIntValue(@Nullable Expression expr) {
                                        // Extract integer value from a literal expression
                                        if(expr instanceof J.Literal) {
                                            Object value = ((J.Literal) expr).getValue();
                                            if(value instanceof Integer) {
                                                return (Integer) value;
                                            } else if(value instanceof String) {
                                                try {
                                                    return Integer.parseInt((String) value);
                                                } catch(NumberFormatException e) {
                                                    return null;
                                                }
                                            }
                                        }
                                        return null;
                                    }
                                });
                            }
                        }
                    }
                }
                return vd;
            }

            // A field access matches on its simple name alone, so `StreamsConfig.RETRIES_CONFIG`
            // and any other class's constant of that name match; a string literal must equal the
            // property key, and any other expression, such as a bare statically imported name,
            // does not match.
            final boolean isConfig(String key, String keyValue, Expression expr) {
                if(expr instanceof J.FieldAccess) {
                    J.FieldAccess fa = (J.FieldAccess) expr;
                    return key.equals(fa.getSimpleName());
                } else if(expr instanceof J.Literal) {
                    return J.Literal.isLiteralValue(expr, keyValue);
                }
                return false;
            }

            // Filled by one scan and then read by the follow-up visitor: the two invocation fields
            // hold the recorded `put` nodes and the two value fields hold their second arguments.
            class ConfigProperties {
                J.@Nullable MethodInvocation retriesConfig;
                J.@Nullable MethodInvocation retryBackoffConfig;
                @Nullable Expression retriesValue;
                @Nullable Expression backoffValue;
                boolean hasTaskTimeout;
            }
        };
    }
}
