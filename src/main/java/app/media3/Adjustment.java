/*
 * Turns a timeline segment into a list of GL render objects that draw that segment. Adjustment
 * keeps the view size and the ROI and ADR flags, and each compileSegments call builds a new
 * SegmentCompiler from them. The compiler sorts the segment's items into cuts, transitions and
 * blending effects. Each cut becomes a chain of render objects: rotation, optional stabilizer and
 * Ken Burns stages, then user effects. Transition and blending objects then take the list slots of
 * the cut objects they wrap. RenderObjFactory and its RenderObjBuilder check the times, create
 * each object through RenderObjProvider, add crop and rotation uniforms and scale shape vertices
 * to fit the aspect ratio. setViewSize must store positive values before compileSegments produces
 * anything.
 */
package app.media3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.net.Uri;
import android.opengl.Matrix;
import android.util.Log;

import app.context.AppContextHolder;
import app.effect.EffectManager;
import app.media.timeline.BlendingCut;
import app.media.timeline.Cut;
import app.media.timeline.Effect;
import app.media.timeline.MediaAsset;
import app.media.timeline.MediaColorPattern;
import app.media.timeline.MediaDrawable;
import app.media.timeline.MediaImage;
import app.media.timeline.MediaPicture;
import app.media.timeline.MediaParticle;
import app.media.timeline.MediaTitle;
import app.media.timeline.MediaVideo;
import app.media.timeline.Segment;
import app.media.timeline.SegmentCut;
import app.media.timeline.SegmentEffect;
import app.media.timeline.SegmentItem;
import app.media.timeline.SegmentTransition;
import app.media4.SeekCalculator;

import cesar.params.ColorParameter;
import cesar.params.FloatParam;
import cesar.params.IntParam;
import cesar.params.OesFrameHandler;
import cesar.params.Param;
import cesar.params.TextureParam;

import com.torletro.cesar.glrenderer.GLRenderObj;
import com.torletro.cesar.glrenderer.Plane;
import com.torletro.cesar.glrenderer.QuadRenderer;
import com.torletro.cesar.glrenderer.ShapeList;
import com.torletro.stabilizer.StabilizerGLFX;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Adjustment {
    /**
     * Both dimensions stay 0 until setViewSize is called, and compileSegments refuses to compile
     * while either one is not positive.
     */
    private int viewWidth = 0;
    private int viewHeight = 0;
    /**
     * Fixed at construction and handed to every SegmentCompiler; in compileEffectList it decides
     * whether a cut with an ROI effect takes the ROI Ken Burns branch or the non-ADR ROI branch.
     */
    private final boolean roiEnabled;
    /**
     * When true, compileEffectList takes the rotation angle from the media orientation, skips the
     * extra 180 degree video turn and treats the media as already rotated for aspect-ratio
     * purposes.
     */
    private boolean adrEnabled;

    public Adjustment(boolean bROIEnabled) {
        roiEnabled = bROIEnabled;
    }

    /**
     * Returns the shared empty list when any argument is null or the view size is not positive;
     * otherwise a new compiler builds fresh render objects, and the result is that compiler's own
     * mutable list.
     */
    public List compileSegments(Segment segment, ResourceCacheManager renderContext, RenderObjProvider objectProvider) {
        if (segment == null || renderContext == null || objectProvider == null) {
            logError("Invalid parameter", new Object[0]);
            // The empty list comes from Collections.emptyList, so a caller that tries to add to it
            // gets an UnsupportedOperationException.
            return SegmentCompiler.getEmptyList();
        } else if (viewWidth > 0 && viewHeight > 0) {
            return new SegmentCompiler(segment, renderContext, objectProvider, viewWidth, viewHeight, roiEnabled, adrEnabled).getRenderObjs();
        } else {
            logError("Invalid view size: %d x %d", Integer.valueOf(viewWidth), Integer.valueOf(viewHeight));
            return SegmentCompiler.getEmptyList();
        }
    }

    /**
     * Values are stored unchecked; zero or negative sizes are only rejected later, when
     * compileSegments runs.
     */
    public void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    public void setAdrEnabled(boolean bAdrEnabled) {
        adrEnabled = bAdrEnabled;
    }

    /**
     * The factory passes every effect it needs drawn through this single hook, then sets times,
     * sampler names and input mode on the object it returns.
     */
    public interface RenderObjProvider {
        GLRenderObj create(cesar.params.Effect effect);
    }

    /**
     * All compilation happens in the constructor; getRenderObjs only hands back the list it
     * filled.
     */
    public static class SegmentCompiler {
        /**
         * Tag for the Log.e call that reports a failed bounds decode of a content URI.
         */
        private static final String TAG = "v$d";
        private static final List EMPTY_LIST = Collections.emptyList();
        /**
         * Read-only view over all of the segment's items (cuts, transitions and blendings), which
         * partitionSegments sorts by type.
         */
        private final List cuts;
        private final RenderObjProvider objectProvider;
        private final ResourceCacheManager renderContext;
        /**
         * Filled with one object per compiled cut in segment order; transitions and blendings then
         * overwrite slots in place, and a transition removes the extra slots of the cuts it
         * merges.
         */
        private final List renderObjs;
        private final int viewHeight;
        private final int viewWidth;
        private boolean roiEnabled = false;
        private boolean adrEnabled = false;

        public static List getEmptyList() {
            return EMPTY_LIST;
        }

        /**
         * Cuts are compiled first so the identity map holds their objects when transitions and
         * blendings look them up. Transitions run before blendings, and each of them rewrites
         * renderObjs in place.
         */
        public SegmentCompiler(Segment srcSegment, ResourceCacheManager renderContext, RenderObjProvider objectProvider, int width, int height, boolean roiEnabled, boolean adrEnabled) {
            renderObjs = new ArrayList();
            cuts = Collections.unmodifiableList(srcSegment.getEffects());
            this.renderContext = renderContext;
            this.objectProvider = objectProvider;
            viewWidth = width;
            viewHeight = height;
            this.roiEnabled = roiEnabled;
            this.adrEnabled = adrEnabled;
            List<SegmentCut> segmentCuts = new ArrayList<>();
            List<SegmentTransition> segmentTransitions = new ArrayList<>();
            List<SegmentEffect> segmentEffects = new ArrayList<>();
            Adjustment.partitionSegments(cuts, segmentCuts, segmentTransitions, segmentEffects);
            // An IdentityHashMap compares keys by reference, so two distinct segment items that
            // are equal by equals() still keep separate entries.
            Map glRenderObjMap = new IdentityHashMap();
            for (SegmentCut segmentCut : segmentCuts) {
                // A cut whose media type is not handled compiles to null, and registerRenderObj
                // adds nothing for it, so it leaves no slot in the list.
                Adjustment.registerRenderObj(segmentCut, compileSegmentCut(segmentCut), renderObjs, glRenderObjMap);
            }
            for (SegmentTransition segmentEffect : segmentTransitions) {
                compileSegmentEffect(renderObjs, glRenderObjMap, segmentEffect, srcSegment.getStartTime(), srcSegment.getEndTime());
            }
            for (SegmentEffect segmentBlending : segmentEffects) {
                compileSegmentBlending(renderObjs, glRenderObjMap, segmentBlending, srcSegment.getStartTime(), srcSegment.getEndTime());
            }
            logDebug("SegmentCompiler, for segment %s, done", srcSegment);
        }

        public List getRenderObjs() {
            return renderObjs;
        }

        /**
         * Dispatches on the media class: titles go to compileTitle; video, picture, color pattern,
         * drawable and image media go through the OES frame path; particles get a PARTICLE object.
         * Any other type yields null.
         */
        private GLRenderObj compileSegmentCut(SegmentCut segmentCut) {
            MediaAsset media = segmentCut.getCut().getMedia();
            if (media instanceof MediaTitle) {
                return compileTitle(segmentCut);
            }
            if ((media instanceof MediaVideo) || (media instanceof MediaPicture) || (media instanceof MediaColorPattern) || (media instanceof MediaDrawable) || (media instanceof MediaImage)) {
                return compileVideoImage(segmentCut);
            }
            if (media instanceof MediaParticle) {
                return compileParticle(segmentCut);
            }
            logWarning("compileSegmentCut: Invalid media type!", new Object[0]);
            return null;
        }

        /**
         * Gathers the objects of the transition's items, builds one TRANSITION object over the
         * segment's whole time range and puts it at the lowest slot those items held. Example:
         * list [A, B, C] with a transition over B and C ends up as [A, T].
         */
        private void compileSegmentEffect(List<GLRenderObj> renderObjList, Map<SegmentItem, GLRenderObj> map, SegmentTransition segmentEffect, long startTime, long endTime) {
            logDebug("compileSegmentEffect %s", segmentEffect);
            cesar.params.Effect glfx = segmentEffect.getEffect();
            if (glfx == null) {
                logWarning("compileSegmentEffect: null glfx in segmentEffect", new Object[0]);
                return;
            }
            List transitionObjs = new ArrayList();
            // The cut objects go into transitionObjs in item order, and their position there later
            // decides each one's u_textureN sampler name.
            int renderObjIndex = parseTransitionCuts(segmentEffect, transitionObjs, renderObjList, map);
            GLRenderObj transitionRo = new RenderObjFactory.RenderObjBuilder(RenderObjFactory.RenderType.TRANSITION, objectProvider, startTime, endTime).setGlfx(glfx).setTransitionCuts(transitionObjs).build().getRenderObj();
            // When none of the transition's items had an object in the list, parseTransitionCuts
            // returns -1 and the list is left as it was.
            if (transitionRo == null || renderObjIndex == -1) {
                logWarning("compileSegmentEffect: null TransitionRO", new Object[0]);
            } else {
                renderObjList.set(renderObjIndex, transitionRo);
                map.put(segmentEffect, transitionRo);
            }
            logDebug("compileSegmentEffect %s, done", segmentEffect);
        }

        /**
         * Finds the list slot of the first sub-item's object, builds a GLFX_GENERAL object for the
         * blending effect, wires the old object in as its FBO input and puts the new object in
         * that slot. getSubItems().get(0) requires at least one sub-item.
         */
        private void compileSegmentBlending(List<GLRenderObj> renderObjList, Map<SegmentItem, GLRenderObj> map, SegmentEffect segmentBlending, long startTime, long endTime) {
            logDebug("compileSegmentBlending %s", segmentBlending);
            cesar.params.Effect glfx = segmentBlending.getEffect();
            if (glfx == null) {
                logWarning("compileSegmentBlending: null glfx in segmentBlending", new Object[0]);
                return;
            }
            // Lookup goes through the identity map, so the first sub-item must be the same
            // instance that was registered; a miss gives index -1 and the warning branch below.
            int renderObjIndex = renderObjList.indexOf(map.get(segmentBlending.getSubItems().get(0)));
            GLRenderObj renderObj = null;
            GLRenderObj blendingRo = null;
            if (renderObjIndex >= 0) {
                renderObj = (GLRenderObj) renderObjList.get(renderObjIndex);
                // Example: a 1920x1080 view gives 1.777…; with media ratio 1.0 and no Z rotation
                // the factory scales X by 1.0 / 1.777… ≈ 0.5625 for non-PInPEffect effects, while
                // a PInPEffect gets a sourceAspectRatio parameter of 1.0 instead.
                float ratio = (1.0f * ((float) viewWidth)) / ((float) viewHeight);
                blendingRo = new RenderObjFactory.RenderObjBuilder(RenderObjFactory.RenderType.GLFX_GENERAL, objectProvider, startTime, endTime).setGlfx(glfx).setAspectRatio(1.0f, ratio).build().getRenderObj();
            }
            if (blendingRo == null || renderObj == null) {
                logWarning("compileSegmentBlending: null BlendingRO", new Object[0]);
            } else {
                // The wrapped object now renders into an FBO and the blending object reads it as a
                // normal texture, so the blending object replaces it in the list.
                attachFxObject(renderObj, (GLRenderObj) blendingRo);
                renderObjList.set(renderObjIndex, blendingRo);
                map.put(segmentBlending, blendingRo);
            }
            logDebug("compileSegmentBlending %s, done", segmentBlending);
        }

        /**
         * Lays the title out at the view size before any render object is built. When the title's
         * effect has a BackgroundTexture parameter, the result is a TEXTURE object with the TITLE
         * object added as its single-framebuffer child; otherwise it is the TITLE object alone.
         */
        private GLRenderObj compileTitle(SegmentCut segmentCut) {
            logDebug("compileTitle %s", segmentCut);
            GLRenderObj title;
            Cut cut = segmentCut.getCut();
            long startTime = cut.getTimelineStart();
            long endTime = cut.getTimelineEnd();
            MediaTitle mediaTitle = (MediaTitle) cut.getMedia();
            mediaTitle.layout(viewWidth, viewHeight);
            logDebug("compileTitle, startTime=%d, endTime=%d", Long.valueOf(startTime), Long.valueOf(endTime));
            if (mediaTitle.getEffect() != null) {
                // The cast requires that a BackgroundTexture parameter, if present, is a
                // TextureParam; any other Param type throws ClassCastException here.
                TextureParam backgroundTexture = (TextureParam)mediaTitle.getEffect().getParameter("BackgroundTexture");
                if (backgroundTexture != null) {
                    logDebug("compileTitle, with BackgroundTexture", new Object[0]);
                    title = new RenderObjFactory.RenderObjBuilder(RenderObjFactory.RenderType.TEXTURE, objectProvider, startTime, endTime).setTexture(backgroundTexture).build().getRenderObj();
                    title.addSingleFBRenderObj(new RenderObjFactory.RenderObjBuilder(RenderObjFactory.RenderType.TITLE, objectProvider, startTime, endTime).setTitle(mediaTitle).build().getRenderObj());
                    logDebug("compileTitle %s, done", segmentCut);
                    return title;
                }
            }
            logDebug("compileTitle, without BackgroundTexture", new Object[0]);
            title = new RenderObjFactory.RenderObjBuilder(RenderObjFactory.RenderType.TITLE, objectProvider, startTime, endTime).setTitle(mediaTitle).build().getRenderObj();
            logDebug("compileTitle %s, done", segmentCut);
            return title;
        }

        /**
         * Needs the cut's OesFrameHandler from the resource cache. Without one, it throws when the
         * cut cannot be loaded and its path is not flagged as a missing local file; in every other
         * case it returns a one-pixel missing-clip texture. With a handler, BlendingCuts take the
         * picture-in-picture path and other cuts the ordinary effect chain.
         */
        private GLRenderObj compileVideoImage(SegmentCut segmentCut) {
            GLRenderObj videoImageRo;
            logDebug("compileVideoImage %s", segmentCut);
            List effects = new ArrayList();
            Cut cut = segmentCut.getCut();
            OesFrameHandler oesHandler = renderContext.getCutTexture(cut);
            if (oesHandler == null) {
                String mediaPath = cut.getMedia().getPath();
                if (!renderContext.canLoadCut(cut) && !SeekCalculator.isMissingLocalFile(mediaPath)) {
                    // Reached only when the cache has no handler, canLoadCut is false and the path
                    // is not reported missing.
                    throw new NullPointerException("BUG! No OESHandler for " + cut);
                }
                return createMissingClipRenderObj(segmentCut);
            }
            // getEffectList never returns an empty list, which compileEffectList depends on when
            // it reads effects.get(0).
            effects = Adjustment.getEffectList(segmentCut, renderContext);
            if (cut instanceof BlendingCut) {
                videoImageRo = compilePInPEffectList(cut, ((BlendingCut) cut).getBlending(), effects, oesHandler);
            } else {
                videoImageRo = compileEffectList(cut, effects, oesHandler);
            }
            logDebug("compileVideoImage %s, done", segmentCut);
            return videoImageRo;
        }

        /**
         * Builds a PARTICLE object spanning the cut's timeline start and end from its
         * MediaParticle.
         */
        private GLRenderObj compileParticle(SegmentCut segmentCut) {
            logDebug("compileParticle %s", segmentCut);
            Cut cut = segmentCut.getCut();
            long startTime = cut.getTimelineStart();
            long endTime = cut.getTimelineEnd();
            MediaParticle mediaParticle = (MediaParticle) cut.getMedia();
            logDebug("compileParticle, startTime=%d, endTime=%d", Long.valueOf(startTime), Long.valueOf(endTime));
            GLRenderObj renderObject = new RenderObjFactory.RenderObjBuilder(RenderObjFactory.RenderType.PARTICLE, objectProvider, startTime, endTime).setParticleMedia(mediaParticle).build().getRenderObj();
            logDebug("compileParticle %s, done", segmentCut);
            return renderObject;
        }

        /**
         * Has an empty body, so debug output is dropped, but the caller still evaluates and boxes
         * the arguments.
         */
        private static void logDebug(String format, Object... objArr) {
        }


        /**
         * Empty body like logDebug; warnings are discarded.
         */
        private static void logWarning(String format, Object... objArr) {
        }

        /**
         * Derives the media aspect ratio from the OES handler when imageIsRotated is true, using
         * the rotated display size unless rotateZ is 0 or 180. Otherwise it reuses the screen
         * ratio. The factory then scales vertices by comparing the two ratios, and the handler
         * gets the new object as a listener.
         */
        private GLRenderObj gennerateRotationRenderObj(float rotateX, float rotateY, float rotateZ, boolean imageIsRotated, OesFrameHandler oesHandler, Effect glfx) {
            float mediaWidth;
            int mediaHeight;
            GLRenderObj rotationRo;
            float screenAspectRatio = (1.0f * ((float) viewWidth)) / ((float) viewHeight);
            float mediaAspectRatio;
            if (imageIsRotated) {
                if (0.0f != rotateZ && 180.0f != rotateZ) {
                    mediaWidth = (float) oesHandler.getRotatedDisplayWidth();
                    mediaHeight = oesHandler.getRotatedDisplayHeight();
                } else {
                    mediaWidth = (float) oesHandler.getDisplayWidth();
                    mediaHeight = oesHandler.getDisplayHeight();
                }
                // mediaWidth is a float, so this is float division; for example, a 1080x1920
                // display gives 0.5625.
                mediaAspectRatio = mediaWidth / mediaHeight;
            } else {
                // Equal ratios give an identity scale only when rotateZ is 0 or 180. At 90 or 270
                // the factory inverts the screen ratio first, so a 1.777… view becomes 0.5625
                // against a media ratio of 1.777…, and Y is scaled by about 0.316.
                mediaAspectRatio = screenAspectRatio;
            }
            rotationRo = new RenderObjFactory.RenderObjBuilder(RenderObjFactory.RenderType.GLFX_GENERAL, objectProvider, glfx.getStartTime(), glfx.getEndTime()).setGlfx(glfx.getTransition()).setGlfxParams(oesHandler).setAspectRatio(mediaAspectRatio, screenAspectRatio).setRotation(rotateX, rotateY, rotateZ).setTextureCrop(oesHandler.getCrop()).build().getRenderObj();
            // Registers the object with the frame handler so it receives the handler's frame
            // notifications.
            oesHandler.addListener(rotationRo);
            logDebug("generateRotationRenderObj, create Effect %s", rotationRo);
            return rotationRo;
        }

        /**
         * Builds the KenBurns stage with a full 0..1 crop and all-zero angles. Zero angles leave
         * hasRotation false, so no rotation uniforms are added, and no aspect ratio is set, so
         * vertices are not rescaled.
         */
        private GLRenderObj generateKenBurnsRenderObj(MediaAsset media, OesFrameHandler oesHandler, Effect glfx) {
            GLRenderObj kenbrunsObj = new RenderObjFactory.RenderObjBuilder(RenderObjFactory.RenderType.GLFX_GENERAL, objectProvider, glfx.getStartTime(), glfx.getEndTime()).setGlfx(glfx.getTransition()).setGlfxParams(oesHandler).setRotation(0.0f, 0.0f, 0.0f).setTextureCrop(new RectF(0.0f, 0.0f, 1.0f, 1.0f)).build().getRenderObj();
            logDebug("generateKenBurnsRenderObj, create Effect %s", kenbrunsObj);
            return kenbrunsObj;
        }

        /**
         * The media ratio is the handler's display width over height and the screen ratio the
         * view's. For a PInPEffect glfx, setAspectRatio only adds a sourceAspectRatio parameter,
         * and the orientation angle and crop still become uniforms.
         */
        private GLRenderObj generatePInPRenderObj(float rotateX, float rotateY, float rotateZ, int orientationAngle, OesFrameHandler oesHandler, Effect glfx) {
            GLRenderObj rotationRo = new RenderObjFactory.RenderObjBuilder(RenderObjFactory.RenderType.GLFX_GENERAL, objectProvider, glfx.getStartTime(), glfx.getEndTime()).setGlfx(glfx.getTransition()).setGlfxParams(oesHandler).setAspectRatio(((float) oesHandler.getDisplayWidth()) / ((float) oesHandler.getDisplayHeight()), (1.0f * ((float) viewWidth)) / ((float) viewHeight)).setRotation(rotateX, rotateY, rotateZ).setOrientationAngle((float) orientationAngle).setTextureCrop(oesHandler.getCrop()).build().getRenderObj();

            oesHandler.addListener(rotationRo);
            logDebug("generatePInPRenderObj, create Effect %s", rotationRo);
            return rotationRo;
        }

        /**
         * No crop is set, so applyTextureCrop writes the full 0..1 rectangle. No rotation is set
         * either, so only the orientation angle uniform is added next to the crop.
         */
        private GLRenderObj generateGlfxRenderObj(Cut cut, int orientationAngle, OesFrameHandler oesHandler, Effect glfx) {
            return new RenderObjFactory.RenderObjBuilder(RenderObjFactory.RenderType.GLFX_GENERAL, objectProvider, glfx.getStartTime(), glfx.getEndTime()).setGlfx(glfx.getTransition()).setOrientationAngle((float) orientationAngle).setGlfxParams(oesHandler).build().getRenderObj();
        }

        /**
         * The STABILIZER type skips applyTextureCrop and aspect scaling, so only the times and the
         * handler reach the object.
         */
        private GLRenderObj generateStabilizerRenderObj(OesFrameHandler oesHandler, Effect glfx) {
            return new RenderObjFactory.RenderObjBuilder(RenderObjFactory.RenderType.STABILIZER, objectProvider, glfx.getStartTime(), glfx.getEndTime()).setGlfx(glfx.getTransition()).setGlfxParams(oesHandler).build().getRenderObj();
        }

        /**
         * Makes fxObj an upstream stage of nextObj: fxObj renders into an FBO and nextObj stops
         * reading the OES texture so it samples that FBO. The log arguments are still evaluated,
         * so both objects must return a non-null effect.
         */
        private void attachFxObject(GLRenderObj fxObj, GLRenderObj nextObj) {
            nextObj.addSubRenderObj(fxObj);
            fxObj.setRenderTarget(GLRenderObj.RenderTarget.RENDER_TO_FBO);
            nextObj.setOESInput(false);
            logDebug("addFxObj: add %s to %s", fxObj.getEffect().getName(), nextObj.getEffect().getName());
        }

        /**
         * The particle object draws straight into its parent's output as a single-framebuffer
         * child instead of becoming a new stage that later effects read from.
         */
        private void attachParticleObject(GLRenderObj glRenderObj, GLRenderObj particleObj) {
            glRenderObj.addSingleFBRenderObj(particleObj);
            particleObj.setRenderTarget(GLRenderObj.RenderTarget.RENDER_TO_PARENT);
            logDebug("addParticleObj: add %s to %s", particleObj.getEffect().getName(), glRenderObj.getEffect().getName());
        }

        /**
         * Builds the render object chain of a cut: rotation, optional stabilizer and
         * Ken Burns objects, then the cut's effects.
         *
         * @return the last render object of the chain
         */
        private GLRenderObj compileEffectList(Cut cut, List effects, OesFrameHandler oesHandler) {
            // The chain below depends on the cut's rotation and flip, the ADR orientation, the
            // media's pixel size, the ROI flag, the stabilizer and the mirrored flag.
            logDebug("compileEffectList, for Cut %s, effect count %d", cut, effects.size());
            GLRenderObj firstObj;
            MediaAsset media = cut.getMedia();
            // Falls back to the view size when the media bounds cannot be read, so the
            // portrait/landscape test below then compares view dimensions.
            int mediaWidth = viewWidth;
            int mediaHeight = viewHeight;
            // inJustDecodeBounds makes BitmapFactory fill only outWidth and outHeight without
            // allocating pixels. Content URIs are opened through the ContentResolver, and any
            // other string is treated as a file path.
            if (!(media == null || media.getPath() == null || media.getPath().isEmpty())) {
                BitmapFactory.Options op = new BitmapFactory.Options();
                op.inJustDecodeBounds = true;

                String mediaPath = media.getPath();
                boolean isContentUri = "content".equals(Uri.parse(mediaPath).getScheme());

                if (isContentUri) {
                    try {
                        Context context = AppContextHolder.getContext();
                        InputStream inputStream = context.getContentResolver().openInputStream(Uri.parse(mediaPath));
                        if (inputStream != null) {
                            try {
                                BitmapFactory.decodeStream(inputStream, null, op);
                            } finally {
                                inputStream.close();
                            }
                        }
                    } catch (Exception e) {
                        // The failure is logged and swallowed; the bounds stay unset, so the
                        // positive-size check below keeps the view size.
                        Log.e(TAG, "Failed to decode image bounds from content URI: " + mediaPath, e);
                    }
                } else {
                    // Plain file path
                    BitmapFactory.decodeFile(mediaPath, op);
                }
                // Only positive bounds replace the defaults, so media BitmapFactory cannot decode,
                // such as a video file, keeps the view size.
                if (op.outWidth > 0 && op.outHeight > 0) {
                    mediaHeight = op.outHeight;
                    mediaWidth = op.outWidth;
                }
            }
            Cut.RotationType rotation = cut.getRotation();
            int flipType = rotation.getFlipType();
            // Flip type 2 mirrors the rotation direction: 90 becomes 270, 270 becomes 90, and 0
            // stays 0 because (360 - 0) % 360 is 0.
            int degree = flipType == 2 ? (360 - rotation.getDegree()) % 360 : rotation.getDegree();
            int orientationAngle;
            // With ADR on, the media orientation enum maps to 90, 180 or 270, and anything else to
            // 0; with ADR off, orientation is ignored.
            if (adrEnabled) {
                MediaAsset.Orientation orientation = media.getOrientation();
                switch (orientation) {
                    case ORIENTATION_90: orientationAngle = 90; break;
                    case ORIENTATION_180: orientationAngle = 180; break;
                    case ORIENTATION_270: orientationAngle = 270; break;
                    default: orientationAngle = 0; break;
                }
            } else {
                orientationAngle = 0;
            }

            int option = cut.getKenBurnsOption();
            int videoFlip = 0;
            // Without ADR every video gets an extra 180 degrees of Z rotation and, on the
            // non-ROI-branch path, a 180 degree Y rotation.
            if (!adrEnabled && media instanceof MediaVideo) {
                videoFlip = 1;
            }
            // Controls whether the first rotation object reads the real media aspect ratio from
            // the handler or simply reuses the screen ratio.
            boolean isMediaRotated = adrEnabled || media instanceof MediaPicture || media instanceof MediaColorPattern || media instanceof MediaDrawable || media instanceof MediaImage;
            if (videoFlip != 0) {
                degree += 180;
            }
            // Example: a video with degree 90 and ADR off becomes 270 after the 180 added above;
            // with orientation 0 the total is 270.
            int totalDegree = (degree + orientationAngle) % 360;
            // A portrait source at 0 or 180 degrees, or a landscape source at 90 or 270, adds 10
            // to the Ken Burns option; a 1080x1920 picture at total 0 turns option 3 into 13.
            if (((totalDegree == 0 || totalDegree == 180) && mediaWidth < mediaHeight) || ((totalDegree == 90 || totalDegree == 270) && mediaWidth > mediaHeight)) {
                option = cut.getKenBurnsOption() + 10;
            }
            // The effect list always has at least one entry, and the first effect's time range is
            // reused for every rotation and Ken Burns stage built here.
            long startTime = ((Effect) effects.get(0)).getStartTime();
            long endTime = ((Effect) effects.get(0)).getEndTime();
            Cut.RoiEffect roiEffect = cut.getRoiEffect();
            // 90 is kept only when the degree checks below land on 270, so the Z mapping runs the
            // other way: 90 maps to 270, 270 to 90, 180 stays 180 and everything else maps to 0.
            float rotationZ = 90.0f;
            // For a cut with an ROI effect while ROI is disabled, the chain runs:
            // orientation-correcting rotation, then the optional stabilizer feeding it, then
            // KenBurnsNew, then the user rotation and flip, then the user effects.
            if (roiEffect != null && !roiEnabled) {
                logDebug("compileEffectList, non ADR ROI case");
                // Undoes the media orientation by turning the other way: 90 gives 270, 270 gives
                // 90, and 180 stays 180.
                float orientationRotation = orientationAngle == 90 ? 270.0f : orientationAngle == 180 ? 180.0f : orientationAngle == 270 ? 90.0f : 0.0f;
                firstObj = gennerateRotationRenderObj(0.0f, 0.0f, orientationRotation, true, oesHandler, createRotationEffect(startTime, endTime));
                // attach stabilizer
                if (cut.hasStabilizer()) {
                    StabilizerGLFX stabilizerGLFX = cut.getStabilizer();
                    Effect stabilizerEffect = new Effect();
                    stabilizerEffect.setTransition(stabilizerGLFX);
                    stabilizerEffect.setStartTime(cut.getTimelineStart());
                    stabilizerEffect.setEndTime(cut.getTimelineEnd());

                    // The stabilizer is attached upstream of the first rotation, so the rotation
                    // object samples the stabilized frame from an FBO.
                    attachFxObject(generateStabilizerRenderObj(oesHandler, stabilizerEffect), firstObj);
                }

                // attach Ken Burns
                GLRenderObj kenbrunsObj = generateGlfxRenderObj(cut, orientationAngle, oesHandler, createKenBurnsNewEffect(startTime, endTime, roiEffect));
                // The orientation rotation becomes the input of the KenBurnsNew stage, which
                // carries the ROI begin and end rectangles.
                attachFxObject(firstObj, kenbrunsObj);

                // Degree can reach 360 or more after the video turn; for example, 270 plus 180 is
                // 450, which reduces to 90 and gives rotationZ 270.
                degree = degree % 360;
                if (degree == 90) {
                    rotationZ = 270.0f;
                } else if (degree == 180) {
                    rotationZ = 180.0f;
                } else if (degree != 270) {
                    rotationZ = 0.0f;
                }
                // attach rotation object
                GLRenderObj rotationRo = gennerateRotationRenderObj(0.0f, flipType == 2 ? 180.0f : 0.0f, rotationZ, false, oesHandler, createRotationEffect(startTime, endTime));
                // The user rotation is built with imageIsRotated false, so its media ratio equals
                // the screen ratio and only the Z angle decides whether the factory rescales it.
                attachFxObject(kenbrunsObj, rotationRo);

                // attach user defined effects
                firstObj = generateFxEffectsSimple(effects, rotationRo, oesHandler);
            } else {
                // Used when there is no ROI effect or ROI is enabled: one rotation object applies
                // the combined user and orientation turn plus flips, and then the optional
                // stabilizer, the ROI Ken Burns stages and the user effects follow it.
                float rotationY = videoFlip != 0 ? 180.0f : 0.0f;
                if (totalDegree == 90) {
                    rotationZ = 270.0f;
                } else if (totalDegree == 180) {
                    rotationZ = 180.0f;
                } else if (totalDegree != 270) {
                    rotationZ = 0.0f;
                }

                // Flip type 2 forces a 180 degree Y rotation; otherwise the video turn decides, so
                // an unflipped video without ADR also gets 180.
                float rotationAngle = flipType == 2 ? 180.0f : rotationY;
                Effect rotationEffect = createRotationEffect(startTime, endTime);
                // The combined Z angle and the media ratio from the handler (when isMediaRotated)
                // let the factory letterbox the source into the view.
                firstObj = gennerateRotationRenderObj(0.0f, rotationAngle, rotationZ, isMediaRotated, oesHandler, rotationEffect);
                // attach stabilizer
                if (cut.hasStabilizer()) {
                    StabilizerGLFX stabilizerGLFX = cut.getStabilizer();
                    Effect stabilizerEffect = new Effect();
                    stabilizerEffect.setTransition(stabilizerGLFX);
                    stabilizerEffect.setStartTime(cut.getTimelineStart());
                    stabilizerEffect.setEndTime(cut.getTimelineEnd());

                    attachFxObject(generateStabilizerRenderObj(oesHandler, stabilizerEffect), firstObj);
                }

                if (roiEffect != null && roiEnabled) {
                    // attach Ken Burns
                    Effect kenburnsGlfx = createKenBurnsNewEffect(startTime, endTime, roiEffect);
                    // KenBurnsNew reads the first rotation's output and animates between the ROI
                    // rectangles.
                    GLRenderObj kenbrunsObj = generateGlfxRenderObj(cut, orientationAngle, oesHandler, kenburnsGlfx);
                    attachFxObject(firstObj, kenbrunsObj);

                    // attach rotation object
                    GLRenderObj rotationRo = gennerateRotationRenderObj(0.0f, 0.0f, 0.0f, false, oesHandler, rotationEffect);
                    // The trailing rotation uses all-zero angles and the screen ratio, so it adds
                    // no rotation uniforms and its vertex scale stays at identity.
                    attachFxObject(kenbrunsObj, rotationRo);
                    firstObj = rotationRo;

                    // attach user defined effects
                    firstObj = generateFxEffectsSimple(effects, firstObj, oesHandler);
                } else {
                    // Without an ROI effect, the user effects hang directly off the first rotation
                    // object.
                    firstObj = generateFxEffectsSimple(effects, firstObj, oesHandler);
                }
            }

            // A mirrored cut without an ROI effect gets the classic KenBurns stage appended after
            // every other stage, and that stage becomes the returned chain head.
            if (roiEffect == null && cut.isMirrored()) {
                GLRenderObj kenbrunsObj = generateKenBurnsRenderObj(media, oesHandler, createKenBurnsEffect(startTime, endTime, option, cut.isLooped()));
                attachFxObject(firstObj, kenbrunsObj);
                logDebug("compileEffectList, return KenBurnsRenderObj %s", kenbrunsObj);
                return kenbrunsObj;
            } else {
                logDebug("compileEffectList, return last RenderObj %s", firstObj);
                return firstObj;
            }
        }

        /**
         * Builds the picture-in-picture chain of a BlendingCut from its blending effect, the user
         * effects and an optional stabilizer. The rotation goes either on the PInP object itself
         * or on the first user effect. The returned object is the PInP object in both branches.
         */
        private GLRenderObj compilePInPEffectList(Cut cut, Effect blendingGlfx, List effects, OesFrameHandler oesHandler) {
            logDebug("compilePInPEffectList, for Cut %s, blending effect %s, effect count %d", cut, blendingGlfx, effects.size());
            float rotationAngle;
            Cut.RotationType rotationType = cut.getRotation();
            int flipType = rotationType.getFlipType();
            int degree = flipType == 2 ? (360 - rotationType.getDegree()) % 360 : rotationType.getDegree();
            // Same inverted mapping as compileEffectList: 90 gives 270, 270 gives 90, 180 stays
            // 180 and any other value gives 0.
            if (degree % 360 == 90) {
                rotationAngle = 270.0f;
            } else if (degree % 360 == 180) {
                rotationAngle = 180.0f;
            } else if (degree % 360 == 270) {
                rotationAngle = 90.0f;
            } else {
                rotationAngle = 0.0f;
            }
            float rotationY = flipType == 2 ? 180.0f : 0.0f;
            GLRenderObj stabilizerRo = null;
            // The stabilizer object is built up front; the branch below decides whether it feeds
            // the PInP object directly or the first user effect.
            if (cut.hasStabilizer()) {
                StabilizerGLFX stabilizerGLFX = cut.getStabilizer();
                Effect stabilizerEffect = new Effect();
                stabilizerEffect.setTransition(stabilizerGLFX);
                stabilizerEffect.setStartTime(cut.getTimelineStart());
                stabilizerEffect.setEndTime(cut.getTimelineEnd());

                stabilizerRo = generateStabilizerRenderObj(oesHandler, stabilizerEffect);
            }

            GLRenderObj rotationRo;
            // No user effects, or a first effect whose glfx name is Default in any letter case,
            // leave the user effects uncompiled, and the rotation and flip go straight onto the
            // PInP object.
            if (effects.size() <= 0 || ((Effect) effects.get(0)).getTransition().getName().equalsIgnoreCase("Default")) {
                rotationRo = generatePInPRenderObj(0.0f, rotationY, rotationAngle, 0, oesHandler, blendingGlfx);
                if (stabilizerRo != null) {
                    attachFxObject(stabilizerRo, rotationRo);
                }
            } else {
                GLRenderObj fxLast;
                // Here the PInP object stays unrotated, and the rotation moves to the first user
                // effect, whose target aspect ratio is the display width over height, swapped for
                // 90 and 270. A 1920x1080 display at 270 therefore gives 0.5625.
                rotationRo = generatePInPRenderObj(0.0f, 0.0f, 0.0f, 0, oesHandler, blendingGlfx);
                if (0.0f == rotationAngle || 180.0f == rotationAngle) {
                    fxLast = generateFxEffects(effects, 0.0f, rotationY, rotationAngle, ((float) oesHandler.getDisplayWidth()) / ((float) oesHandler.getDisplayHeight()), oesHandler, stabilizerRo);
                } else {
                    fxLast = generateFxEffects(effects, 0.0f, rotationY, rotationAngle, ((float) oesHandler.getDisplayHeight()) / ((float) oesHandler.getDisplayWidth()), oesHandler, stabilizerRo);
                }
                // The last user effect renders into an FBO that the PInP object samples.
                attachFxObject(fxLast, rotationRo);
            }
            logDebug("compilePInPEffectList, return RotationRenderObj %s", rotationRo);
            return rotationRo;
        }

        /**
         * Chains the effects in list order, starting after fxLast when it is non-null. Only the
         * first effect gets the rotation angles; each effect gets the target ratio unless its
         * effect already has one. Particle effects after the first overlay the current object and
         * don't extend the chain, and the method returns null for an empty list.
         */
        private GLRenderObj generateFxEffects(List effects, float rotationX, float rotationY, float rotationAngle, float targetAspectRatio, OesFrameHandler oesHandler, GLRenderObj fxLast) {
            GLRenderObj fxObj;
            GLRenderObj targetRo = null;
            // Set only when at least one angle is non-zero; after the first effect is built it is
            // cleared, and all angles are zeroed with it.
            Boolean bRotated = Boolean.FALSE;
            if (rotationX == 0.0f && rotationY == 0.0f && rotationAngle == 0.0f) {
                rotationX = 0.0f;
                rotationY = 0.0f;
                rotationAngle = 0.0f;
            } else {
                bRotated = Boolean.TRUE;
            }
            for (Iterator it = effects.iterator(); it.hasNext(); ) {
                Effect cEffect = (Effect) it.next();
                if (Adjustment.isParticleSnow(cEffect.getTransition())) {
                    // setRotation on the particle builder has no visible effect unless the angles
                    // are non-zero, because GLFX_PARTICLE objects only get rotation uniforms when
                    // hasRotation is set.
                    fxObj = new RenderObjFactory.RenderObjBuilder(RenderObjFactory.RenderType.GLFX_PARTICLE, objectProvider, (long) cEffect.getStartTime(), (long) cEffect.getEndTime()).setGlfx(cEffect.getTransition()).setRotation(rotationX, rotationY, rotationAngle).setTargetAspectRatio(targetAspectRatio).build().getRenderObj();
                    logDebug("generateFxEffectsRenderObj, create ParticleEffect %s", fxObj);
                } else {
                    fxObj = new RenderObjFactory.RenderObjBuilder(RenderObjFactory.RenderType.GLFX_GENERAL, objectProvider, cEffect.getStartTime(), cEffect.getEndTime()).setGlfx(cEffect.getTransition()).setRotation(rotationX, rotationY, rotationAngle).setTargetAspectRatio(targetAspectRatio).setGlfxParams(oesHandler).build().getRenderObj();
                    logDebug("generateFxEffectsRenderObj, create Effect %s", fxObj);
                }
                if (bRotated.booleanValue()) {
                    bRotated = Boolean.FALSE;
                    rotationAngle = 0.0f;
                    rotationY = 0.0f;
                    rotationX = 0.0f;
                }
                // targetRo is null only for the first effect; that effect then takes fxLast as its
                // input, or has no input at all when fxLast is null.
                if (targetRo != null) {
                    if (Adjustment.isParticleSnow(cEffect.getTransition())) {
                        // particles render into the current object and do not extend the chain
                        attachParticleObject(targetRo, fxObj);
                        continue;
                    }
                    attachFxObject(targetRo, fxObj);
                } else if (fxLast != null) {
                    attachFxObject(fxLast, fxObj);
                }
                targetRo = fxObj;
            }
            return targetRo;
        }
        /**
         * Like generateFxEffects but without rotation or target-ratio uniforms; the chain
         * continues from fxLast, and with an empty list fxLast itself is returned.
         */
        private GLRenderObj generateFxEffectsSimple(List effects, GLRenderObj fxLast, OesFrameHandler oesHandler) {
                GLRenderObj fxObj;
                GLRenderObj targetRo = fxLast;
                for (Iterator it = effects.iterator(); it.hasNext(); ) {
                    Effect cEffect = (Effect) it.next();
                    if (Adjustment.isParticleSnow(cEffect.getTransition())) {
                        fxObj = new RenderObjFactory.RenderObjBuilder(RenderObjFactory.RenderType.GLFX_PARTICLE, objectProvider, cEffect.getStartTime(), cEffect.getEndTime()).setGlfx(cEffect.getTransition()).build().getRenderObj();
                        logDebug("generateFxEffectsRenderObj, create ParticleEffect %s", fxObj);
                    } else {
                        fxObj = new RenderObjFactory.RenderObjBuilder(RenderObjFactory.RenderType.GLFX_GENERAL, objectProvider, cEffect.getStartTime(), cEffect.getEndTime()).setGlfx(cEffect.getTransition()).setGlfxParams(oesHandler).build().getRenderObj();
                        logDebug("generateFxEffectsRenderObj, create Effect %s", fxObj);
                    }
                    if (targetRo != null) {
                        if (Adjustment.isParticleSnow(cEffect.getTransition())) {
                            // particles render into the current object and do not extend the chain
                            attachParticleObject(targetRo, fxObj);
                            continue;
                        }
                        attachFxObject(targetRo, fxObj);
                    }
                    targetRo = fxObj;
                }
                return targetRo;

        }

        /**
         * Stands in for a clip whose media is absent: a TEXTURE object that draws the shared
         * one-pixel bitmap for the segment's timeline range.
         */
        private GLRenderObj createMissingClipRenderObj(SegmentCut segment) {
            TextureParam textureParam = new TextureParam(BlackPixelHolder.blackPixel);
            textureParam.setUniformName("missingClipTexture");
            textureParam.setName("u_texture0");
            textureParam.setMode(Param.AdjustMode.UNIFORM);
            return new RenderObjFactory.RenderObjBuilder(RenderObjFactory.RenderType.TEXTURE, objectProvider, segment.getTimelineStart(), segment.getTimelineEnd()).setTexture(textureParam).build().getRenderObj();
        }

        /**
         * Finds each transition item's object in the list, appends it to transitionObjs and keeps
         * only the lowest slot, removing the others. Example: list [A, B] with items A and B gives
         * A unchanged, B with factors (0, 0), list [A] and a return value of 0. Items without an
         * object are skipped; -1 means none was found.
         */
        private int parseTransitionCuts(SegmentTransition segmentEffect, List<GLRenderObj> transitionObjs, List<GLRenderObj> renderObjList, Map<SegmentItem, GLRenderObj> map) {
            boolean empty = segmentEffect.getEffects().isEmpty();
            int cutCount = 0;
            int renderObjIndex = -1;
            if (!empty) {
                renderObjIndex = -1;
                for (SegmentItem item : (List<SegmentItem>) segmentEffect.getEffects()) {
                    // The index is looked up again for every item, because earlier removals shift
                    // the objects that follow them.
                    int index = renderObjList.indexOf(map.get(item));
                    if (index < 0) {
                        continue;
                    }
                    GLRenderObj cutObj = renderObjList.get(index);
                    // An object whose slot equals the number of cuts found so far gets blend
                    // factors (0, 0) and any other gets (1, 1), but an object at slot 0 is never
                    // changed. Example: B at 1 found first (count 0) gets (1, 1).
                    if (cutCount == index) {
                        if (index != 0) {
                            cutObj.setBlendFactors(0.0f, 0.0f);
                        }
                    } else if (index != 0) {
                        cutObj.setBlendFactors(1.0f, 1.0f);
                    }
                    transitionObjs.add(cutObj);
                    // keep only the lowest index of the transition's cuts in the list
                    if (renderObjIndex != -1) {
                        // Removing the higher slot leaves the kept lower slot's index valid;
                        // removing the old lower slot is only done when the new index is smaller,
                        // which it stays after the removal.
                        if (index >= renderObjIndex) {
                            logDebug("parseTransitionCuts: removeRO %s", renderObjList.get(index));
                            renderObjList.remove(index);
                        } else {
                            logDebug("parseTransitionCuts: removeRO %s", renderObjList.get(renderObjIndex));
                            renderObjList.remove(renderObjIndex);
                            renderObjIndex = index;
                        }
                    } else {
                        renderObjIndex = index;
                    }
                    cutCount++;
                }
            } else {
                logWarning("parseTransitionCuts: Transition with no cuts!");
            }
            return renderObjIndex;
        }
    }

    /**
     * Holder class so the bitmap is created on first access to blackPixel; it is a 1x1 ARGB_8888
     * bitmap built from one pixel value and shared by all missing-clip objects.
     */
    abstract static class BlackPixelHolder {
        static final Bitmap blackPixel = Bitmap.createBitmap(new int[]{-16777216}, 1, 1, Bitmap.Config.ARGB_8888);
    }

    /**
     * Each build() creates a factory whose constructor immediately produces the render object,
     * throwing IllegalArgumentException when the builder lacks what its type needs.
     */
    static class RenderObjFactory {
        final GLRenderObj renderObject;

        /**
         * Selects which fields createRenderObj requires and which create method it calls.
         */
        enum RenderType {
            TEXTURE,
            TITLE,
            TRANSITION,
            GLFX_GENERAL,
            GLFX_PARTICLE,
            PARTICLE,
            STABILIZER
        }

        /**
         * Setters only store values, except setAspectRatio and setTargetAspectRatio, which read
         * glfx; setGlfx must therefore be called before those two.
         */
        static class RenderObjBuilder {
            private final long endTime;
            private cesar.params.Effect glfx;
            private OesFrameHandler glfxParams;
            private boolean hasAspectRatio;
            /**
             * Set to true once any angle passed to setRotation is non-zero and never reset; only
             * then does applyTextureCrop add the three rotation uniforms.
             */
            boolean hasRotation;
            private final RenderObjProvider creator;
            private final long startTime;
            private TextureParam texture;
            private RectF textureCrop;
            private List transitionCuts;
            private final RenderType type;
            private float screenRatio;
            private float mediaRatio;
            private float rotationZ;
            private float rotationY;
            private float rotationX;
            /**
             * Always written as a uniform by applyTextureCrop, so objects without
             * setOrientationAngle still carry 0.
             */
            private float orientationAngle = 0.0f;

            private MediaTitle title;
            private boolean shadow;

            private MediaParticle particleMedia;
            private boolean particleGlfx;

            /**
             * These six effect names are used as the given instance; setGlfx copies every other
             * effect, so the parameters added later go onto the copy.
             */
            private boolean isSupportedGlfx(cesar.params.Effect newGlfx) {
                if ("ColorAdj".equals(newGlfx.getName())) {
                    return true;
                }
                if ("SkinSmooth".equals(newGlfx.getName())) {
                    return true;
                }
                if ("Hue".equals(newGlfx.getName())) {
                    return true;
                }
                if ("Sharpness".equals(newGlfx.getName())) {
                    return true;
                }
                if ("StabilizerGLFX".equals(newGlfx.getName())) {
                    return true;
                }
                if ("PInPEffect".equals(newGlfx.getName())) {
                    return true;
                }
                return false;
            }

            private void logBuilder(String format, Object... objArr) {
            }

            public RenderObjBuilder(RenderType type, RenderObjProvider creator, long startTime, long endTime) {
                this.type = type;
                this.creator = creator;
                this.startTime = startTime;
                this.endTime = endTime;
            }

            public RenderObjBuilder setTexture(TextureParam texture) {
                this.texture = texture;
                return this;
            }

            /**
             * The angles are always stored; hasRotation tracks whether any of them matters.
             */
            public RenderObjBuilder setRotation(float rotationX, float rotationY, float rotationZ) {
                if (!(rotationX == 0.0f && rotationY == 0.0f && rotationZ == 0.0f)) {
                    hasRotation = true;
                }
                this.rotationX = rotationX;
                this.rotationY = rotationY;
                this.rotationZ = rotationZ;
                logBuilder("setRotationAngle, %f, %f, %f", Float.valueOf(rotationX), Float.valueOf(rotationY), Float.valueOf(rotationZ));
                return this;
            }

            public RenderObjBuilder setOrientationAngle(float orientationAngle) {
                this.orientationAngle = orientationAngle;
                logBuilder("setOrientationAngle, %f", Float.valueOf(orientationAngle));
                return this;
            }

            public RenderObjBuilder setTextureCrop(RectF textureCrop) {
                this.textureCrop = textureCrop;
                logBuilder("setTextureCrop, %s", textureCrop);
                return this;
            }

            /**
             * A PInPEffect gets a sourceAspectRatio parameter with mediaRatio, added only when
             * absent so the first value sticks, and no vertex scaling. Other effects store both
             * ratios and turn on scaling in createRenderObj. glfx must already be set.
             */
            public RenderObjBuilder setAspectRatio(float mediaRatio, float screenRatio) {
                logBuilder("setAspectRatio (%s), mediaRatio %f, screenRatio %f", glfx.getName(), Float.valueOf(mediaRatio), Float.valueOf(screenRatio));
                if (glfx.getName().equalsIgnoreCase("PInPEffect")) {
                    if (glfx.getParameter("sourceAspectRatio") == null) {
                        Param parmRatio = new FloatParam(16.0f, 0.0f, mediaRatio);
                        parmRatio.setUniformName("sourceAspectRatio");
                        glfx.addParameter(parmRatio);
                    }
                } else {
                    hasAspectRatio = true;
                    this.mediaRatio = mediaRatio;
                    this.screenRatio = screenRatio;
                }
                return this;
            }

            /**
             * The shadow flag is copied from the title here, so a later change to shadowEnabled
             * does not reach this builder.
             */
            public RenderObjBuilder setTitle(MediaTitle title) {
                this.title = title;
                shadow = title.shadowEnabled;
                return this;
            }

            public RenderObjBuilder setParticleMedia(MediaParticle particleMedia) {
                this.particleMedia = particleMedia;
                return this;
            }

            public RenderObjBuilder setTransitionCuts(List transitionCuts) {
                this.transitionCuts = transitionCuts;
                return this;
            }

            /**
             * A null effect leaves glfx as it was. particleGlfx records whether the name is
             * exactly ParticleSnow, and GLFX_PARTICLE builds require it.
             */
            public RenderObjBuilder setGlfx(cesar.params.Effect newGlfx) {
                if (newGlfx != null) {
                    if (isSupportedGlfx(newGlfx)) {
                        glfx = newGlfx;
                    } else {
                        glfx = newGlfx.copy();
                    }
                }
                particleGlfx = Adjustment.isParticleSnow(newGlfx);
                return this;
            }

            public RenderObjBuilder setGlfxParams(OesFrameHandler glfxParams) {
                this.glfxParams = glfxParams;
                logBuilder("setGLFXObjParm %s", new Object[]{glfxParams});
                return this;
            }

            /**
             * Adds a targetAspectRatio parameter only when the effect lacks one, so on an effect
             * used without copying the first ratio set stays in force.
             */
            public RenderObjBuilder setTargetAspectRatio(float aspectRatio) {
                logBuilder("setTargetAspectRatio (%s): %f", glfx.getName(), Float.valueOf(aspectRatio));
                if (glfx.getParameter("targetAspectRatio") == null) {
                    Param parmRatio = new FloatParam(16.0f, 0.0f, aspectRatio);
                    parmRatio.setUniformName("targetAspectRatio");
                    glfx.addParameter(parmRatio);
                }
                return this;
            }

            public RenderObjFactory build() {
                return new RenderObjFactory(this);
            }
        }

        private RenderObjFactory(RenderObjBuilder builder) {
            renderObject = createRenderObj(builder);
        }

        /**
         * Requires a provider and non-negative times, then each type needs its own inputs, and any
         * missing one ends in the IllegalArgumentException below. After creation, aspect scaling
         * fits the quad. Example: media 0.5625, screen 1.777… and Z 0 give scaleX(0.316); the same
         * ratios with Z 90 invert the screen ratio to 0.5625, so the object gets scaleY(1.0) and
         * no change.
         */
        private GLRenderObj createRenderObj(RenderObjBuilder builder) {
            GLRenderObj renderObject = null;
            if (builder.creator == null) {
                throw new IllegalArgumentException("Type[" + builder.type.toString() + "] Null Renderer Object Creator");
            } else if (builder.startTime < 0 || builder.endTime < 0) {
                throw new IllegalArgumentException("Type[" + builder.type.toString() + "] Incorrect startTime[" + builder.startTime + "] or endTime[" + builder.endTime + "]");
            } else {
                switch (builder.type) {
                    case TEXTURE:
                        if (builder.texture != null) {
                            renderObject = createTextureRenderObj(builder.creator, builder.texture, builder.startTime, builder.endTime);
                            break;
                        }
                        break;
                    case TITLE:
                        if (builder.title != null) {
                            renderObject = createTitleRenderObj(builder.creator, builder.startTime, builder.endTime, builder.title, builder.shadow);
                            break;
                        }
                        break;
                    case TRANSITION:
                        if (!(builder.glfx == null || builder.transitionCuts == null)) {
                            renderObject = createTransitionRenderObj(builder.creator, builder.glfx, builder.startTime, builder.endTime, builder.transitionCuts);
                            break;
                        }
                        break;
                    case GLFX_GENERAL:
                        if (builder.glfx != null) {
                            applyTextureCrop(builder);
                            renderObject = createGlfxRenderObj(builder.creator, builder.glfx, builder.startTime, builder.endTime, builder.glfxParams);
                            break;
                        }
                        break;
                    case GLFX_PARTICLE:
                        if (builder.glfx != null && builder.particleGlfx) {
                            applyTextureCrop(builder);
                            renderObject = createGlfxParticleRenderObj(builder.creator, builder.glfx, builder.startTime, builder.endTime);
                            break;
                        }
                        break;
                    case PARTICLE:
                        if (builder.particleMedia != null) {
                            renderObject = createParticleRenderObj(builder.creator, builder.startTime, builder.endTime, builder.particleMedia);
                            break;
                        }
                        break;
                    case STABILIZER:
                        if (builder.glfx != null) {
                            renderObject = createStabilizerRenderObj(builder.creator, builder.glfx, builder.startTime, builder.endTime, builder.glfxParams);
                        }
                        break;
                }
                if (renderObject == null) {
                    throw new IllegalArgumentException("Type: " + builder.type.toString() + " does not have available creator function");
                }
                else if (builder.hasAspectRatio) {
                    Adjustment.logFormat("builder.mediaRatio = %f; builder.screenRatio = %f", Float.valueOf(builder.mediaRatio), Float.valueOf(builder.screenRatio));
                    float[] matrix = new float[16];
                    Matrix.setIdentityM(matrix, 0);
                    float screenRatio = builder.screenRatio;
                    // The absolute value also catches -90 and -270; a quarter turn swaps the
                    // screen's width and height, so the ratio is inverted before comparing.
                    if (Math.abs(builder.rotationZ) == 90.0f || Math.abs(builder.rotationZ) == 270.0f){
                        screenRatio = 1.0f/builder.screenRatio;
                    }
                    // Narrower media shrinks X and wider or equal media shrinks Y, so the quad
                    // keeps the media's shape inside the view.
                    if (builder.mediaRatio < screenRatio) {
                        scaleX(matrix, builder.mediaRatio / screenRatio);
                    } else {
                        scaleY(matrix, screenRatio / builder.mediaRatio);
                    }
                    adjustShapeVertices(renderObject, matrix);
                }
                return renderObject;
            }
        }

        /**
         * Writes the crop as left, top, width and height uniforms; RectF(0.1, 0, 0.9, 1) gives
         * width 0.8 and height 1. It also writes the rotation angles when hasRotation is set and
         * always writes the orientation angle. Only GLFX_GENERAL and GLFX_PARTICLE builds call it.
         */
        private void applyTextureCrop(RenderObjBuilder builder) {
            RectF crop = builder.textureCrop == null ? new RectF(0.0f, 0.0f, 1.0f, 1.0f) : builder.textureCrop;
            FloatParam parmTexCropLeft = new FloatParam(1.0f, 0.0f, crop.left);
            parmTexCropLeft.setMode(Param.AdjustMode.UNIFORM);
            parmTexCropLeft.setName("u_texCroptLeft");
            parmTexCropLeft.setUniformName("cropLeft");
            builder.glfx.addParameter(parmTexCropLeft);

            FloatParam parmTexCropTop = new FloatParam(1.0f, 0.0f, crop.top);
            parmTexCropTop.setMode(Param.AdjustMode.UNIFORM);
            parmTexCropTop.setName("u_texCropTop");
            parmTexCropTop.setUniformName("cropTop");
            builder.glfx.addParameter(parmTexCropTop);

            FloatParam parmTexCropWidth = new FloatParam(1.0f, 0.0f, crop.right - crop.left);
            parmTexCropWidth.setMode(Param.AdjustMode.UNIFORM);
            parmTexCropWidth.setName("u_texCropWidth");
            parmTexCropWidth.setUniformName("cropWidth");
            builder.glfx.addParameter(parmTexCropWidth);

            FloatParam parmTexCropHeight = new FloatParam(1.0f, 0.0f, crop.bottom - crop.top);
            parmTexCropHeight.setMode(Param.AdjustMode.UNIFORM);
            parmTexCropHeight.setName("u_texCropHeight");
            parmTexCropHeight.setUniformName("cropHeight");
            builder.glfx.addParameter(parmTexCropHeight);

            if (builder.hasRotation) {
                FloatParam ParmRotateZ = new FloatParam(1.0f, 0.0f, builder.rotationZ);
                ParmRotateZ.setMode(Param.AdjustMode.UNIFORM);
                ParmRotateZ.setName("rotateAngleZ");
                ParmRotateZ.setUniformName("rotateAngleZ");
                builder.glfx.addParameter(ParmRotateZ);

                FloatParam ParmRotateX = new FloatParam(1.0f, 0.0f, builder.rotationX);
                ParmRotateX.setMode(Param.AdjustMode.UNIFORM);
                ParmRotateX.setName("rotateAngleX");
                ParmRotateX.setUniformName("rotateAngleX");
                builder.glfx.addParameter(ParmRotateX);

                FloatParam ParmRotateY = new FloatParam(1.0f, 0.0f, builder.rotationY);
                ParmRotateY.setMode(Param.AdjustMode.UNIFORM);
                ParmRotateY.setName("rotateAngleY");
                ParmRotateY.setUniformName("rotateAngleY");
                builder.glfx.addParameter(ParmRotateY);
            }

            FloatParam parmOrientationAngle = new FloatParam(0.0f, 0.0f, builder.orientationAngle);
            parmOrientationAngle.setMode(Param.AdjustMode.UNIFORM);
            parmOrientationAngle.setName("orientationAngle");
            parmOrientationAngle.setUniformName("orientationAngle");
            builder.glfx.addParameter(parmOrientationAngle);
        }

        /**
         * Ratios of zero or below leave the matrix as identity instead of collapsing or mirroring
         * the quad.
         */
        private static void scaleX(float[] matrix, float ratio) {
            if (ratio <= 0.0f) {
                return;
            }
            Matrix.scaleM(matrix, 0, ratio, 1.0f, 1.0f);
        }

        private static void scaleY(float[] matrix, float ratio) {
            if (ratio <= 0.0f) {
                return;
            }
            Matrix.scaleM(matrix, 0, 1.0f, ratio, 1.0f);
        }

        /**
         * Each shape's vertices are reset before the matrix is applied, so scaling the same object
         * again does not compound.
         */
        private static void adjustShapeVertices(GLRenderObj renderObject, float[] matrix) {
            Adjustment.logFormat("adjustShapeVertex, %s", renderObject);
            ShapeList list = renderObject.getShapeModifier();
            for (int i = 0; i < list.shapeCount(); i++) {
                QuadRenderer shape = list.shapeAt(i);
                shape.resetVertices();
                shape.modifyVertices(matrix);
            }
        }

        public GLRenderObj getRenderObj() {
            return renderObject;
        }

        /**
         * Wraps the texture parameter in the private Default effect; OES input is off because the
         * source is a bitmap texture, not a camera or decoder frame.
         */
        private GLRenderObj createTextureRenderObj(RenderObjProvider creator, TextureParam texture, long startTime, long endTime) {
            Adjustment.logFormat("createTextureRenderObj: s = %d, e = %d", startTime, endTime);
            cesar.params.Effect effect = EffectManager.getEffect("private_", "Default");
            effect.addParameter(texture);
            GLRenderObj tex = creator.create(effect);
            tex.setStartTime(startTime);
            tex.setEndTime(endTime);
            tex.setOESInput(false);
            return tex;
        }

        /**
         * Adds texture and color pairs numbered by tCount in a fixed order: background, shadow
         * glyphs, a second shadow pass when maxPathLength exceeds 1, the normal glyphs, and their
         * second pass. Shapes are added afterwards in the same order. Example: background, 3
         * glyphs, shadow and maxPathLength 2 give 13 pairs and 13 shapes.
         */
        private GLRenderObj createTitleRenderObj(RenderObjProvider creator, long startTime, long endTime, MediaTitle title, boolean shadow) {
            Adjustment.logFormat("createTitleRenderObj: s = %d, e = %d, shadow %b", startTime, endTime, shadow);
            cesar.params.Effect effect = EffectManager.getEffect("private_", "ColorMultiply");
            TextureParam textParam;
            ColorParameter colorParam;
            int tCount = 0;
            // The background always takes pair 0 when present, so glyph numbering starts at 1.
            if (title.hasBackground()) {
                Bitmap backgroundBitmap = title.getBackgroundBitmap();
                textParam = new TextureParam(backgroundBitmap);
                textParam.setUniformName("texture" + 0);
                textParam.setName("u_texture0");
                textParam.setMode(Param.AdjustMode.NONE);

                effect.addParameter(textParam);

                colorParam = new ColorParameter(255, 255, 255, 255);
                colorParam.setUniformName("textColor" + 0);
                colorParam.setName("u_textColor");
                colorParam.setMode(Param.AdjustMode.NONE);

                effect.addParameter(colorParam);
                tCount = tCount + 1;
            }

            // When the title already has a text bitmap, no glyph pairs or glyph shapes are added
            // here.
            if (!title.hasTextBitmap()) {
                // generate texts
                int i = 0;

                // Shadow glyph bitmaps come from getBitmap(i, true); they are numbered ahead of
                // the normal glyphs so they draw first.
                if (shadow) {
                    for(i = 0; i < title.getGlyphCount(); i++){
                        Bitmap bmp = title.getBitmap(i, true);

                        textParam = new TextureParam(bmp);
                        textParam.setUniformName("texture" + tCount);
                        textParam.setName("u_texture0");
                        textParam.setMode(Param.AdjustMode.NONE);

                        effect.addParameter(textParam);

                        colorParam = new ColorParameter(255, 255, 255, 255);
                        colorParam.setUniformName("textColor" + tCount);
                        colorParam.setName("u_textColor");
                        colorParam.setMode(Param.AdjustMode.NONE);

                        effect.addParameter(colorParam);
                        tCount = tCount + 1;
                    }

                    // The second pass adds the same glyphs again with new pair numbers when
                    // maxPathLength is above 1.
                    if (title.getMaxPathLength() > 1) {
                        for(i = 0; i < title.getGlyphCount(); i++){
                            Bitmap bmp = title.getBitmap(i, true);

                            textParam = new TextureParam(bmp);
                            textParam.setUniformName("texture" + tCount);
                            textParam.setName("u_texture0");
                            textParam.setMode(Param.AdjustMode.NONE);

                            effect.addParameter(textParam);

                            colorParam = new ColorParameter(255, 255, 255, 255);
                            colorParam.setUniformName("textColor" + tCount);
                            colorParam.setName("u_textColor");
                            colorParam.setMode(Param.AdjustMode.NONE);

                            effect.addParameter(colorParam);
                            tCount = tCount + 1;
                        }
                    }
                } // end of shadow;

                // The normal glyph bitmaps come from getBitmap(i, false).
                for(i = 0; i < title.getGlyphCount(); i++){
                    Bitmap bmp = title.getBitmap(i, false);

                    textParam = new TextureParam(bmp);
                    textParam.setUniformName("texture" + tCount);
                    textParam.setName("u_texture0");
                    textParam.setMode(Param.AdjustMode.NONE);

                    effect.addParameter(textParam);

                    colorParam = new ColorParameter(255, 255, 255, 255);
                    colorParam.setUniformName("textColor" + tCount);
                    colorParam.setName("u_textColor");
                    colorParam.setMode(Param.AdjustMode.NONE);

                    effect.addParameter(colorParam);
                    tCount = tCount + 1;
                }

                if (title.getMaxPathLength() > 1) {
                    for(i = 0; i < title.getGlyphCount(); i++){
                        Bitmap bmp = title.getBitmap(i, false);

                        textParam = new TextureParam(bmp);
                        textParam.setUniformName("texture" + tCount);
                        textParam.setName("u_texture0");
                        textParam.setMode(Param.AdjustMode.NONE);

                        effect.addParameter(textParam);

                        colorParam = new ColorParameter(255, 255, 255, 255);
                        colorParam.setUniformName("textColor" + tCount);
                        colorParam.setName("u_textColor");
                        colorParam.setMode(Param.AdjustMode.NONE);

                        effect.addParameter(colorParam);
                        tCount = tCount + 1;
                    }
                }

            } // end of !title.hasTextBitmap()

            // Created only after every parameter is attached, so the object is built with the full
            // texture set.
            GLRenderObj titleObj = creator.create(effect);

            // The shape order must mirror the pair order above, so shape n lines up with textureN.
            if (title.hasBackground()) {
                titleObj.getShapeModifier().addShape(new Plane.ShapeBuilder().build());
            }

            // setup quad vertices
            if (!title.hasTextBitmap()) {
                // Each loop here matches a parameter loop above one for one, keeping the shape and
                // texture counts equal.
                int i = 0;
                if (shadow) {
                    for(i = 0; i < title.getGlyphCount(); i++){
                        titleObj.getShapeModifier().addShape(new Plane.ShapeBuilder().build());
                    }

                    if (title.getMaxPathLength() > 1) {
                        for(i = 0; i < title.getGlyphCount(); i++){
                            titleObj.getShapeModifier().addShape(new Plane.ShapeBuilder().build());
                        }
                    }
                }

                for(i = 0; i < title.getGlyphCount(); i++){
                    titleObj.getShapeModifier().addShape(new Plane.ShapeBuilder().build());
                }

                if (title.getMaxPathLength() > 1) {
                    for(i = 0; i < title.getGlyphCount(); i++){
                        titleObj.getShapeModifier().addShape(new Plane.ShapeBuilder().build());
                    }
                }
            }

            titleObj.setStartTime(startTime);
            titleObj.setEndTime(endTime);
            titleObj.setOESInput(false);
            // The OverlayRenderer listener gets the same title and shadow flag used to lay out the
            // pairs.
            titleObj.setListener(new OverlayRenderer(title, shadow));
            Adjustment.logFormat("  return %s", new Object[]{titleObj});
            return titleObj;
        }

        /**
         * Each cut object samples as u_textureN, where N is its position in the list; null
         * positions are skipped but still counted. Every cut renders to an FBO as a sub-object of
         * the transition.
         */
        private GLRenderObj createTransitionRenderObj(RenderObjProvider creator, cesar.params.Effect glfx, long startTime, long endTime, List cuts) {
            Adjustment.logFormat("createTransitionRenderObj: %s, s = %d, e = %d", glfx.getName(), startTime, endTime);
            cesar.params.Effect transGlfx = glfx;
            GLRenderObj transRO = creator.create(transGlfx);
            if (transRO != null) {
                transRO.setTextureName(glfx.getName());
                transRO.setStartTime(startTime);
                transRO.setEndTime(endTime);
                int i = 0;
                for (Iterator it = cuts.iterator(); it.hasNext(); ) {
                    GLRenderObj cutObj = (GLRenderObj) it.next();
                    if (cutObj != null) {
                        cutObj.setTextureName("u_texture" + i);
                        cutObj.setRenderTarget(GLRenderObj.RenderTarget.RENDER_TO_FBO);
                        transRO.addSubRenderObj(cutObj);
                    }
                    i++;
                }
            }
            return transRO;
        }

        /**
         * With a handler, the object reads OES input unless the handler reports a framebuffer
         * texture, and the handler is registered on it; attachFxObject later switches off OES
         * input for any object that gets an upstream stage.
         */
        private GLRenderObj createGlfxRenderObj(RenderObjProvider creator, cesar.params.Effect glfx, long startTime, long endTime, OesFrameHandler oesHandler) {
            Adjustment.logFormat("createGLFXRenderObj: %s, s = %d, e = %d", glfx.getName(), startTime, endTime);
            GLRenderObj glRenderObj = creator.create(glfx);
            if (glRenderObj != null) {
                glRenderObj.setTextureName("u_texture0");
                glRenderObj.setStartTime(startTime);
                glRenderObj.setEndTime(endTime);
                if (oesHandler != null) {
                    glRenderObj.setOESInput(!oesHandler.usesFrameBufferTexture());
                    glRenderObj.addMediaHandler(oesHandler);
                    Adjustment.logFormat("createGLFXRenderObj: oesHandler %s, s = %d, e = %d", glfx.getName(), startTime, endTime);
                } else {
                    glRenderObj.setOESInput(false);
                    Adjustment.logFormat("createGLFXRenderObj: 2DHandler %s, s = %d, e = %d", glfx.getName(), startTime, endTime);
                }
            }
            return glRenderObj;
        }

        /**
         * Particle effects draw onto their parent and never read OES frames.
         */
        private GLRenderObj createGlfxParticleRenderObj(RenderObjProvider creator, cesar.params.Effect glfx, long startTime, long endTime) {
            Adjustment.logFormat("createGLFXParticleRenderObj: %s, s = %d, e = %d", glfx.getName(), startTime, endTime);
            GLRenderObj glRenderObj = creator.create(glfx);
            glRenderObj.setStartTime(startTime);
            glRenderObj.setEndTime(endTime);
            glRenderObj.setOESInput(false);
            glRenderObj.setRenderTarget(GLRenderObj.RenderTarget.RENDER_TO_PARENT);
            return glRenderObj;
        }

        /**
         * The particle's image effect is drawn as is, with the given times, and without OES input.
         */
        private GLRenderObj createParticleRenderObj(RenderObjProvider creator, long startTime, long endTime, MediaParticle mediaParticle) {
            Adjustment.logFormat("createParticleRenderObj: s = %d, e = %d , for media %s", startTime, endTime, mediaParticle.getPath());
            cesar.params.Effect glfx = mediaParticle.getImage();
            GLRenderObj glRenderObj = creator.create(glfx);
            glRenderObj.setStartTime(startTime);
            glRenderObj.setEndTime(endTime);
            glRenderObj.setOESInput(false);
            return glRenderObj;
        }

        /**
         * Follows the same OES rule as createGlfxRenderObj but has no null check on the created
         * object.
         */
        private GLRenderObj createStabilizerRenderObj(RenderObjProvider creator, cesar.params.Effect glfx, long startTime, long endTime, OesFrameHandler oesHandler) {
            Adjustment.logFormat("createStabilizerRenderObj: s = %d, e = %d", startTime, endTime);
            GLRenderObj glRenderObj = creator.create(glfx);
            glRenderObj.setTextureName("u_texture0");
            glRenderObj.setStartTime(startTime);
            glRenderObj.setEndTime(endTime);
            if (oesHandler != null) {
                glRenderObj.setOESInput(!oesHandler.usesFrameBufferTexture());
                glRenderObj.addMediaHandler(oesHandler);
                Adjustment.logFormat("createStabilizerRenderObj: oesHandler %s, s = %d, e = %d", glfx.getName(), startTime, endTime);
            } else {
                glRenderObj.setOESInput(false);
                Adjustment.logFormat("createStabilizerRenderObj: 2DHandler %s, s = %d, e = %d", glfx.getName(), startTime, endTime);
            }
            return glRenderObj;
        }
    }

    /**
     * getEffectList adds this wrapper of the private Default effect when a cut has no effects of
     * its own.
     */
    public static Effect createDefaultEffect(long startTime, long endTime) {
        Effect fullExposureEffect = new Effect();
        fullExposureEffect.setTransition(EffectManager.getEffect("private_", "Default"));
        fullExposureEffect.setStartTime(startTime);
        fullExposureEffect.setEndTime(endTime);
        return fullExposureEffect;
    }

    private static void logFormat(String format, Object...objArr) {
    }

    private static void logError(String format, Object...objArr) {
    }

    /**
     * The map entry lets transitions and blendings find this object later; nothing is added for a
     * null renderer.
     */
    private static void registerRenderObj(SegmentCut segment, GLRenderObj renderer, List<GLRenderObj> renderObjList, Map<SegmentCut, GLRenderObj> map) {
        if (renderer != null) {
            map.put(segment, renderer);
            renderObjList.add(renderer);
            logFormat("updateSegmentRendererObjList: addRO %s", new Object[]{renderer.getEffect().getName()});
        }
    }

    /**
     * Keeps the segment order within each kind and ignores items of any other type.
     */
    private static void partitionSegments(List segmentList, List<SegmentCut> segmentCutList, List<SegmentTransition> segmentTransitionList, List<SegmentEffect> segmentBlendingList) {
        for (SegmentItem segmentItem : (List<SegmentItem>) segmentList) {
            if (segmentItem instanceof SegmentCut) {
                segmentCutList.add((SegmentCut) segmentItem);
            } else if (segmentItem instanceof SegmentTransition) {
                segmentTransitionList.add((SegmentTransition) segmentItem);
            } else if (segmentItem instanceof SegmentEffect) {
                segmentBlendingList.add((SegmentEffect) segmentItem);
            }
        }
    }

    /**
     * Order is the cut's own effects (or a Default effect when it has none), then an HDR effect
     * for HDR cuts, then the segment-level effects. Example: no cut effects, HDR on and one
     * segment effect give [Default, HDR, segment effect]. The result is never empty.
     */
    private static List<Effect> getEffectList(SegmentCut segmentCut, ResourceCacheManager renderContext) {
        List effectList = new ArrayList();
        List gallery = segmentCut.getCut().getEffects();
        if (gallery != null) {
            effectList.addAll(gallery);
        }
        if (effectList.isEmpty()) {
            effectList.add(createDefaultEffect(segmentCut.getCut().getTimelineStart(), segmentCut.getCut().getTimelineEnd()));
        }
        if (segmentCut.getCut().isHdr()) {
            effectList.add(createHdrEffect(segmentCut.getCut().getTimelineStart(), segmentCut.getCut().getTimelineEnd(), segmentCut.getCut().getColorTransfer()));
        }
        List timeline = segmentCut.getEffects();
        if (!timeline.isEmpty()) {
            effectList.addAll(timeline);
        }
        return effectList;
    }

    private static Effect createKenBurnsEffect(long startTime, long endTime, int degree, boolean looped) {
        Effect kbEffect = new Effect();
        cesar.params.Effect kbGlfx = EffectManager.getEffect("private_", "KenBurns");
        kbEffect.setTransition(kbGlfx);
        kbEffect.setStartTime(startTime);
        kbEffect.setEndTime(endTime);

        // Only the last decimal digit of the option reaches translateOption, so options 3 and 13
        // both give 3.
        FloatParam parmType = new FloatParam(1.0f, 0.0f, (float) (degree % 10));
        parmType.setMode(Param.AdjustMode.UNIFORM);
        parmType.setName("translateOption");
        parmType.setUniformName("translateOption");
        kbEffect.getTransition().addParameter(parmType);

        FloatParam parmTranslate = new FloatParam(1.0f, 0.0f, 0.037499994f);
        parmTranslate.setMode(Param.AdjustMode.UNIFORM);
        parmTranslate.setName("translate");
        parmTranslate.setUniformName("translate");
        kbEffect.getTransition().addParameter(parmTranslate);

        // Looping selects scaleOffset 1.0 with a negative scaleRange; otherwise scaleOffset is
        // 0.85 with a positive one.
        FloatParam parmScaleOffset = new FloatParam(1.0f, 0.0f, looped ? 1.0f : 0.85f);
        parmScaleOffset.setMode(Param.AdjustMode.UNIFORM);
        parmScaleOffset.setName("scaleOffset");
        parmScaleOffset.setUniformName("scaleOffset");
        kbEffect.getTransition().addParameter(parmScaleOffset);

        FloatParam parmScaleRange = new FloatParam(1.0f, 0.0f, looped ? -0.07499999f : 0.07499999f);
        parmScaleRange.setMode(Param.AdjustMode.UNIFORM);
        parmScaleRange.setName("scaleRange");
        parmScaleRange.setUniformName("scaleRange");
        kbEffect.getTransition().addParameter(parmScaleRange);

        return kbEffect;
    }

    /**
     * A missing begin or end rectangle becomes the full 0..1 rectangle, so the shader still gets
     * all eight begin and end edge uniforms.
     */
    private static Effect createKenBurnsNewEffect(long startTime, long endTime, Cut.RoiEffect roiEffect) {
        Effect kbEffect = new Effect();
        cesar.params.Effect kbGlfx = EffectManager.getEffect("private_", "KenBurnsNew");
        kbEffect.setTransition(kbGlfx);
        kbEffect.setStartTime(startTime);
        kbEffect.setEndTime(endTime);

        Cut.RoiEffect.RoiRect beginRoiRect = roiEffect.getBegin();
        if (beginRoiRect == null) {
            beginRoiRect = new Cut.RoiEffect.RoiRect(0.0f, 0.0f, 1.0f, 1.0f);
        }
        Cut.RoiEffect.RoiRect endRoiRect = roiEffect.getEnd();
        if (endRoiRect == null) {
            endRoiRect = new Cut.RoiEffect.RoiRect(0.0f, 0.0f, 1.0f, 1.0f);
        }

        FloatParam leftBt = new FloatParam(2.0f, -1.0f, beginRoiRect.getLeft());
        leftBt.setUniformName("beginLeft");
        kbEffect.getTransition().addParameter(leftBt);

        FloatParam topBt = new FloatParam(2.0f, -1.0f, beginRoiRect.getTop());
        topBt.setUniformName("beginTop");
        kbEffect.getTransition().addParameter(topBt);

        FloatParam rightBt = new FloatParam(2.0f, -1.0f, beginRoiRect.getRight());
        rightBt.setUniformName("beginRight");
        kbEffect.getTransition().addParameter(rightBt);

        FloatParam bottomBt = new FloatParam(2.0f, -1.0f, beginRoiRect.getBottom());
        bottomBt.setUniformName("beginBottom");
        kbEffect.getTransition().addParameter(bottomBt);

        FloatParam leftFt = new FloatParam(2.0f, -1.0f, endRoiRect.getLeft());
        leftFt.setUniformName("endLeft");
        kbEffect.getTransition().addParameter(leftFt);

        FloatParam topFt = new FloatParam(2.0f, -1.0f, endRoiRect.getTop());
        topFt.setUniformName("endTop");
        kbEffect.getTransition().addParameter(topFt);

        FloatParam rightFt = new FloatParam(2.0f, -1.0f, endRoiRect.getRight());
        rightFt.setUniformName("endRight");
        kbEffect.getTransition().addParameter(rightFt);

        FloatParam bottomFt = new FloatParam(2.0f, -1.0f, endRoiRect.getBottom());
        bottomFt.setUniformName("endBottom");
        kbEffect.getTransition().addParameter(bottomFt);

        return kbEffect;
    }

    /**
     * Carries only the private Rotation effect and times; the builder adds the angle, crop and
     * orientation uniforms when it creates the object.
     */
    private static Effect createRotationEffect(long startTime, long endTime) {
        Effect rotationEffect = new Effect();
        cesar.params.Effect rotationGlfx = EffectManager.getEffect("private_", "Rotation");
        rotationEffect.setTransition(rotationGlfx);
        rotationEffect.setStartTime(startTime);
        rotationEffect.setEndTime(endTime);
        return rotationEffect;
    }

    /**
     * Case-sensitive exact match on the name; the argument must not be null because getName is
     * called on it.
     */
    private static boolean isParticleSnow(cesar.params.Effect effect) {
        if ("ParticleSnow".equals(effect.getName())) {
            return true;
        }
        return false;
    }

    /**
     * The colorTransfer uniform carries the cut's color transfer value to the private HDR effect.
     */
    private static Effect createHdrEffect(long startTime, long endTime, int colorTransfer) {
        Effect hdrEffect = new Effect();
        cesar.params.Effect hdrGlfx = EffectManager.getEffect("private_", "HDR");
        hdrEffect.setTransition(hdrGlfx);
        hdrEffect.setStartTime(startTime);
        hdrEffect.setEndTime(endTime);
        Param parmColorTransfer = new IntParam(1, 0, colorTransfer);
        parmColorTransfer.setUniformName("colorTransfer");
        hdrEffect.getTransition().addParameter(parmColorTransfer);
        return hdrEffect;
    }
}
