/*
 * Stand-in for sun.misc.BASE64Encoder, the JDK 8 internal class that RTApiClient calls and that
 * JDK 9 and later no longer hold. Only the member that RTApiClient calls, handed on to
 * java.util.Base64's MIME encoder: lines of 76 characters joined by "\n". The build patches it
 * into module jdk.unsupported (see README.md).
 */
package sun.misc;

import java.util.Base64;

public class BASE64Encoder {

    public String encode(byte[] bytes) {
        return Base64.getMimeEncoder(76, new byte[] {'\n'}).encodeToString(bytes);
    }
}
