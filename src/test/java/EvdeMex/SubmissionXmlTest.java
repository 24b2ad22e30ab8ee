/*
 * Builds submission documents from the 1.2 and 1.3 validation files and from a 1.3 copy with a
 * one-word operating system. Each test checks parts of the XML by exact substrings. These fix the
 * layout as well as the values: CRLF line ends, two spaces of indent per level, and points rounded
 * to three decimals (1.4567 becomes 1.457, 61.2345 becomes 61.235). They also fix a hex dump of
 * the file's first bytes.
 */
package EvdeMex;

import static EvdeMex.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import EvdeMex.report.ValidationReportV12;
import EvdeMex.report.ValidationReportV13;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SubmissionXmlTest {
    /**
     * Runs once, so the three files are shared by all tests.
     */
    @BeforeAll
    static void writeFiles() throws Exception {
        clearWorkingFolder();
        write("v12.txt", resource("validation-1.2.txt", UTF_16LE), UTF_16LE);
        write("v13.txt", resource("validation-1.3.txt", StandardCharsets.UTF_8), StandardCharsets.UTF_8);
        write("os.txt", resource("validation-1.3.txt", StandardCharsets.UTF_8).replace("Linux 6.1.0 x86_64", "Linux"), StandardCharsets.UTF_8);
    }

    @Test
    void documentFromVersion13HasAllParts() throws Exception {
        SubmissionXml xml = new SubmissionXml(new ValidationReportV13("v13.txt"));
        String text = new String(xml.getXmlBytes(), StandardCharsets.UTF_8);

        assertEquals("0.7.1.9466", xml.getClientVersion());
        assertEquals("Pi-25m", xml.getCategory());
        assertTrue(text.contains("  <score>\r\n    <points>1.457</points>\r\n"));
        assertTrue(text.contains("<timestamp>2017-06-14T18:30:02</timestamp>"));
        assertTrue(text.contains("<motherboard>\r\n      <name>Board 1</name>\r\n      <vendor>Board Maker</vendor>"));
        assertTrue(text.contains("<memory>\r\n      <vendor>8 GiB</vendor>\r\n      <totalSize>16384MB</totalSize>"));
        assertTrue(text.contains("<family>Linux</family>\r\n      <fullName>Linux 6.1.0 x86_64</fullName>"));
        assertTrue(text.contains("<metadata name=\"dec\">25,000,000</metadata>"));
        // The 1.3 resource begins with a byte-order mark, written out in UTF-8 as ef bb bf.
        assertTrue(text.contains("<metadata name=\"validationFileByteStream\">\r\n    ef bb bf 56 61 "));
    }

    @Test
    void oneWordOperatingSystemIsItsOwnFamily() throws Exception {
        String text = new String(new SubmissionXml(new ValidationReportV13("os.txt")).getXmlBytes(), StandardCharsets.UTF_8);
        // With no space in the name, the family and the full name are the same text.
        assertTrue(text.contains("<family>Linux</family>\r\n      <fullName>Linux</fullName>"));
    }

    @Test
    void documentFromVersion12LeavesOutWhatIsUnknown() throws Exception {
        SubmissionXml xml = new SubmissionXml(new ValidationReportV12("v12.txt"));
        String text = new String(xml.getXmlBytes(), StandardCharsets.UTF_8);

        assertEquals("Pi-1b", xml.getCategory());
        assertTrue(text.contains("<points>61.235</points>"));
        assertTrue(text.contains("<timestamp>2017-03-07T09:16:05</timestamp>"));
        // Nothing comes between the processor's clock and the memory size, so a 1.2 document has
        // no memory vendor.
        assertTrue(text.contains("<coreClock>3000</coreClock>\r\n    </processor>\r\n    <memory>\r\n      <totalSize>16384MB</totalSize>"));
        assertFalse(text.contains("<software>"));
        assertTrue(text.contains("<metadata name=\"validationFileByteStream\">\r\n    ff fe 56 00 "));
    }
}
