/*
 * Hashes and checks passwords or tokens in two formats: a legacy one, MD5 over a fixed prefix
 * joined to the value, and the format produced by PasswordAuthentication. authenticate chooses the
 * check from the stored token's first character, so values from hashPassword and from
 * convertToHash can both be verified.
 */
package misaza.plugins.shareYourJira.common;

import misaza.plugins.common.HashConverter;
import misaza.plugins.common.PasswordAuthentication;

public class PasswordHashConverter
{
    private static final String HASH_PREFIX = "HASH_PREFIX_PLACEHOLDER";

    public PasswordHashConverter()
    {
    }

    public String convertToHash(String value) throws Exception
    {
        // The prefix is joined in front of the value before hashing, so the same value always
        // yields the same MD5 text.
        return HashConverter.convertToMd5(HASH_PREFIX+value);
    }

    public String hashPassword(char[] value) throws Exception
    {
        PasswordAuthentication passwordAuthentication = new PasswordAuthentication();

        return passwordAuthentication.hash(value);
    }

    public Boolean authenticate(char[] password, String token) throws Exception
    {
        // Tokens starting with "$" come from PasswordAuthentication, others are legacy MD5 hashes
        if (token.substring(0,1).equals("$"))
        {
            PasswordAuthentication passwordAuthentication = new PasswordAuthentication();

            return passwordAuthentication.authenticate(password,token);
        }
        else
        {
            // The char array becomes a String so it can be hashed exactly as convertToHash does
            // and compared with the stored token.
            return this.convertToHash(new String(password)).equals(token);
        }
    }
}
