package com.pb.midev.threading.example;

import com.pb.midev.threading.IRequestExecutor;
import com.pb.midev.threading.ThreadedRequestRunner;
import com.pb.midev.threading.processor.ChainingResponseProcessor;
import com.pb.midev.threading.processor.StringOutputProcessor;
import com.pb.midev.threading.processor.ThroughputProcessor;
import com.pb.midev.threading.provider.CSVRequestProvider;
import com.pb.midev.threading.provider.CountBoundedProvider;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The README's example, playing a caller's part: reads the "text" column of a CSV file, takes
 * count requests from it and prints the SHA-256 digest of each, computed on the given threads.
 * Arguments: csv path, count, threads.
 */
public final class DigestExample {
    private DigestExample() {}

    public static void main(String[] args) {
        CSVRequestProvider<String> csv = new CSVRequestProvider<>(new File(args[0]), record -> record.get("text"));
        ThreadedRequestRunner.run(new CountBoundedProvider<>(csv, Long.parseLong(args[1])),
                new DigestExecutor(),
                new ChainingResponseProcessor<>(new StringOutputProcessor<>(), new ThroughputProcessor<>()),
                Integer.parseInt(args[2]));
    }

    private static final class DigestExecutor implements IRequestExecutor<String, String> {
        @Override
        public String execute(String request) {
            try {
                // One digest per call, since execute runs on every pool thread at once.
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(request.getBytes(StandardCharsets.UTF_8));
                return request + " " + String.format("%064x", new BigInteger(1, digest));
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void close() {}
    }
}
