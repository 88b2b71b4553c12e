/*
 * Rewrites a Kafka Streams chain of `groupByKey()` followed by a `reduce` whose lambda just
 * returns its second parameter into a single `toTable()` call on the original stream. The visitor
 * checks the outer `reduce` call first and then its receiver. Only when both match does it build
 * the replacement from a template parsed against the Kafka Streams 2.5 classpath resource. For
 * example `stream.groupByKey().reduce((a, b) -> b)` becomes `stream.toTable()`, while `(a, b) ->
 * a` and `(a, b) -> a + b` are left alone.
 */
package io.moderne.kafka.streams;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.openrewrite.ExecutionContext;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.MethodMatcher;
import org.openrewrite.java.tree.J;

@EqualsAndHashCode(callSuper = false)
@Value
public class MigrateKStreamToTable extends Recipe {

    /**
     * Passing true makes the matcher also accept calls on subtypes that override `reduce`; the
     * `groupByKey` matcher below does the same.
     */
    private static final MethodMatcher REDUCE = new MethodMatcher(
            "org.apache.kafka.streams.kstream.KGroupedStream reduce(org.apache.kafka.streams.kstream.Reducer)",
            true);
    private static final MethodMatcher GROUP_BY_KEY = new MethodMatcher(
            "org.apache.kafka.streams.kstream.KStream groupByKey()",
            true);

    String displayName = "Migrate KStream to KTable conversion to use `toTable()` method";

    String description = "In Kafka Streams 2.5, a new `toTable()` method was added to simplify converting a KStream " +
               "to a KTable. This recipe replaces the manual aggregation pattern " +
               "`.groupByKey().reduce((oldVal, newVal) -> newVal)` with the more concise `.toTable()` method.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new JavaIsoVisitor<ExecutionContext>() {
            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                // Children are visited first, so chains nested inside the arguments are already
                // rewritten before this call is inspected.
                J.MethodInvocation mi = super.visitMethodInvocation(method, ctx);

                // The matcher demands exactly one argument, so index 0 exists; the receiver must
                // itself be a call so it can be tested as `groupByKey()`, and method references or
                // reducer variables are never matched.
                if (REDUCE.matches(mi) && mi.getSelect() instanceof J.MethodInvocation &&
                    mi.getArguments().get(0) instanceof J.Lambda &&
                    isLastWinsReducer((J.Lambda) mi.getArguments().get(0))) {
                    J.MethodInvocation select = (J.MethodInvocation) mi.getSelect();
                    // The template's placeholder gets the receiver of `groupByKey()`, the stream
                    // itself; the padded receiver of that call is then copied onto the result so
                    // spacing and comments around the stream expression survive.
                    if (GROUP_BY_KEY.matches(select)) {
                        // Replace .groupByKey().reduce((oldVal, newVal) -> newVal) with .toTable()
                        return ((J.MethodInvocation) JavaTemplate.builder("#{any()}.toTable()")
                                .javaParser(JavaParser.fromJavaVersion()
                                        .classpathFromResources(new InMemoryExecutionContext(),
                                                "kafka-streams-2.5"))
                                .build()
                                .apply(getCursor(),
                                        mi.getCoordinates().replace(),
                                        select.getSelect()))
                                .getPadding()
                                .withSelect(select.getPadding().getSelect());
                    }
                }
                return mi;
            }

            // Accepts both the expression form `(a, b) -> b` and the block form `(a, b) -> {
            // return b; }`; any other body, including a block with more than one statement, yields
            // false.
            private boolean isLastWinsReducer(J.Lambda expr) {
                if (expr.getBody() instanceof J.Identifier) {
                    return ((J.Identifier) expr.getBody()).getSimpleName()
                            .equals(getSecondParamName(expr));
                } else if (expr.getBody() instanceof J.Block) {
                    J.Block block = (J.Block) expr.getBody();
                    if (block.getStatements().size() == 1 && block.getStatements().get(0) instanceof J.Return) {
                        J.Return ret = (J.Return) block.getStatements().get(0);
                        if (ret.getExpression() instanceof J.Identifier) {
                            return ((J.Identifier) ret.getExpression()).getSimpleName()
                                    .equals(getSecondParamName(expr));
                        }
                    }
                }
                return false;
            }

            private String getSecondParamName(J.Lambda lambda) {
                // A `Reducer` lambda declares two parameters, so index 1 is the second one, the
                // value the lambda must return; only its simple name is compared.
                J.VariableDeclarations vd = (J.VariableDeclarations) lambda.getParameters()
                        .getParameters().get(1);
                return vd.getVariables().get(0).getName().getSimpleName();
            }
        };
    }
}
