/*
 * Drives the computations window end to end. Setup writes the kept validation files, changed
 * copies and a plain text file into the working folder. It then opens the window on the JavaFX
 * thread and waits for the background scan. Each row is flattened into one string keyed by file
 * name, so a test can compare the whole table at once. The tests cover listing and refresh, the
 * submit button's refusals, and a run of the benchmark program copied from the stubs folder.
 */
package EvdeMex.Menus;

import static EvdeMex.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ComputationsListTest {
    private Stage stage;

    @BeforeEach
    void writeFiles() throws Exception {
        clearWorkingFolder();
        write("v12.txt", resource("validation-1.2.txt", UTF_16LE), UTF_16LE);
        // The same check value plus 4 x (2^61 - 1): still valid, with its top bit set.
        write("v12 high.txt", resource("validation-1.2.txt", UTF_16LE).replace("1be010c87877c0ca", "9b83beb2fae521a7"), UTF_16LE);
        // Changing the time without signing again breaks the checksum, which the table shows as a
        // mismatch.
        write("v12 changed.txt", resource("validation-1.2.txt", UTF_16LE).replace("61.2345", "51.2345"), UTF_16LE);
        write("v13.txt", resource("validation-1.3.txt", StandardCharsets.UTF_8), StandardCharsets.UTF_8);
        write("v13 changed.txt", resource("validation-1.3.txt", StandardCharsets.UTF_8).replace("1.4567", "0.4567"), StandardCharsets.UTF_8);
        // writeSigned13 signs again, so these three pass the checksum and fail only for their one
        // change: a spot check, the timer check, or a size with no category.
        writeSigned13("v13 spot.txt", "Good through 25,000,000", "Mismatch at 12,345");
        writeSigned13("v13 sanity.txt", "Timer Sanity Check:        Passed", "Timer Sanity Check:        Failed");
        writeSigned13("v13 100m.txt", "25,000,000", "100,000,000");
        // Not a validation file; the expected map leaves it out, so it must not become a row.
        write("notes.txt", "plain text", StandardCharsets.UTF_8);
        stage = onFx(() -> {
            Stage stage = new Stage();
            new ComputationsList(stage).show();
            return stage;
        });
        // Rows are read only after the first scan ends; until then the table may still be empty.
        awaitScan();
    }

    @AfterEach
    void closeAll() throws Exception {
        closeWindows();
    }

    @SuppressWarnings("unchecked")
    private TableView<ComputationsList.BenchmarkRow> table() {
        // Found by style class; the first table-view in the window is taken as the one holding
        // BenchmarkRow items.
        return (TableView<ComputationsList.BenchmarkRow>) stage.getScene().lookup(".table-view");
    }

    /** The scan runs on a thread of its own; the placeholder tells when it has ended. */
    private void awaitScan() throws Exception {
        // Polls at most 600 times with a 100 ms sleep, about a minute, and then returns without
        // failing.
        for (int i = 0; i < 600 && onFx(() -> ((Label) table().getPlaceholder()).getText().startsWith("Searching")); ++i)
            Thread.sleep(100);
    }

    private Map<String, String> rows() throws Exception {
        // Waits again because Refresh starts a new scan.
        awaitScan();
        return onFx(() -> {
            // A TreeMap keeps keys sorted, so a failed comparison prints rows in name order; the
            // expected keys show getFilepath giving bare names here.
            Map<String, String> rows = new TreeMap<>();
            for (ComputationsList.BenchmarkRow row : table().getItems())
                rows.put(row.getFilepath(), row.getConstant() + " " + row.getDigits() + " " + row.getSeconds() + " " + row.getCategory() + " " + row.getStatus());
            return rows;
        });
    }

    @Test
    void listsEachValidationFileWithItsStatus() throws Exception {
        // Map.of is immutable and holds at most ten pairs, so it is copied into a TreeMap that the
        // refresh step can edit.
        Map<String, String> expected = new TreeMap<>(Map.of(
                "v12.txt", "Pi 1,000,000,000 61.2345 Pi-1b ok",
                "v12 high.txt", "Pi 1,000,000,000 61.2345 Pi-1b ok",
                "v12 changed.txt", "Pi 1,000,000,000 51.2345 Pi-1b Checksum Mismatch",
                "v13.txt", "Pi 25,000,000 1.4567 Pi-25m ok",
                "v13 changed.txt", "Pi 25,000,000 0.4567 Pi-25m Checksum Mismatch",
                "v13 spot.txt", "Pi 25,000,000 1.4567 Pi-25m Spot check failed at: 12,345",
                "v13 sanity.txt", "Pi 25,000,000 1.4567 Pi-25m Failed sanity check.",
                "v13 100m.txt", "Pi 100,000,000 1.4567 - ok"));
        assertEquals(expected, rows());

        // Deleting a file and pressing Refresh must drop only that row.
        Files.delete(Paths.get("v13.txt"));
        onFx(() -> { button(stage.getScene(), "Refresh").fire(); return null; });
        expected.remove("v13.txt");
        assertEquals(expected, rows());
    }

    @Test
    void submitRefusesWhatCannotBeSubmitted() throws Exception {
        // Each file fails exactly one check, and the refusal text tells which.
        Map<String, String> refusals = Map.of(
                "v13 changed.txt", "This validation file is not valid.",
                "v13 spot.txt", "Cannot submit a score with a failed or insufficient spot check.",
                "v13 sanity.txt", "Cannot submit a score with failed sanity checks.",
                "v13 100m.txt", "There is no HWBOT category for this.");
        // With nothing selected, the button shows only a message dialog; closeWindows collects its
        // text and also closes the main window.
        onFx(() -> { button(stage.getScene(), "Submit to HWBOT!").fire(); return null; });
        assertTrue(closeWindows().contains("Please select something."));

        for (Map.Entry<String, String> refusal : refusals.entrySet()) {
            onFx(() -> {
                // The previous closeWindows call closed the main window too, so it is shown again
                // before each selection.
                stage.show();
                for (int i = 0; i < table().getItems().size(); ++i)
                    if (table().getItems().get(i).getFilepath().equals(refusal.getKey()))
                        table().getSelectionModel().select(i);
                button(stage.getScene(), "Submit to HWBOT!").fire();
                return null;
            });
            // The file name is the failure message, so a wrong refusal names its file.
            assertTrue(closeWindows().contains(refusal.getValue()), refusal.getKey());
        }
    }

    @Test
    void runsTheBenchmarkAndListsWhatItWrote() throws Exception {
        // Before the program and its Read Me are copied in, the button shows an error instead of
        // the editor.
        onFx(() -> { button(stage.getScene(), "Run a Benchmark").fire(); return null; });
        assertTrue(closeWindows().contains("Unable to find a supported version of y-cruncher."));

        // basedir must be set as a system property by the test run; copying attributes keeps file
        // modes where the file system has them.
        Path stubs = Paths.get(System.getProperty("basedir"), "stubs", "benchmark");
        for (String name : List.of("Read Me.txt", "y-cruncher"))
            Files.copy(stubs.resolve(name), Paths.get(name), StandardCopyOption.COPY_ATTRIBUTES);
        onFx(() -> {
            stage.show();
            button(stage.getScene(), "Run a Benchmark").fire();
            // The editor is looked up by its title inside the same task, so it is open at that
            // moment.
            button(window("Run a Benchmark").getScene(), "Run").fire();
            return null;
        });
        // Nine rows means the eight from setup plus the one the program writes.
        for (int i = 0; i < 600 && rows().size() < 9; ++i)
            Thread.sleep(100);

        Map<String, String> rows = rows();
        // Only the file the program wrote has a name starting with "Pi - ".
        rows.keySet().removeIf(name -> !name.startsWith("Pi - "));
        assertEquals(1, rows.size());
        assertTrue(rows.values().iterator().next().matches("Pi 25,000,000 [0-9.]+ Pi-25m ok"), rows.toString());
        // The editor must have closed itself once the process ended.
        assertNull(onFx(() -> window("Run a Benchmark")));
    }
}
