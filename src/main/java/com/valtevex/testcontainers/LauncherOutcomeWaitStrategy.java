/*
 * Makes startup wait in two phases that share one timeout. It first waits until the launcher
 * prints a line starting with its started or its problem prefix. If the first such line in the log
 * is the problem one, it fails at once with the whole log. Otherwise the wrapped strategy runs
 * with whatever time is left.
 */
package com.valtevex.testcontainers;

import java.time.Duration;
import java.util.function.LongSupplier;
import java.util.regex.Pattern;

import org.testcontainers.containers.ContainerLaunchException;
import org.testcontainers.containers.wait.strategy.AbstractWaitStrategy;
import org.testcontainers.containers.wait.strategy.Wait;
import org.testcontainers.containers.wait.strategy.WaitStrategy;

/**
 * Waits first for the Traffic Parrot launcher to print its verdict line, either that it
 * started or that it had a problem starting.
 *
 * <p>If the launcher reports a problem, the container fails at once with the launcher's
 * output. If it reports that it started, the second strategy runs with whatever is left of
 * the one startup timeout both share.
 */
final class LauncherOutcomeWaitStrategy extends AbstractWaitStrategy {

    static final String STARTED = "Started Traffic Parrot (";

    static final String PROBLEM_STARTING = "Problem starting. Waited for ";

    /**
     * Pattern.quote is needed because the started prefix contains an opening parenthesis, which
     * would otherwise start a regex group.
     */
    private static final String VERDICT_LINE =
        "(" + Pattern.quote(STARTED) + "|" + Pattern.quote(PROBLEM_STARTING) + ").*";

    private final WaitStrategy launcherVerdict;

    private final WaitStrategy afterStarted;

    private final LongSupplier nanoTime;

    LauncherOutcomeWaitStrategy(WaitStrategy afterStarted) {
        // The log-message wait matches each line with its trailing newline, hence the appended
        // newline; launcherSaidStarted matches lines already stripped of it.
        this(Wait.forLogMessage(VERDICT_LINE + "\n", 1), afterStarted, System::nanoTime);
    }

    LauncherOutcomeWaitStrategy(
        WaitStrategy launcherVerdict,
        WaitStrategy afterStarted,
        LongSupplier nanoTime
    ) {
        this.launcherVerdict = launcherVerdict;
        this.afterStarted = afterStarted;
        this.nanoTime = nanoTime;
    }

    @Override
    protected void waitUntilReady() {
        // Read before the verdict wait, so that wait spends the same budget: with three minutes
        // and a verdict after 40 seconds, the second phase gets 140 seconds.
        long deadline = nanoTime.getAsLong() + startupTimeout.toNanos();

        launcherVerdict.withStartupTimeout(startupTimeout).waitUntilReady(waitStrategyTarget);

        String output = waitStrategyTarget.getLogs();

        if (!launcherSaidStarted(output)) {
            throw new ContainerLaunchException(
                "Traffic Parrot did not start. Its launcher printed:\n" + output);
        }

        // Clamped at zero, so a verdict that came after the deadline gives the second phase a zero
        // timeout, not a negative Duration.
        Duration left = Duration.ofNanos(Math.max(0, deadline - nanoTime.getAsLong()));

        afterStarted.withStartupTimeout(left).waitUntilReady(waitStrategyTarget);
    }

    /**
     * Only the first verdict line decides, so a started line after an earlier problem line still
     * fails. No verdict line at all also yields false.
     */
    private static boolean launcherSaidStarted(String output) {
        return output.lines()
            .filter(line -> line.matches(VERDICT_LINE))
            .findFirst()
            .map(verdict -> verdict.startsWith(STARTED))
            .orElse(false);
    }
}
