// Stand-in for the on-device language identification client (obfuscated as A8.a_2: a() gives the client,
// c0(text) a Task with the language code, "und" when undetermined). It hands the work to the optimaize
// language-detector (n-gram profiles of 70 languages), keeping a language only at confidence >= 0.5.
package A8;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.common.base.Optional;
import com.optimaize.langdetect.LanguageDetector;
import com.optimaize.langdetect.LanguageDetectorBuilder;
import com.optimaize.langdetect.i18n.LdLocale;
import com.optimaize.langdetect.ngram.NgramExtractors;
import com.optimaize.langdetect.profiles.LanguageProfileReader;
import com.optimaize.langdetect.text.CommonTextObjectFactories;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class a_2 {
    public static final String UNDETERMINED = "und";
    private static final double MIN_CONFIDENCE = 0.5;
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private static a_2 client;

    private LanguageDetector detector;

    private a_2() {
    }

    public static synchronized a_2 a() {
        if (client == null) {
            client = new a_2();
        }
        return client;
    }

    /** The language code of text ("en", "zh", ...), or "und"; computed off the calling thread. */
    public Task<String> c0(final String text) {
        return Tasks.call(EXECUTOR, () -> identify(text));
    }

    private String identify(String text) throws IOException {
        if (detector == null) {
            detector = LanguageDetectorBuilder.create(NgramExtractors.standard())
                    .withProfiles(new LanguageProfileReader().readAllBuiltIn())
                    .minimalConfidence(MIN_CONFIDENCE)
                    .seed(1L)
                    .build();
        }
        Optional<LdLocale> locale = detector.detect(
                CommonTextObjectFactories.forDetectingShortCleanText().forText(text));
        return locale.isPresent() ? locale.get().getLanguage() : UNDETERMINED;
    }
}
