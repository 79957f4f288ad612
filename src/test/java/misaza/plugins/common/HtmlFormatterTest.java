/*
 * Calls HtmlFormatter.toHtmlDate from four pool threads at once, to check that concurrent calls
 * never return another thread's formatted date.
 */
package misaza.plugins.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import org.junit.jupiter.api.Test;

class HtmlFormatterTest {

    @Test
    void requestThreadsFormattingAtOnceEachGetTheirOwnDate() throws Exception {
        ExecutorService threads = Executors.newFixedThreadPool(4);
        try {
            List<Future<String>> results = new ArrayList<>();
            for (int thread = 0; thread < 4; thread++) {
                // The dates fall 3650, 7300, 10950 and 14600 days after the epoch, so each thread
                // expects a different text.
                Date date = new Date(86_400_000L * 365 * (10 + 10 * thread));
                // The expected text is formatted on the test thread before the task is submitted.
                String expected = HtmlFormatter.toHtmlDate(date);
                results.add(threads.submit(() -> {
                    for (int i = 0; i < 20_000; i++) {
                        String formatted = HtmlFormatter.toHtmlDate(date);
                        if (!formatted.equals(expected)) {
                            // The first mismatch ends the loop and becomes the failure text; get()
                            // below surfaces any task exception as an ExecutionException.
                            return formatted + " instead of " + expected;
                        }
                    }
                    return "";
                }));
            }
            for (Future<String> result : results) {
                assertEquals("", result.get());
            }
        } finally {
            threads.shutdown();
        }
    }
}
