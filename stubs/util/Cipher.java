// Stand-in for the app's util.Cipher: the app's hidden strings are not decoded and no decoder is
// written, so decrypt hands back the text it is given (as UTF-8 bytes).
package util;

import java.nio.charset.StandardCharsets;

public class Cipher {

    public Cipher(String iv, String key) {
    }

    public byte[] decrypt(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
