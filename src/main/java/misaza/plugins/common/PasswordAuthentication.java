/*
 * Derives PBKDF2-HMAC-SHA256 hashes of char-array passwords and checks passwords against stored
 * tokens. hash draws a fresh 16-byte salt, runs 2^cost iterations and packs the salt followed by
 * the hash. authenticate splits a token, reads the cost and salt back out and repeats the same
 * derivation, so a token still verifies when this instance uses a different cost.
 */
package misaza.plugins.common;

import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Hashes passwords with PBKDF2 and a random salt. A token reads "$cost$salt-and-hash", where the
 * cost is the base-2 logarithm of the iteration count and the rest is URL-safe Base64.
 */
public class PasswordAuthentication {
	private static final String PREFIX = "$";
	private static final String ALGORITHM = "PBKDF2WithHmacSHA256";
	private static final int DEFAULT_COST = 16;
	private static final int SALT_BYTES = 16;
	private static final int HASH_BITS = 256;

	private final SecureRandom random = new SecureRandom();
	private final int cost;

	public PasswordAuthentication() {
		this(DEFAULT_COST);
	}

	public PasswordAuthentication(int cost) {
		// 30 is the highest cost for which 1 << cost is still a positive int; 1 << 31 would be
		// negative.
		if (cost < 0 || cost > 30) {
			throw new IllegalArgumentException("cost: " + cost);
		}
		this.cost = cost;
	}

	public String hash(char[] password) throws Exception {
		byte[] salt = new byte[SALT_BYTES];
		random.nextBytes(salt);
		// With the default cost 16 this is 65536 iterations; the 16 salt bytes and 32 hash bytes
		// make 48 bytes, which encode to 64 Base64 characters.
		byte[] hash = pbkdf2(password, salt, 1 << cost);
		byte[] saltAndHash = new byte[salt.length + hash.length];
		System.arraycopy(salt, 0, saltAndHash, 0, salt.length);
		System.arraycopy(hash, 0, saltAndHash, salt.length, hash.length);
		return PREFIX + cost + PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(saltAndHash);
	}

	/**
	 * A token of another layout does not authenticate.
	 */
	public boolean authenticate(char[] password, String token) throws Exception {
		String[] parts = token.split("\\$");
		// A token begins with the separator, so split yields an empty first part; the
		// one-or-two-digit pattern also keeps parseInt from failing.
		if (parts.length != 3 || !parts[0].isEmpty() || !parts[1].matches("\\d{1,2}")) {
			return false;
		}
		int tokenCost = Integer.parseInt(parts[1]);
		byte[] saltAndHash = Base64.getUrlDecoder().decode(parts[2]);
		// The pattern lets through costs up to 99, so anything above 30 is refused before the
		// shift; at least one hash byte must follow the salt.
		if (tokenCost > 30 || saltAndHash.length <= SALT_BYTES) {
			return false;
		}
		byte[] salt = Arrays.copyOfRange(saltAndHash, 0, SALT_BYTES);
		byte[] check = pbkdf2(password, salt, 1 << tokenCost);
		byte[] hash = Arrays.copyOfRange(saltAndHash, SALT_BYTES, saltAndHash.length);
		return java.security.MessageDigest.isEqual(hash, check);
	}

	private static byte[] pbkdf2(char[] password, byte[] salt, int iterations) throws Exception {
		KeySpec spec = new PBEKeySpec(password, salt, iterations, HASH_BITS);
		return SecretKeyFactory.getInstance(ALGORITHM).generateSecret(spec).getEncoded();
	}
}
