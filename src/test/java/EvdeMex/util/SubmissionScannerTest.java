/*
 * Checks that scanAsync scans a folder other than the working one and calls its finish callback on
 * a thread other than the caller's.
 */
package EvdeMex.util;

import static EvdeMex.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SubmissionScannerTest {
    @Test
    void scanAsyncReadsAnotherFolderOnAThreadOfItsOwn(@TempDir Path folder) throws Exception {
        write(folder.resolve("v13.txt").toString(), resource("validation-1.3.txt", StandardCharsets.UTF_8), StandardCharsets.UTF_8);
        // Thread-safe lists and a latch are used because the callbacks run on the scanning thread.
        List<String> found = new CopyOnWriteArrayList<>();
        List<Thread> threads = new CopyOnWriteArrayList<>();
        CountDownLatch done = new CountDownLatch(1);

        new SubmissionScanner(report -> found.add(report.getPath()), false).scanAsync(folder.toString(), () -> {
            threads.add(Thread.currentThread());
            done.countDown();
        });

        assertTrue(done.await(60, TimeUnit.SECONDS));
        assertNotSame(Thread.currentThread(), threads.get(0));
        // The reported path is the folder joined with the file name, as given to scanAsync.
        assertEquals(List.of(folder.resolve("v13.txt").toString()), found);
    }
}
