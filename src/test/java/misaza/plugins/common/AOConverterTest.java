/*
 * Checks that AOConverter lists survive joining and splitting, and how empty and null input is
 * handled.
 */
package misaza.plugins.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class AOConverterTest {

    @Test
    void listsSurviveTheRoundTripAndEmptyEntriesAreDropped() {
        List<String> options = Arrays.asList("allUsers", "group__jira-users", "projectRole__10002");

        assertEquals("allUsers;group__jira-users;projectRole__10002", AOConverter.convertToString(options));
        assertEquals(options, AOConverter.convertToStringArray(AOConverter.convertToString(options)));
        // split gives "", "a", "", "b", because it drops the trailing empty part; the remaining
        // empty entries are then skipped.
        assertEquals(Arrays.asList("a", "b"), AOConverter.convertToStringArray(";a;;b;"));
    }

    @Test
    void nullAndEmptyGiveAnEmptyModifiableList() {
        assertTrue(AOConverter.convertToStringArray(null).isEmpty());
        List<String> fromEmpty = AOConverter.convertToStringArray("");
        // Adding an entry proves the empty result is a mutable ArrayList and not an unmodifiable
        // empty list.
        fromEmpty.add("x");
        assertEquals(1, fromEmpty.size());
    }
}
