/*
 * Checks that Crypto round-trips text and rejects a wrong password.
 */
package in.syvitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class CryptoTest {

    @Test
    void decryptWithThePasswordGivesBackThePlainText() throws Exception {
        // The é checks that non-ASCII text survives both UTF-8 conversions.
        String cipherText = Crypto.encrypt("[{\"title\":\"café\"}]", "secret");
        // Words of the plain text must not show through in the Base64 output.
        assertFalse(cipherText.contains("title"));
        assertEquals("[{\"title\":\"café\"}]", Crypto.decrypt(cipherText, "secret"));
    }

    @Test
    void decryptWithAnotherPasswordThrows() throws Exception {
        String cipherText = Crypto.encrypt("[]", "secret");
        assertThrows(Exception.class, () -> Crypto.decrypt(cipherText, "other"));
    }
}
