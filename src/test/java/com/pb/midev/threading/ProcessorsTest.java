/*
 * Tests the response processors by driving them with the `run` helper from
 * ThreadedRequestRunnerTest, which uses an echo executor on one pool thread. Printed output is
 * captured in an in-memory byte buffer and compared to expected lines joined with the platform
 * line separator. The chaining tests use recording processors that log each lifecycle call into a
 * shared list. The close tests wrap the buffer in streams that only note whether `close` reached
 * them.
 */
package com.pb.midev.threading;

import static com.pb.midev.threading.ThreadedRequestRunnerTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pb.midev.threading.processor.AbstractPrintingResponseProcessor;
import com.pb.midev.threading.processor.ChainingResponseProcessor;
import com.pb.midev.threading.processor.IntervalThroughputProcessor;
import com.pb.midev.threading.processor.StringOutputProcessor;
import com.pb.midev.threading.processor.ThroughputProcessor;
import com.pb.midev.threading.provider.RequestProvider;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class ProcessorsTest {
    /**
     * `println` ends lines with `System.lineSeparator()`, so building expected text from it lets
     * the comparisons hold on any platform.
     */
    private static final String NL = System.lineSeparator();
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    /**
     * Autoflush is on, so each `println` is flushed into `bytes` before the test reads
     * `bytes.toString()`.
     */
    private final PrintStream out = new PrintStream(bytes, true);

    private static IRequestProvider<String> provider(String... requests) {
        return new RequestProvider<>(Arrays.asList(requests));
    }

    @Test
    void stringOutputPrintsOneLinePerResponse() {
        run(provider("a", "b", "c"), new StringOutputProcessor<>(out));
        // Exact equality checks both one line per response and their order; the order holds
        // because `run` uses a single pool thread.
        assertEquals("a" + NL + "b" + NL + "c" + NL, bytes.toString());
    }

    @Test
    void throughputPrintsTheTotalAndRateOnStopping() {
        run(provider("a", "b", "c"), new ThroughputProcessor<>(out));
        String text = bytes.toString();
        assertTrue(text.contains("Total requests processed: 3" + NL), text);
        // `(?s)` lets `.*` span the earlier lines, and the pattern must end at the separator, so
        // the rate line has to be the last thing printed. `[0-9.E]+` accepts plain decimals as
        // well as exponent forms such as `1.5E7`.
        assertTrue(text.matches("(?s).*Throughput was [0-9.E]+ requests per second\\." + NL), text);
    }

    @Test
    @Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void intervalThroughputPrintsEachIntervalsCountAndStopsOnClose() throws InterruptedException {
        // A stream that stays open, so that a poller left running after close would still print.
        PrintStream open = new PrintStream(bytes, true) {
            @Override
            public void close() {}
        };
        IntervalThroughputProcessor<String> processor = new IntervalThroughputProcessor<>(50, open);
        // No runner is used here, so the test calls `starting` itself before the `process` calls,
        // in the same order the runner uses.
        processor.starting();
        processor.process("a");
        processor.process("b");
        processor.process("c");
        Pattern line = Pattern.compile("Throughput was [0-9.E]+ requests per second\\. Request Processed: (\\d+)");
        int total = 0;
        // Each printed line reports only its own interval's count, so the loop re-sums every
        // matching line in the whole buffer until the total reaches 3. For example, lines
        // reporting 2 and then 1 end the loop; if that never happens, the timeout fails the test.
        while (total < 3) {
            Thread.sleep(10);
            total = 0;
            for (Matcher matcher = line.matcher(bytes.toString()); matcher.find(); ) {
                total += Integer.parseInt(matcher.group(1));
            }
        }
        processor.close();
        String closed = bytes.toString();
        // After `close`, every line printed must be an interval line, so nothing else (such as a
        // summary) may appear.
        for (String printed : closed.split(NL)) {
            assertTrue(line.matcher(printed).matches(), printed);
        }
        // Waits 500 ms, ten intervals of 50, and requires the buffer to be unchanged, so no poller
        // keeps printing after `close`.
        Thread.sleep(500);
        assertEquals(closed, bytes.toString());
    }

    @Test
    void chainingHandsEveryCallToEveryProcessor() {
        run(provider("a", "b"), new ChainingResponseProcessor<>(new StringOutputProcessor<>(out), new ThroughputProcessor<>(out)));
        // Both processors share `out`, so the string lines appearing before the empty line and the
        // total show that the chain hands each call to its processors in the order given.
        // `startsWith` leaves out the rate line, whose number varies.
        assertTrue(bytes.toString().startsWith("a" + NL + "b" + NL + NL + "Total requests processed: 2" + NL), bytes.toString());
    }

    /**
     * Each lifecycle call is logged as "name call" before the optional throw, so a failing
     * processor's call is still recorded. The exception message is the processor's name, which
     * lets the test tell which throw surfaced.
     */
    private static IResponseProcessor<String> recording(String name, List<String> calls, boolean fails) {
        Consumer<String> record = call -> {
            calls.add(name + " " + call);
            if (fails) {
                throw new IllegalStateException(name);
            }
        };
        return new IResponseProcessor<String>() {
            @Override
            public void starting() {
                record.accept("starting");
            }

            @Override
            public void process(String response) {
                record.accept(response);
            }

            @Override
            public void stopping() {
                record.accept("stopping");
            }

            @Override
            public void close() {
                record.accept("close");
            }
        };
    }

    @Test
    void chainingGoesOnAfterAThrowAndRethrowsTheFirst() {
        List<String> calls = new ArrayList<>();
        ChainingResponseProcessor<String> chain = new ChainingResponseProcessor<>(
                recording("first", calls, true), recording("second", calls, true), recording("third", calls, false));
        List<Runnable> steps = Arrays.asList(chain::starting, () -> chain.process("r"), chain::stopping, chain::close);
        for (Runnable step : steps) {
            // Both "first" and "second" throw on every step, and the message is always "first", so
            // the chain rethrows the first exception rather than a later one.
            assertEquals("first", assertThrows(IllegalStateException.class, step::run).getMessage());
        }
        List<String> expected = new ArrayList<>();
        for (String call : Arrays.asList("starting", "r", "stopping", "close")) {
            for (String name : Arrays.asList("first", "second", "third")) {
                expected.add(name + " " + call);
            }
        }
        // The twelve expected entries, each call passed to first, second and third in turn, show
        // that the chain keeps calling later processors after a throw.
        assertEquals(expected, calls);
    }

    /**
     * `FilterOutputStream` passes writes on to `bytes`, but its overridden `close` only sets the
     * flag. This shows whether a processor closed the stream it was handed without actually
     * closing the buffer.
     */
    private PrintStream closeTracking(AtomicBoolean closed) {
        return new PrintStream(new FilterOutputStream(bytes) {
            @Override
            public void close() {
                closed.set(true);
            }
        }, true);
    }

    @Test
    void aCallersPrintingProcessorPrintsItsSummaryAndClosesItsOwnStream() {
        AtomicBoolean closed = new AtomicBoolean();
        // `process` only counts responses, and the summary prints through `outputSummaryDetails`.
        // The exact "Seen: 2" text shows the base class adds nothing else to this buffer.
        run(provider("a", "b"), new AbstractPrintingResponseProcessor<String>(closeTracking(closed)) {
            private int m_count;

            @Override
            public void process(String response) {
                m_count++;
            }

            @Override
            protected void outputSummaryDetails() {
                getOutputStream().println("Seen: " + m_count);
            }
        });
        assertEquals("Seen: 2" + NL, bytes.toString());
        assertTrue(closed.get());

        // A processor on System.out leaves it open.
        AtomicBoolean consoleClosed = new AtomicBoolean();
        PrintStream console = System.out;
        // `System.out` is swapped before the no-argument processor is built, so that processor
        // uses the tracking stream. The `finally` block restores the real console even if `close`
        // throws.
        System.setOut(closeTracking(consoleClosed));
        try {
            new StringOutputProcessor<String>().close();
        } finally {
            System.setOut(console);
        }
        // Closing a processor made on `System.out` must leave that stream open.
        assertFalse(consoleClosed.get());
    }
}
