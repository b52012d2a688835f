/*
 * Tests for MovieEditor turning timeline units into an export Movie, saving and loading project
 * JSON, carrying fades onto audio cuts, keeping music clips, and TimeWarp time mapping. setUp
 * loads the effect catalogue first, because titles and transitions are built from catalogue
 * effects, and tearDown clears it. buildEditor writes a video file and a 4x4 PNG to temporary
 * files. It puts the video and the image on track 0 and a title on track 1, with the transition it
 * is given placed after the video. Most tests start from that editor and then inspect the layers,
 * cuts and transitions that buildExportResult returns.
 */
package app.layer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import app.effect.EffectManager;
import app.effect.EffectManagerTest;
import app.fade.FadeSettings;
import app.media.timeline.Cut;
import app.media.timeline.Group;
import app.media.timeline.Layer;
import app.media.timeline.MediaPicture;
import app.media.timeline.MediaTitle;
import app.media.timeline.MediaVideo;
import app.media.timeline.Movie;
import app.media.timeline.TransitionInfo;
import app.media4.TimeWarp;
import cesar.params.Effect;

import com.renvivel.ycvbeauty.movie.gson.TimelineAudioClip;
import com.renvivel.ycvbeauty.movie.gson.TimelineTitleClip;
import com.renvivel.ycvbeauty.movie.gson.TimelineUnit;
import com.renvivel.ycvbeauty.movie.gson.TimelineVideoClip;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MovieModelTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws InterruptedException {
        EffectManagerTest.loadCatalogue();
    }

    /**
     * The bytes go to a new file in the temporary folder, and the file's absolute path is returned
     * for the clip constructors.
     */
    private String write(String name, byte[] bytes) throws IOException {
        File f = tmp.newFile(name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(bytes);
        }
        return f.getAbsolutePath();
    }

    /**
     * The unit places the clip on the timeline from begin to end, in microseconds. The clip must
     * be a TimelineClip, or the cast throws.
     */
    private static TimelineUnit unit(Object clip, long begin, long end) {
        TimelineUnit u = new TimelineUnit();
        u.setTimelineClip((com.renvivel.ycvbeauty.movie.gson.TimelineClip) clip);
        u.setBeginUs(begin);
        u.setEndUs(end);
        return u;
    }

    /** Master track: video 0–2 s, NoTransition, image 2–4 s; PiP track: a title 0–3 s. */
    private MovieEditor buildEditor(Transition transition) throws IOException {
        byte[] mp4 = "\0\0\0\u0018ftypmp42\0\0\0\0mp42isom".getBytes(StandardCharsets.ISO_8859_1);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        // A 4x4 ARGB bitmap is compressed to PNG bytes for the still-image clip.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);

        TimelineVideoClip video = new TimelineVideoClip(write("clip.mp4", mp4));
        video.setMimeType("video/mp4");
        video.setInTimeUs(0);
        video.setOutTimeUs(2_000_000);
        video.setPostTransition(transition);

        TimelineVideoClip image = new TimelineVideoClip(write("still.png", png.toByteArray()));
        image.setMimeType("image/png");
        image.setInTimeUs(0);
        image.setOutTimeUs(2_000_000);

        TimelineTitleClip title = new TimelineTitleClip(EffectManager.getEffect("Title", "Default"));
        title.setInTimeUs(0);
        title.setOutTimeUs(3_000_000);
        // The title uses the font path "__DEFAULT__".
        title.setFontPath("__DEFAULT__");

        MovieEditor editor = new MovieEditor();
        editor.setCanvasSize(1280, 720);
        // Every insert passes index -1. Units land in call order, so getClip(0, 0) is the video
        // and getClip(1, 0) is the title.
        editor.insertClip(0, -1, unit(video, 0, 2_000_000));
        editor.insertClip(0, -1, unit(image, 2_000_000, 4_000_000));
        editor.insertClip(1, -1, unit(title, 0, 3_000_000));
        return editor;
    }

    /** The catalogue is static; the next test (or the app's start) loads it afresh. */
    @After
    public void tearDown() {
        EffectManager.setInitialized(false);
    }

    @Test
    public void layerCreatorBuildsVideoImageTitleAndTransitionIntoAMovie() throws IOException {
        // CrossFade is built directly with ID "10", not looked up in the catalogue.
        Effect crossFade = new Effect("CrossFade", "10", "Transition", null, null, null, null, null, null, null, true);
        Transition transition = new Transition(crossFade);
        transition.setDurationUs(500_000);
        Movie movie = buildEditor(transition).buildExportResult(false);
        List groups = movie.getVideo().getItems();
        assertEquals(2, groups.size());

        Layer master = ((Group) groups.get(0)).getLayer();
        // On the master layer, the video's cut sits on the first track and the image's cut on the
        // second.
        Cut first = (Cut) master.getTrack1().getCutList().get(0);
        assertTrue(first.getMedia() instanceof MediaVideo);
        assertTrue(((Cut) master.getTrack2().getCutList().get(0)).getMedia() instanceof MediaPicture);
        TransitionInfo info = (TransitionInfo) master.getTransitions().get(0);
        assertEquals("CrossFade", info.getTransition().getName());
        // The 500 000 us transition is centred on the cut at 2 s. Half of it falls on each side,
        // giving 1 750 000 to 2 250 000.
        assertEquals(1_750_000, info.getStartTime());
        assertEquals(2_250_000, info.getEndTime());

        Layer pip = ((Group) groups.get(1)).getLayer();
        Cut titleCut = (Cut) pip.getTrack1().getCutList().get(0);
        assertTrue(titleCut.getMedia() instanceof MediaTitle);
        assertEquals("Title", ((MediaTitle) titleCut.getMedia()).getTitle());
    }

    @Test
    public void heicPhotoStaysAPicture() throws IOException {
        // The file is named .heic and carries the MIME type "image/heic".
        byte[] heic = "\0\0\0\u0018ftypheic\0\0\0\0mif1heic".getBytes(StandardCharsets.ISO_8859_1);
        TimelineVideoClip photo = new TimelineVideoClip(write("photo.heic", heic));
        photo.setMimeType("image/heic");
        photo.setOutTimeUs(2_000_000);
        MovieEditor editor = new MovieEditor();
        editor.setCanvasSize(1280, 720);
        editor.insertClip(0, -1, unit(photo, 0, 2_000_000));
        Layer master = ((Group) editor.buildExportResult(false).getVideo().getItems().get(0)).getLayer();
        // The HEIC photo becomes a MediaPicture, and building the export leaves the clip's MIME
        // type unchanged.
        assertTrue(((Cut) master.getTrack1().getCutList().get(0)).getMedia() instanceof MediaPicture);
        assertEquals("image/heic", photo.getMimeType());
    }

    @Test
    public void projectSavesAndLoadsBackEqual() throws IOException {
        Transition none = new Transition(EffectManager.getEffect("private_", "NoTransition"));
        none.setDurationUs(500_000);
        MovieEditor editor = buildEditor(none);
        // The project is saved with toJson2 and loaded into a new editor. Saving it again must
        // give the same JSON.
        String json = editor.toJson2();
        File file = new File(write("project.json", json.getBytes(StandardCharsets.UTF_8)));

        MovieEditor loaded = new MovieEditor();
        loaded.load(file);
        assertEquals(json, loaded.toJson2());
        TimelineVideoClip first = (TimelineVideoClip) loaded.getClip(0, 0).getTimelineClip();
        // The loaded video still carries NoTransition as its post transition.
        assertTrue(TransitionInfo.isNoTransition(first.getPostTransition().effect));
        TimelineTitleClip title = (TimelineTitleClip) loaded.getClip(1, 0).getTimelineClip();
        // The loaded title's fontSize is back at the catalogue default of 64.
        assertEquals(64, ((cesar.params.IntParam) title.getEffect().getParameter("fontSize")).getValue());
    }

    @Test(timeout = 20000)
    public void projectNamingAnEffectTheCatalogueLacksFailsWithoutHanging() throws IOException {
        Transition none = new Transition(EffectManager.getEffect("private_", "NoTransition"));
        // The title's category is renamed to "Gone", which the catalogue does not contain. The 20
        // s test timeout catches a load that hangs.
        String json = buildEditor(none).toJson2().replace("\"category\":\"Title\"", "\"category\":\"Gone\"");
        File file = new File(write("broken.json", json.getBytes(StandardCharsets.UTF_8)));

        MovieEditor editor = new MovieEditor();
        editor.load(file);
        // The parse fails on the title's parameters; the editor keeps its previous (empty) movie.
        assertEquals(0, editor.getClipCountOnTrack(0));
        assertEquals(0, editor.getClipCountOnTrack(1));
    }

    @Test
    public void audioCutsCarryTheUnitsFadesInMediaTime() throws IOException {
        Transition none = new Transition(EffectManager.getEffect("private_", "NoTransition"));
        MovieEditor editor = buildEditor(none);
        // The video unit's media in-point moves to 0.5 s and its out-point to 2.5 s.
        TimelineUnit video = editor.getClip(0, 0);
        ((TimelineVideoClip) video.getTimelineClip()).setInTimeUs(500_000);
        ((TimelineVideoClip) video.getTimelineClip()).setOutTimeUs(2_500_000);
        // The fades are set in timeline length and checked in media time. The fade-in runs from in
        // 500 000 to 500 000 + 300 000 = 800 000. The fade-out runs from out 2 500 000 − 600 000 =
        // 1 900 000 to 2 500 000.
        video.setFadeInDurationUs(300_000);
        video.setFadeOutDurationUs(600_000);
        video.setVolume(0.5f);

        Layer audio = ((Group) editor.buildExportResult(false).getAudio().getItems().get(0)).getLayer();
        Cut cut = (Cut) audio.getTrack1().getCutList().get(0);
        // The first effect on the audio cut carries the FadeSettings, which hold the unit's 0.5
        // volume.
        FadeSettings fade = ((app.media.timeline.Effect) cut.getEffects().get(0)).getAudioEffect();
        assertEquals(0.5, fade.getVolume(), 1e-6);
        assertEquals(500_000, fade.getFadeIn().getStart());
        assertEquals(800_000, fade.getFadeIn().getEnd());
        assertEquals(1_900_000, fade.getFadeOut().getStart());
        assertEquals(2_500_000, fade.getFadeOut().getEnd());
    }

    @Test
    public void exportKeepsEveryClipOfTheMusicTrack() throws IOException {
        MovieEditor editor = buildEditor(new Transition(EffectManager.getEffect("private_", "NoTransition")));
        for (int i = 0; i < 2; i++) {
            // Two 1 s music clips go onto track 2, at 0–1 s and 1–2 s of the timeline.
            TimelineAudioClip music = new TimelineAudioClip(write("music" + i + ".m4a", new byte[16]));
            music.setInTimeUs(0);
            music.setOutTimeUs(1_000_000);
            editor.insertClip(2, -1, unit(music, i * 1_000_000L, (i + 1) * 1_000_000L));
        }
        // With the whole-audio-track option off, the export still leaves both music units on track
        // 2, and the second keeps its 1 s begin.
        editor.movie.setUseWholeAudioTrack(false);
        editor.buildExportResult(false);
        assertEquals(2, editor.getClipCountOnTrack(2));
        assertEquals(1_000_000, editor.getClip(2, 1).getBeginUs());
    }

    @Test
    public void timeWarpWithEasesAtItsOwnSpeedMapsBack() {
        TimeWarp warp = new TimeWarp(1_000_000, 9_000_000, true, true);
        // The duration is set to 8 000 000 us, the gap between the constructor's two times.
        warp.setDuration(8_000_000);
        for (long t : new long[] {300_000, 4_000_000, 7_700_000}) {
            // Each sample mapped to media time and back must return within 2 us of where it
            // started.
            assertEquals(t, warp.getTimelinePosition(warp.getMediaTime(t)), 2);
        }
    }

    @Test
    public void timeWarpWithEasesMapsMediaAndTimelineBothWays() {
        TimeWarp warp = new TimeWarp(1_000_000, 9_000_000, true, true);
        // Fitting the 8 s between the constructor's times into 4 s averages a speed of 2. The
        // reported speed is asserted to be above that.
        warp.setDuration(4_000_000);
        assertEquals(4_000_000, warp.getTotalDuration());
        assertTrue(warp.getSpeed() > 2.0);
        // The end of the 4 s timeline maps to media time 9 000 000, the constructor's second time.
        assertEquals(9_000_000, warp.getMediaTime(4_000_000), 2);
        for (long t : new long[] {300_000, 2_000_000, 3_700_000}) {
            assertEquals(t, warp.getTimelinePosition(warp.getMediaTime(t)), 2);
        }
    }
}
