/*
 * Runs every request from a provider through an executor on a fixed pool of threads and hands each
 * result to an optional response processor. run builds a throttled pool wrapped in a completion
 * service. runTest then starts a generator thread that pulls requests and submits tasks, and a
 * response thread that takes finished results in completion order. The calling thread polls both
 * threads every 500 ms and rethrows the first failure it sees. The two threads share one
 * AtomicLong holding the request total: it starts at Long.MAX_VALUE and is set to the real count
 * once the last request is known, which tells the response thread when to stop.
 */
package com.pb.midev.threading;

import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ThreadedRequestRunner {
    private static final Logger LOGGER = LoggerFactory.getLogger(ThreadedRequestRunner.class);
    private ThreadedRequestRunner() {}

    /**
     * Order is starting, the whole run, stopping, pool shutdown, then closing the provider,
     * executor and processor; the closing step runs even when an earlier step fails.
     * responseProcessor may be null, but provider and executor are closed without a null check.
     * threads must be at least 1, or the pool constructor throws IllegalArgumentException. If
     * cleanup throws, its exception replaces any exception already leaving the inner block.
     */
    public static <T, V> void run(IRequestProvider<T> provider,
                                  IRequestExecutor<T, V> executor,
                                  IResponseProcessor<V> responseProcessor,
                                  int threads) {
        try {
            ExecutorService baseExecutor = createBlockingExecutor(threads);

            try {
                ExecutorCompletionService<V> completionService = new ExecutorCompletionService<>(baseExecutor);
                if (responseProcessor != null) {
                    responseProcessor.starting();
                }

                ThreadedRequestRunner.runTest(completionService, provider, executor, responseProcessor);

                // Reached only when runTest returns normally, so a failed run gets close without
                // stopping.
                if (responseProcessor != null) {
                    responseProcessor.stopping();
                }
            }
            finally {
                ThreadedRequestRunner.shutdownExecutor(baseExecutor);
            }
        } finally {
            cleanup(provider, executor, responseProcessor);
        }
    }

    /**
     * shutdownNow interrupts the workers and drops queued tasks; after a normal run the response
     * thread has already taken every result, so nothing is left queued. Waits up to 10 minutes for
     * the workers to end.
     */
    private static void shutdownExecutor(ExecutorService service) throws IllegalStateException {
        service.shutdownNow();
        boolean shutdownProperly = false;
        try {
            shutdownProperly = service.awaitTermination(10, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            // Keeps the flag, so the caller still sees the interrupt.
            Thread.currentThread().interrupt();
        }

        // The flag stays false both on timeout and on interrupt, so an interrupted wait also ends
        // in this exception.
        if (!shutdownProperly) {
            throw new IllegalStateException("Unable to shutdown executor service.");
        }
    }

    /**
     * The suffix is appended straight onto the default name, giving for example
     * "pool-1-thread-1ThreadedRequestRunner - request executor".
     */
    private static ExecutorService createBlockingExecutor(int numberOfThreads) {
        return new BlockingExecutor(numberOfThreads, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = Executors.defaultThreadFactory().newThread(r);
                thread.setName(thread.getName() + "ThreadedRequestRunner - request executor");
                return thread;
            }
        });
    }

    /**
     * Tries all three closes and keeps only the first RuntimeException, rethrowing it at the end.
     * For example, if provider.close and executor.close both throw, the executor and processor are
     * still closed and the provider's exception is rethrown. An Error is not caught and skips the
     * remaining closes.
     */
    private static <T, V> void cleanup(IRequestProvider<T> provider, IRequestExecutor<T, V> executor,
                                       IResponseProcessor<V> responseProcessor) {
        RuntimeException firstException = null;
        try {
            provider.close();
        } catch (RuntimeException e) {
            firstException = e;
        }

        try {
            executor.close();
        } catch (RuntimeException e) {
            if (firstException == null) {
                firstException = e;
            }
        }

        try {
            if (responseProcessor != null) {
                responseProcessor.close();
            }
        } catch (RuntimeException e) {
            if (firstException == null) {
                firstException = e;
            }
        }

        if (firstException != null) {
            throw firstException;
        }
    }

    private static <T, V> void runTest(ExecutorCompletionService<V> completionService,
                                       IRequestProvider<T> provider,
                                       IRequestExecutor<T, V> executor,
                                       IResponseProcessor<V> responseProcessor) {
        // Long.MAX_VALUE means the total is not yet known, so the response loop keeps taking
        // results until the submitter stores the real count.
        AtomicLong requestGenerationCount = new AtomicLong(Long.MAX_VALUE);
        AtomicReference<Throwable> requestGeneratorException = new AtomicReference<>();
        // The RequestSubmitter constructor runs here on the calling thread and already pulls the
        // first request from the provider.
        Thread requestGenerationThread = new Thread(new RequestSubmitter<>(completionService, provider, executor,
                requestGenerationCount));
        requestGenerationThread.setName("ThreadedRequestRunner - request generator");
        // Stores the failure so the polling loop below can rethrow it on the calling thread.
        requestGenerationThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                requestGeneratorException.set(e);
            }
        });
        requestGenerationThread.start();

        AtomicReference<Throwable> responseProcessorException = new AtomicReference<>();
        Thread responseProcessingThread = new Thread(new ResponseProcessor<>(completionService, responseProcessor,
                requestGenerationCount));
        responseProcessingThread.setName("ThreadedRequestRunner - response processor");
        responseProcessingThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                responseProcessorException.set(e);
            }
        });
        responseProcessingThread.start();

        try {
            boolean threadsRunning = true;
            // Example: if the executor throws on a task, the response thread dies with an
            // IllegalStateException. The next pass rethrows it wrapped, and the finally interrupts
            // the generator if it is still submitting.
            while (threadsRunning) {
                // Read before the checks, so the last pass still sees a failure stored just
                // before both threads ended.
                threadsRunning = requestGenerationThread.isAlive() || responseProcessingThread.isAlive();
                Throwable requestGenerationError = requestGeneratorException.get();
                if (requestGenerationError != null) {
                    throw new IllegalStateException("Exception during request generation.", requestGenerationError);
                }

                Throwable responseProcessorError = responseProcessorException.get();
                if (responseProcessorError != null) {
                    throw new IllegalStateException("Exception during response processing.", responseProcessorError);
                }

                if (threadsRunning) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        // Keeps the flag for the caller and ends the run; the finally stops both threads.
                        Thread.currentThread().interrupt();
                        throw new IllegalStateException("Interrupted while waiting for the run to end.", e);
                    }
                }
            }
        } finally {
            // Interrupts without joining. A response thread blocked in take, or a generator
            // blocked on the throttle, wakes and ends with its own IllegalStateException, which
            // the handlers store but nothing reads afterwards.
            if (requestGenerationThread.isAlive()) {
                requestGenerationThread.interrupt();
            }

            if (responseProcessingThread.isAlive()) {
                responseProcessingThread.interrupt();
            }
        }
    }

    /**
     * Binds one request to the shared executor. An exception from execute reaches the response
     * thread as an ExecutionException from Future.get.
     */
    private static class TaskCallable<T, V> implements Callable<V> {
        private final IRequestExecutor<T, V> m_executor;
        private final T m_request;

        TaskCallable(T request, IRequestExecutor<T, V> executor) {
            m_request = request;
            m_executor = executor;
        }

        @Override
        public V call() throws Exception {
            return m_executor.execute(m_request);
        }
    }

    /**
     * Runs on the generator thread. The total is published as soon as the last request is pulled,
     * before that request is submitted. With 3 requests, the third next() leaves hasNext false, so
     * 3 is stored; the response loop then stops after its third result.
     */
    private static class RequestSubmitter<T, V> implements Runnable {
        private final ExecutorCompletionService<V> m_completionService;
        private final RequestProviderWithHasNext<T> m_provider;
        private final IRequestExecutor<T, V> m_executor;
        private final AtomicLong m_requestGenerationCount;
        /**
         * Touched only by the generator thread.
         */
        private long m_currentCount;

        RequestSubmitter(ExecutorCompletionService<V> completionService, IRequestProvider<T> provider,
                                IRequestExecutor<T, V> executor, AtomicLong requestGenerationCount) {
            m_completionService = completionService;
            m_provider = new RequestProviderWithHasNext<>(provider);
            m_executor = executor;
            m_requestGenerationCount = requestGenerationCount;
            // The first request is already fetched here, on the calling thread, so an empty
            // provider publishes the total 0 before the response thread can start waiting.
            if (!m_provider.hasNext()) {
                m_requestGenerationCount.set(0);
            }
        }

        @Override
        public void run() {
            while (m_provider.hasNext()) {
                T current = m_provider.next();
                m_currentCount++;
                if (!m_provider.hasNext()) {
                    m_requestGenerationCount.set(m_currentCount);
                }

                // May block inside BlockingExecutor.execute once the throttle's permits are used
                // up.
                m_completionService.submit(new TaskCallable<>(current, m_executor));
            }

            LOGGER.info("Stopped Request Submitter Thread. Total Requests: " + m_currentCount);
        }
    }

    /**
     * A one-ahead buffer over a provider: it always holds the next request, so hasNext can be
     * answered without consuming one. Because null marks the end, a provider cannot yield null as
     * a real request.
     */
    private static class RequestProviderWithHasNext<T> implements IRequestProvider<T>, Iterator<T> {
        private final IRequestProvider<T> m_baseProvider;
        /**
         * The request the next call to next() returns; null once the base provider is exhausted.
         */
        private T m_nextRequest;

        private RequestProviderWithHasNext(IRequestProvider<T> baseProvider) {
            m_baseProvider = baseProvider;
            populateNext();
        }

        @Override
        public boolean hasNext() {
            return m_nextRequest != null;
        }

        @Override
        public T next() {
            T current = m_nextRequest;
            // Pulls the following request before returning the current one, so a hasNext call
            // straight afterwards tells whether current was the last.
            populateNext();
            return current;
        }

        @Override
        public void close() {
            m_baseProvider.close();
        }

        private void populateNext() {
            m_nextRequest = m_baseProvider.next();
        }
    }

    /**
     * Consumes results in completion order, not submission order. The first failed task, or an
     * interrupt, ends this thread with an IllegalStateException.
     */
    private static class ResponseProcessor<V> implements Runnable {
        private final ExecutorCompletionService<V> m_completionService;
        private final IResponseProcessor<V> m_responseProcessor;
        private final AtomicLong m_requestGenerationCount;
        /**
         * Counts results taken, including when no processor is set; touched only by this thread.
         */
        private long m_responseCount;

        ResponseProcessor(ExecutorCompletionService<V> completionService, IResponseProcessor<V> responseProcessor,
                                 AtomicLong requestGenerationCount) {
            m_completionService = completionService;
            m_responseProcessor = responseProcessor;
            m_requestGenerationCount = requestGenerationCount;
        }

        @Override
        public void run() {
            // Compared against the live total on each pass. With an empty provider the total was
            // set to 0 before this thread started, so the loop does not run.
            while (m_responseCount < m_requestGenerationCount.get()) {
                try {
                    // take blocks until some task finishes; get rethrows a task's failure wrapped
                    // in ExecutionException.
                    V result = m_completionService.take().get();
                    if (m_responseProcessor != null) {
                        m_responseProcessor.process(result);
                    }

                    m_responseCount++;
                } catch (InterruptedException | ExecutionException e) {
                    throw new IllegalStateException("Error processing responses", e);
                }
            }

            LOGGER.info("Stopped ResponseProcessor Thread. Total Responses: " + m_responseCount);
        }
    }

    /**
     * A fixed pool with an unbounded queue, plus a semaphore that caps tasks submitted but not yet
     * finished at threads × 5. With 4 threads that is 20 permits: 4 tasks running and up to 16
     * queued, and the 21st submit blocks until one finishes.
     */
    private static class BlockingExecutor extends ThreadPoolExecutor {
        private static final int THROTTLE_MULTIPLIER = 5;

        private final Semaphore m_throttle;

        BlockingExecutor(int numberOfThreads, ThreadFactory factory) {
            super(
                numberOfThreads,
                numberOfThreads,
                0L,
                TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(),
                factory
            );

            int permits = numberOfThreads * THROTTLE_MULTIPLIER;
            m_throttle = new Semaphore(permits);
        }

        /**
         * ExecutorCompletionService.submit goes through this method, so the generator thread
         * blocks here when no permit is free. If the pool rejects the task, the permit is returned
         * so the count stays balanced.
         */
        public void execute(Runnable command) {
            try {
                m_throttle.acquire();
            } catch (InterruptedException e) {
                throw new IllegalStateException("Interrupted waiting for submit lock.", e);
            }

            try {
                super.execute(command);
            } catch (RuntimeException e) {
                m_throttle.release();
                throw e;
            }
        }

        /**
         * Runs on the worker after every task, including one that threw, so each permit taken in
         * execute is given back exactly once.
         */
        @Override
        protected void afterExecute(Runnable r, Throwable t) {
            super.afterExecute(r, t);
            m_throttle.release();
        }
    }
}
