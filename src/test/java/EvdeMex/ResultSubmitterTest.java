/*
 * Checks how ResultSubmitter handles the server's two kinds of answer. A JDK HttpServer on port
 * 18089 records the raw request body and replies with whatever the current test put in answer.
 * Each test writes the 1.3 file, builds its document and submits on the JavaFX thread. It then
 * checks the recorded request, the files left in the working folder and the dialog text.
 */
package EvdeMex;

import static EvdeMex.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import EvdeMex.report.ValidationReportV13;
import EvdeMex.util.ReportUtil;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Submits to a server on 127.0.0.1, where the surefire setting SUBMIT_URL points. */
class ResultSubmitterTest {
    /**
     * Shared across tests and written by the server's own thread; each test sets answer before
     * submitting.
     */
    static HttpServer server;
    static String answer;
    static byte[] received;

    @BeforeAll
    static void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18089), 0);
        server.createContext("/submit/api", exchange -> {
            received = exchange.getRequestBody().readAllBytes();
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    @BeforeEach
    void writeFile() throws Exception {
        clearWorkingFolder();
        write("v13.txt", resource("validation-1.3.txt", StandardCharsets.UTF_8), StandardCharsets.UTF_8);
    }

    private void submit() throws Exception {
        SubmissionXml xml = new SubmissionXml(new ValidationReportV13("v13.txt"));
        onFx(() -> { ResultSubmitter.submit(xml); return null; });
    }

    @Test
    void successSendsTheEncryptedDocumentAndDeletesTheDataFile() throws Exception {
        answer = "{\"status\":\"success\",\"message\":\"Stored.\",\"url\":\"http://127.0.0.1:18089/submission/1\"}";
        submit();

        // ISO-8859-1 maps each byte to one char and back, so the encrypted bytes survive the trip
        // through a String.
        String body = new String(received, StandardCharsets.ISO_8859_1);
        // The part's content starts after the blank line that ends the headers of the part named
        // data. It runs up to the CRLF before the next boundary.
        int start = body.indexOf("\r\n\r\n", body.indexOf("name=\"data\"")) + 4;
        byte[] data = body.substring(start, body.indexOf("\r\n--", start)).getBytes(StandardCharsets.ISO_8859_1);
        assertTrue(new String(ReportUtil.decrypt(data), StandardCharsets.UTF_8).contains("<points>1.457</points>"));
        assertTrue(body.contains("y-cruncher Pi-25m"));
        // On success the data file is gone; on error it stays, as the next test checks.
        assertFalse(new File(AppInfo.DATA_FILE_NAME).exists());
        assertEquals("Stored.", closeWindows().get(0));
    }

    @Test
    void errorKeepsTheDataFileAndWritesTheAnswer() throws Exception {
        answer = "{\"status\":\"error\",\"message\":\"Refused.\"}";
        submit();

        assertTrue(new File(AppInfo.DATA_FILE_NAME).exists());
        assertEquals(answer, Files.readString(Paths.get(AppInfo.ERROR_RESPONSE_FILE_NAME)));
        // The dialog shows the server's message followed by a newline and more text.
        assertTrue(closeWindows().get(0).startsWith("Refused.\n"));
    }
}
