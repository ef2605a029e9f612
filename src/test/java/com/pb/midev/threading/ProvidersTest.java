/*
 * Tests the request providers, mostly by draining them with `runAll`. `runAll` runs a provider
 * through the runner on one pool thread with the echo executor, so its result lists the requests
 * in the order `next` handed them out. The tests cover the list, rewindable, looping and CSV
 * providers, and the count and time bounds that wrap an endless loop.
 */
package com.pb.midev.threading;

import static com.pb.midev.threading.ThreadedRequestRunnerTest.runAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pb.midev.threading.provider.CSVRequestProvider;
import com.pb.midev.threading.provider.CountBoundedProvider;
import com.pb.midev.threading.provider.LoopRequestProvider;
import com.pb.midev.threading.provider.RequestProvider;
import com.pb.midev.threading.provider.RewindableRequestProvider;
import com.pb.midev.threading.provider.TimeBoundedProvider;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

class ProvidersTest {
    private static RewindableRequestProvider<String> rewindable(String... requests) {
        return new RewindableRequestProvider<>(Arrays.asList(requests));
    }

    @Test
    void listProviderHandsOutTheListOnce() {
        assertEquals(Arrays.asList("a", "b", "c"), runAll(new RequestProvider<>(Arrays.asList("a", "b", "c"))));
    }

    @Test
    void rewindableStartsTheListAgain() {
        RewindableRequestProvider<String> provider = rewindable("a", "b");
        assertEquals(Arrays.asList("a", "b"), runAll(provider));
        // Once drained, `next` returns null.
        assertNull(provider.next());
        // `runAll` has already closed the provider through the runner, yet `rewind` still lets it
        // hand out the same list again.
        provider.rewind();
        assertEquals(Arrays.asList("a", "b"), runAll(provider));
    }

    @Test
    void loopMakesItsNumberOfPasses() {
        // A pass count of 3 rewinds the inner list after each pass, giving a, b three times over.
        assertEquals(Arrays.asList("a", "b", "a", "b", "a", "b"), runAll(new LoopRequestProvider<>(rewindable("a", "b"), 3)));
    }

    @Test
    void countBoundsAnEndlessLoopAndStaysNull() {
        // With a pass count of 0 the loop never ends, so only the bound of 5 stops it, after a, b,
        // a, b, a.
        CountBoundedProvider<String> provider = new CountBoundedProvider<>(new LoopRequestProvider<>(rewindable("a", "b"), 0), 5);
        assertEquals(Arrays.asList("a", "b", "a", "b", "a"), runAll(provider));
        assertNull(provider.next());
    }

    /**
     * `java.util.Timer` names its default threads "Timer-" followed by a number, so this returns a
     * snapshot of the live timer threads.
     */
    private static Set<Thread> timerThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().startsWith("Timer-")).collect(Collectors.toSet());
    }

    @Test
    @Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void timeBoundsAnEndlessLoopAndCloseStopsTheTimer() throws InterruptedException {
        Set<Thread> before = timerThreads();
        long start = System.nanoTime();
        TimeBoundedProvider<String> provider = new TimeBoundedProvider<>(new LoopRequestProvider<>(rewindable("a"), 0), 300);
        assertFalse(runAll(provider).isEmpty());
        // At least 300,000,000 ns (300 ms) must pass before the provider runs dry, so the loop
        // runs for the whole bound.
        assertTrue(System.nanoTime() - start >= 300_000_000L);
        // The runner closed the provider, so its timer thread ends while the provider is still held.
        while (!before.containsAll(timerThreads())) {
            Thread.sleep(10);
        }
        assertNull(provider.next());
    }

    @Test
    void csvSkipsTheHeaderAndStartsOverAtTheEnd(@TempDir Path dir) throws IOException {
        File file = dir.resolve("requests.csv").toFile();
        // The first line is the header, followed by two records.
        Files.write(file.toPath(), Arrays.asList("name,size", "x,1", "y,2"));
        // Each record is mapped through its header names, so "x,1" becomes "x1".
        CSVRequestProvider<String> csv = new CSVRequestProvider<>(file, record -> record.get("name") + record.get("size"));
        // After "y2" the provider starts over at "x1" without returning the header again. Only the
        // count bound of 5 ends it.
        assertEquals(Arrays.asList("x1", "y2", "x1", "y2", "x1"), runAll(new CountBoundedProvider<>(csv, 5)));
    }

    @Test
    void csvRefusesAFileItCannotRead(@TempDir Path dir) {
        // The constructor rejects a file that does not exist with `IllegalArgumentException`.
        assertThrows(IllegalArgumentException.class,
                () -> new CSVRequestProvider<String>(dir.resolve("missing.csv").toFile(), record -> record.get(0)));
    }
}
