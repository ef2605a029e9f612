/*
 * Tests `ThreadedRequestRunner.run`, which takes a provider, an executor, an optional processor
 * and a thread count, and supplies the `run` and `runAll` helpers the other tests use. An echo
 * executor answers each request with itself and records thread names. A wrapped provider and a
 * recording processor log their lifecycle calls into one events list. Tests check that order, the
 * pool size and thread names, a rejected thread count, a missing processor, empty input and a
 * failed request.
 */
package com.pb.midev.threading;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pb.midev.threading.processor.AbstractResponseProcessor;
import com.pb.midev.threading.provider.RequestProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class ThreadedRequestRunnerTest {
    /**
     * Events may be added from the runner's threads while the test reads them, so the list is
     * synchronized.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private final EchoExecutor executor = new EchoExecutor(events);

    /** A caller's executor: answers each request with itself and fails on one that starts with "boom". */
    static final class EchoExecutor implements IRequestExecutor<String, String> {
        /**
         * Both sets are concurrent because `execute` runs on several pool threads at once.
         */
        final Set<String> executed = ConcurrentHashMap.newKeySet();
        final Set<String> threads = ConcurrentHashMap.newKeySet();
        private final List<String> events;

        EchoExecutor(List<String> events) {
            this.events = events;
        }

        @Override
        public String execute(String request) {
            // The thread name is recorded before the failure check, so threads that ran a failing
            // request are counted too.
            threads.add(Thread.currentThread().getName());
            if (request.startsWith("boom")) {
                throw new IllegalStateException(request);
            }
            executed.add(request);
            return request;
        }

        @Override
        public void close() {
            events.add("executor closed");
        }
    }

    /** Runs the provider's requests through the runner on one pool thread, so responses keep their order. */
    static void run(IRequestProvider<String> provider, IResponseProcessor<String> processor) {
        // A thread count of 1 keeps responses in request order. The executor gets its own
        // throwaway event list, so its close is not logged into any test's events.
        ThreadedRequestRunner.run(provider, new EchoExecutor(new ArrayList<>()), processor, 1);
    }

    static List<String> runAll(IRequestProvider<String> provider) {
        List<String> responses = new ArrayList<>();
        run(provider, new AbstractResponseProcessor<String>() {
            @Override
            public void process(String response) {
                responses.add(response);
            }
        });
        return responses;
    }

    /**
     * `next` delegates to the list provider, while `close` only logs "provider closed" to the
     * shared events.
     */
    private IRequestProvider<String> provider(String... requests) {
        RequestProvider<String> base = new RequestProvider<>(Arrays.asList(requests));
        return new IRequestProvider<String>() {
            @Override
            public String next() {
                return base.next();
            }

            @Override
            public void close() {
                events.add("provider closed");
            }
        };
    }

    private final Set<String> processThreads = ConcurrentHashMap.newKeySet();
    private final IResponseProcessor<String> recorder = new IResponseProcessor<String>() {
        @Override
        public void starting() {
            events.add("starting");
        }

        @Override
        public void process(String response) {
            // Records the thread of each `process` call, so the test can count how many threads
            // delivered responses.
            processThreads.add(Thread.currentThread().getName());
            events.add("process " + response);
        }

        @Override
        public void stopping() {
            events.add("stopping");
        }

        @Override
        public void close() {
            events.add("close");
        }
    };

    /**
     * Builds the expected events: the given ones, followed by the closes in the order provider,
     * executor, processor.
     */
    private List<String> closes(String... before) {
        List<String> expected = new ArrayList<>(Arrays.asList(before));
        expected.addAll(Arrays.asList("provider closed", "executor closed", "close"));
        return expected;
    }

    @Test
    void runsEveryRequestOnThePoolAndHandsEachResponseOnceInOrder() {
        String[] requests = new String[50];
        List<String> processed = new ArrayList<>();
        for (int i = 0; i < requests.length; i++) {
            requests[i] = "r" + i;
            processed.add("process r" + i);
        }

        ThreadedRequestRunner.run(provider(requests), executor, recorder, 4);

        // Event 0 is "starting" and events 1 to 50 are the process calls. They are sorted before
        // comparing because four pool threads may finish requests in any order, so each response
        // is checked to be handed on exactly once.
        List<String> seen = new ArrayList<>(events.subList(1, 51));
        Collections.sort(seen);
        Collections.sort(processed);
        assertEquals(processed, seen);
        assertEquals(Collections.singletonList("starting"), events.subList(0, 1));
        // From index 51 on, the events must be "stopping" followed by the three closes.
        assertEquals(closes("stopping"), events.subList(51, events.size()));
        // Although requests run on up to four pool threads, every `process` call runs on one
        // thread.
        assertEquals(1, processThreads.size());
        assertTrue(executor.threads.size() <= 4);
        // Pool thread names must end with "ThreadedRequestRunner - request executor".
        executor.threads.forEach(name -> assertTrue(name.endsWith("ThreadedRequestRunner - request executor"), name));
    }

    @Test
    void threadsOfZeroThrowsAndStillClosesAll() {
        assertThrows(IllegalArgumentException.class,
                () -> ThreadedRequestRunner.run(provider("a"), executor, recorder, 0));
        // A thread count of 0 throws without calling "starting", yet the provider, executor and
        // processor are all still closed.
        assertEquals(closes(), events);
    }

    @Test
    void runsWithoutAProcessor() {
        // With a null processor the requests still run. Only the provider and executor closes
        // appear in the events.
        ThreadedRequestRunner.run(provider("a", "b"), executor, null, 2);
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), executor.executed);
        assertEquals(Arrays.asList("provider closed", "executor closed"), events);
    }

    @Test
    @Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void anEmptyProviderReturnsAndClosesAll() {
        ThreadedRequestRunner.run(provider(), executor, recorder, 2);
        // An empty provider still gets "starting" and "stopping", then all three closes.
        assertEquals(closes("starting", "stopping"), events);
    }

    @Test
    @Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void aFailedRequestEndsTheRunAndStillClosesAll() {
        IllegalStateException e = assertThrows(IllegalStateException.class,
                () -> ThreadedRequestRunner.run(provider("a", "b", "boom"), executor, recorder, 2));
        // The "boom" request makes `execute` throw, and the runner raises its own
        // `IllegalStateException` with this message.
        assertEquals("Exception during response processing.", e.getMessage());
        // Only the last three events are checked, since how many requests ran before the failure
        // can vary across the two threads.
        assertEquals(closes(), events.subList(events.size() - 3, events.size()));
    }
}
