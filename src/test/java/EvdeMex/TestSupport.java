/*
 * Holds the helpers the test classes import statically. The static block starts the JavaFX runtime
 * the first time the class is used. onFx bridges the test thread to the JavaFX thread: it queues a
 * task with runLater and blocks for its result. The file helpers read test resources and write
 * them into the working folder. The window helpers find buttons and stages by their text and
 * collect dialog messages.
 */
package EvdeMex;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Runs the tests on the JavaFX thread, in the working folder that surefire gives them ("./",
 * where the program looks for its files), with the two kept validation files and their variants.
 */
public class TestSupport {
    public static final Charset UTF_16LE = Charset.forName("UTF-16LE");

    static {
        try {
            // startup throws IllegalStateException when the toolkit already runs; that case is
            // ignored.
            Platform.startup(() -> {});
        } catch (IllegalStateException alreadyStarted) {
        }
        // Without this, closing the last window would end the JavaFX runtime, and closeWindows
        // closes them all.
        Platform.setImplicitExit(false);
    }

    public static <T> T onFx(Callable<T> task) throws Exception {
        FutureTask<T> future = new FutureTask<>(task);
        Platform.runLater(future);
        // get wraps a task's exception in ExecutionException and throws TimeoutException after 60
        // seconds. Calling onFx from the JavaFX thread would wait out that timeout, because the
        // queued task cannot run.
        return future.get(60, TimeUnit.SECONDS);
    }

    public static void clearWorkingFolder() throws IOException {
        // Files.delete fails on a folder that still has entries, so only files and empty folders
        // can be cleared.
        for (File file : new File(".").listFiles())
            Files.delete(file.toPath());
    }

    public static String resource(String name, Charset charset) throws IOException {
        try (InputStream in = TestSupport.class.getResourceAsStream("/" + name)) {
            return new String(in.readAllBytes(), charset);
        }
    }

    public static void write(String name, String text, Charset charset) throws IOException {
        Files.write(Paths.get(name), text.getBytes(charset));
    }

    /** The 1.3 file with one change, signed again as the benchmark program signs it. */
    public static void writeSigned13(String name, String from, String to) throws Exception {
        String text = resource("validation-1.3.txt", StandardCharsets.UTF_8).replace(from, to);
        // Only the text up to and including the first ---- is hashed.
        String signed = text.substring(0, text.indexOf("----") + 4);
        MessageDigest digest = MessageDigest.getInstance("SHA-512");
        // An eight-byte salt goes in ahead of the text; reverseBytes plus the big-endian buffer
        // yield the long's little-endian bytes.
        digest.update(ByteBuffer.allocate(8).putLong(Long.reverseBytes(5009795627304820503L)).array());
        String checksum = HexFormat.of().formatHex(digest.digest(signed.getBytes(StandardCharsets.UTF_8)));
        // Every Checksum1 line is rewritten with the lowercase hex digest.
        write(name, text.replaceAll("Checksum1: \\w+", "Checksum1: " + checksum), StandardCharsets.UTF_8);
    }

    public static Button button(Scene scene, String text) {
        for (Node node : scene.getRoot().lookupAll(".button"))
            if (((Button) node).getText().equals(text))
                return (Button) node;
        // Throws rather than returning null, so a missing button fails the test right there.
        throw new AssertionError("No button " + text);
    }

    public static Stage window(String title) {
        for (Window window : Window.getWindows())
            if (((Stage) window).getTitle().equals(title))
                return (Stage) window;
        // No open window has that exact title.
        return null;
    }

    /** The messages shown in the open windows, which are then all closed. */
    public static List<String> closeWindows() throws Exception {
        return onFx(() -> {
            List<String> messages = new ArrayList<>();
            // Iterates a copy because closing a window removes it from the live list.
            for (Window window : new ArrayList<>(Window.getWindows())) {
                // Only Text nodes directly under a window's root are collected.
                for (Node node : window.getScene().getRoot().getChildrenUnmodifiable())
                    if (node instanceof Text)
                        messages.add(((Text) node).getText());
                ((Stage) window).close();
            }
            return messages;
        });
    }
}
