/*
 * Gives the MD5 digest of a string as lowercase hex, two digits per byte.
 */
package misaza.plugins.common;

import java.security.MessageDigest;

public class HashConverter {

	public static String convertToMd5(String value) throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		byte[] valueAsByteArray = value.getBytes();
		byte[] messageDigest = md.digest(valueAsByteArray);
		StringBuilder result = new StringBuilder();
		for (int i=0; i<messageDigest.length; i++) {
		  // Adding 0x100 and dropping the leading digit pads each byte to two digits, so byte 0x0a
		  // gives "10a" and then "0a".
		  result.append( Integer.toString( ( messageDigest[i] & 0xff ) + 0x100, 16).substring( 1 ) );
		}
		return result.toString();
	}
	
}
