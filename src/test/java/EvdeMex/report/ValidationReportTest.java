/*
 * Writes the two kept validation files and copies changed to an unranked size and to another
 * constant. It checks that the category is constant-size for ranked Pi sizes and a dash otherwise.
 */
package EvdeMex.report;

import static EvdeMex.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class ValidationReportTest {
    @Test
    void categoryIsNamedOnlyForRankedPiSizes() throws Exception {
        clearWorkingFolder();
        write("v12.txt", resource("validation-1.2.txt", UTF_16LE), UTF_16LE);
        write("v13.txt", resource("validation-1.3.txt", StandardCharsets.UTF_8), StandardCharsets.UTF_8);
        write("100m.txt", resource("validation-1.3.txt", StandardCharsets.UTF_8).replace("25,000,000", "100,000,000"), StandardCharsets.UTF_8);
        write("e.txt", resource("validation-1.3.txt", StandardCharsets.UTF_8).replace("Constant:              Pi", "Constant:              e"), StandardCharsets.UTF_8);

        assertEquals("Pi-1b", new ValidationReportV12("v12.txt").getCategory());
        assertEquals("Pi-25m", new ValidationReportV13("v13.txt").getCategory());
        // 100,000,000 is not in the size table and e is not the ranked constant, so both give the
        // dash.
        assertEquals("-", new ValidationReportV13("100m.txt").getCategory());
        assertEquals("-", new ValidationReportV13("e.txt").getCategory());
    }
}
