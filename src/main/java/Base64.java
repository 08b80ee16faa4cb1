/**
*
* Base64 - Base64 text of a byte array, as JsecSignature needs it.
* Hands the work on to the JDK's java.util.Base64 (RFC 4648 alphabet, '=' padding, no line breaks).
*
* */

public class Base64 {

    public static String encode(byte[] data) {
        // Basic encoder: one line with no breaks, and every 3 bytes give 4 characters.
        return java.util.Base64.getEncoder().encodeToString(data);
    }
}
