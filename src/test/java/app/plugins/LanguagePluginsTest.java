/*
 * Runs the two language plugins through their channels, using one English and one French sentence.
 * isEnglish answers true only for the English one; it answers false for French, for empty text and
 * when the "text" argument is missing. detectLanguage returns a language code, or null for text
 * that has only digits and punctuation.
 */
package app.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import testing.DartSide;

@RunWith(RobolectricTestRunner.class)
public class LanguagePluginsTest {
    static final String EN = "The weather is lovely today and we are going for a long walk in the park.";
    static final String FR = "Il fait très beau aujourd'hui et nous allons faire une longue promenade dans le parc.";

    @Test
    public void isEnglish() {
        // The long timeout leaves room for the recogniser to load before its first answer.
        DartSide dart = new DartSide(new LanguageRecognizerPlugin()).timeout(30_000).errorsAsValues().notImplementedAs(null);
        String channel = "plugins.pf_flutter_utils/language_recognizer_plugin";
        assertEquals(true, dart.call(channel, "isEnglish", Collections.singletonMap("text", EN)));
        assertEquals(false, dart.call(channel, "isEnglish", Collections.singletonMap("text", FR)));
        assertEquals(false, dart.call(channel, "isEnglish", Collections.singletonMap("text", "")));
        // A missing "text" key is treated like empty text and answers false rather than an error.
        assertEquals(false, dart.call(channel, "isEnglish", Collections.emptyMap()));
    }

    @Test
    public void detectLanguage() {
        DartSide dart = new DartSide(new NlpUtilsPlugin()).timeout(30_000).errorsAsValues().notImplementedAs(null);
        String channel = "plugins.ycvbeauty/nlp_utils";
        assertEquals("en", dart.call(channel, "detectLanguage", EN));
        assertEquals("fr", dart.call(channel, "detectLanguage", FR));
        // Digits and punctuation carry no language, so no code is returned.
        assertNull(dart.call(channel, "detectLanguage", "12345 !!!"));
    }
}
