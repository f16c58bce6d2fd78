/*
 * Checks under Robolectric that Encryptor returns a text holding a non-ASCII letter and the ; and
 * : delimiters only for the password it was encrypted with. It also checks that StringCompressor
 * gives back a long repetitive text unchanged and turns null into null.
 */
package ch.talnofen.tm.androidtimerecorder.crypt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import ch.talnofen.tm.androidtimerecorder.util.StringCompressor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EncryptorTest {

  @Test
  public void decryptsWithTheSamePasswordOnly() throws Exception {
    Encryptor encryptor = Encryptor.getInstance();
    String cipher = encryptor.encrypt("team secret", "Project Ä;with:delimiters");
    assertNotEquals("Project Ä;with:delimiters", cipher);
    // Decrypting the trimmed cipher must still give the original text.
    assertEquals("Project Ä;with:delimiters", encryptor.decrypt("team secret", cipher.trim()));
    try {
      // If decrypt returns normally, fail throws an AssertionError, which is an Error and not an
      // Exception. The catch below therefore cannot swallow it, and any return with the wrong
      // password fails the test.
      encryptor.decrypt("other secret", cipher);
      fail("a wrong password must not decrypt");
    } catch (Exception expected) {
      // the sync code catches this and shows its hint
    }
  }

  @Test
  public void compressedStringsComeBackAndNullStaysNull() {
    StringBuilder entries = new StringBuilder();
    for (int i = 0; i < 500; i++) {
      entries.append("id").append(i).append(":task:2024-01-01 10:00:00;");
    }
    String compressed = StringCompressor.compress(entries.toString());
    assertEquals(entries.toString(), StringCompressor.decompress(compressed));
    assertNull(StringCompressor.decompress(null));
  }
}
