package com.obterel;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * A socat pseudo-terminal pair: a serial link whose two ends are the links {@link #a} and {@link #b}.
 */
public final class PtyPair implements AutoCloseable {
    private final Path dir;
    private final Process socat;
    public final String a;
    public final String b;

    public PtyPair() throws IOException, InterruptedException {
        this(null);
    }

    /**
     * @param linkA where end {@link #a} is linked, e.g. /dev/ttyUSB0 for the FT230X entry of stubs/with-device;
     *              null for a private link
     */
    public PtyPair(String linkA) throws IOException, InterruptedException {
        dir = Files.createTempDirectory("pty");
        a = linkA != null ? linkA : dir.resolve("a").toString();
        b = dir.resolve("b").toString();
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + a, "pty,raw,echo=0,link=" + b)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Waits up to 5 s (100 × 50 ms) for socat to create both links.
        for (int i = 0; i < 100 && !(Files.exists(Path.of(a)) && Files.exists(Path.of(b))); i++)
            Thread.sleep(50);
        if (!Files.exists(Path.of(b)))
            throw new IOException("socat did not create the pseudo-terminal pair");
    }

    @Override
    public void close() throws IOException, InterruptedException {
        socat.destroy();
        // socat has exited before its links are deleted.
        socat.waitFor();
        // A given link such as /dev/ttyUSB0 lies outside dir, so it is removed on its own.
        Files.deleteIfExists(Path.of(a));
        try (Stream<Path> files = Files.walk(dir)) {
            // Reverse order deletes entries before the directories that hold them.
            for (Path p : (Iterable<Path>) files.sorted(Comparator.reverseOrder())::iterator)
                Files.deleteIfExists(p);
        }
    }
}
