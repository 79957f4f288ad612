/*
 * Checks that PasswordHashConverter accepts the right password and rejects others. It covers both
 * its "$"-prefixed salted tokens and tokens made by convertToHash.
 */
package misaza.plugins.shareYourJira.common;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PasswordHashConverterTest {
    private final PasswordHashConverter converter = new PasswordHashConverter();

    @Test
    void hashedPasswordAuthenticatesAndWrongOneDoesNot() throws Exception {
        String token = converter.hashPassword("secret".toCharArray());

        assertTrue(token.startsWith("$"));
        // Each call draws a new salt, so hashing the same password twice gives different tokens.
        assertNotEquals(token, converter.hashPassword("secret".toCharArray()), "each hash has its own salt");
        assertTrue(converter.authenticate("secret".toCharArray(), token));
        // Only the letter case differs, so the comparison is case-sensitive.
        assertFalse(converter.authenticate("Secret".toCharArray(), token));
    }

    @Test
    void legacyMd5TokensStillAuthenticate() throws Exception {
        String legacyToken = converter.convertToHash("secret");

        assertTrue(converter.authenticate("secret".toCharArray(), legacyToken));
        assertFalse(converter.authenticate("other".toCharArray(), legacyToken));
    }
}
