/*
 * Tests the wait strategy that, once its first phase is over, reads the container log for a
 * verdict and then hands any remaining time to a second phase. Both phases are FinishedWait
 * objects that return at once and keep the timeout they were given. The clock answers 0 and then
 * the chosen delay, so the strategy sees exactly that much time pass. waitWith builds the strategy
 * with a three-minute timeout and a target that offers only fixed log text, so each case changes
 * just the log and the elapsed seconds.
 */
package com.valtevex.testcontainers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.List;

import com.github.dockerjava.api.command.InspectContainerResponse;
import org.junit.jupiter.api.Test;
import org.testcontainers.containers.ContainerLaunchException;
import org.testcontainers.containers.wait.strategy.WaitStrategy;
import org.testcontainers.containers.wait.strategy.WaitStrategyTarget;

class LauncherOutcomeWaitStrategyTest {

    /**
     * The whole startup budget; what the second phase gets is this minus the time the clock
     * reports.
     */
    private static final Duration TIMEOUT = Duration.ofMinutes(3);

    /** A phase that is over at once and records the timeout it was given. */
    private static final class FinishedWait implements WaitStrategy {

        /** Null while the phase has not been given a timeout. */
        Duration timeout;

        @Override
        public void waitUntilReady(WaitStrategyTarget target) {
        }

        @Override
        public WaitStrategy withStartupTimeout(Duration timeout) {
            // Keeping the value lets the tests see what share of the budget the strategy passed
            // on; null means it never got that far.
            this.timeout = timeout;
            return this;
        }
    }

    /** The verdict wait itself is done; the strategy reads the log it left behind. */
    private final FinishedWait verdictArrived = new FinishedWait();

    /**
     * JUnit Jupiter makes a new test instance for each method, so this starts at null in every
     * test.
     */
    private final FinishedWait afterStarted = new FinishedWait();

    private void waitWith(String logs, long verdictAfterSeconds) {
        // Two clock readings in nanoseconds, 0 and then the delay: 40 seconds gives
        // 40_000_000_000, so the strategy measures 40 seconds between them.
        long[] readings = {0, Duration.ofSeconds(verdictAfterSeconds).toNanos()};
        // The counter is an array so the clock lambda can advance it; a third reading would run
        // past the end of readings and throw.
        int[] calls = {0};
        new LauncherOutcomeWaitStrategy(verdictArrived, afterStarted, () -> readings[calls[0]++])
            .withStartupTimeout(TIMEOUT)
            .waitUntilReady(new WaitStrategyTarget() {
                @Override
                public List<Integer> getExposedPorts() {
                    return List.of();
                }

                @Override
                public InspectContainerResponse getContainerInfo() {
                    // The target gives no container info and no ports, so only getLogs matters to
                    // these cases.
                    return null;
                }

                @Override
                public String getLogs() {
                    return logs;
                }
            });
    }

    @Test
    void startedLineGivesTheSecondPhaseWhatIsLeftOfTheTimeout() {
        // The verdict comes after 40 of 180 seconds, so 180 - 40 = 140 seconds remain for the
        // second phase.
        waitWith("booting\n" + LauncherOutcomeWaitStrategy.STARTED + "ports)\n", 40);
        assertEquals(Duration.ofSeconds(140), afterStarted.timeout);

        // At 200 seconds the budget is already spent, and the second phase must get zero rather
        // than a negative duration.
        waitWith(LauncherOutcomeWaitStrategy.STARTED + "ports)\n", 200);
        assertEquals(Duration.ZERO, afterStarted.timeout);
    }

    @Test
    void firstProblemLineOrNoVerdictFailsWithTheWholeLog() {
        // The problem line comes before the started line, so the first verdict in the log decides
        // and the start fails.
        String problemThenStarted = "booting\n" + LauncherOutcomeWaitStrategy.PROBLEM_STARTING
            + "3 seconds\n" + LauncherOutcomeWaitStrategy.STARTED + "ports)\n";
        ContainerLaunchException problem = assertThrows(
            ContainerLaunchException.class, () -> waitWith(problemThenStarted, 3));
        // The message must end with the whole log, not just the problem line.
        assertTrue(problem.getMessage().endsWith(problemThenStarted));

        // A log with no verdict line fails as well, and the null check below confirms that the
        // second phase never got a timeout.
        assertThrows(ContainerLaunchException.class, () -> waitWith("booting\n", 3));
        assertNull(afterStarted.timeout);
    }
}
