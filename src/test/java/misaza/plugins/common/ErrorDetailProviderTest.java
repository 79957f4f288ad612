/*
 * Checks the technical-details HTML built from an exception and a request. An
 * ExceptionWithoutTechnicalInformation yields an empty string; any other exception yields lines
 * ending in <br />, with the request's query string HTML-escaped.
 */
package misaza.plugins.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Locale;
import javax.servlet.http.HttpServletRequest;
import misaza.plugins.testutil.Fake;
import misaza.plugins.testutil.TestJira;
import org.junit.jupiter.api.Test;

class ErrorDetailProviderTest {
    /**
     * Fake.of takes method names paired with return values; the query string carries a script tag
     * so the escaping shows in the output.
     */
    private final HttpServletRequest request = Fake.of(HttpServletRequest.class,
            "getRequestURL", new StringBuffer("http://jira.test/x"), "getQueryString", "q=<script>", "getLocale", Locale.GERMAN);

    @Test
    void detailsAreEscapedAndLeftOutForExceptionsWithoutTechnicalInformation() {
        TestJira.load();
        assertEquals("", new ErrorDetailProvider(new ExceptionWithoutTechnicalInformation("x"), request).getTechnicalDetails());

        String details = new ErrorDetailProvider(new IllegalStateException(), request).getTechnicalDetails();
        assertTrue(details.contains("Jira Version: 8.20.0<br />"));
        assertTrue(details.contains("QueryString: q=&lt;script&gt;<br />"));
        assertTrue(details.contains("Exception-Class: class java.lang.IllegalStateException"));
        assertFalse(details.contains("<script>"));
    }
}
