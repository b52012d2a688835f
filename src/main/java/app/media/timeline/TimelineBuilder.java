/*
 * Splits each video stream into segments at every time where a cut or a transition starts or ends,
 * then fills each segment with items for the groups active in it. buildTimelines finds one project
 * end over all streams and calls buildSegments per stream. buildSegments gathers boundary times in
 * a sorted set, walks consecutive pairs, and adds SegmentCut, SegmentTransition and SegmentEffect
 * items per group. A transition cut absent from a segment gets a VirtualCut showing one frame of
 * it. Finally resolveLinks chains cuts across neighbouring segments.
 */
package app.media.timeline;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public abstract class TimelineBuilder {

    public static final String TAG = "i3.y";



    /**
     * Adds the cut's timeline start and end as boundaries. The set ignores a time it already
     * holds, so cuts sharing an edge yield one boundary.
     */
    public static void addCutTimes(
            final SortedSet keyframeTimes,
            final Cut cut) {

        debug("addTime: " + cut.getMedia().getClass().getSimpleName() + " " + cut.getTimelineStart());
        keyframeTimes.add(cut.getTimelineStart());
        debug("addTime: " + cut.getMedia().getClass().getSimpleName() + " " + cut.getTimelineEnd());
        keyframeTimes.add(cut.getTimelineEnd());
    }

    /**
     * Transitions without a transition effect add no boundary. The contains checks only guard the
     * debug calls, since adding to a set already drops duplicates.
     */
    public static void addKeyframeTimes(
            final SortedSet keyframeTimes,
            final TransitionInfo transition) {

        if (transition.getTransition() == null) {
            return;
        }

        if (keyframeTimes.contains(transition.getStartTime()) == false) {
            debug("addTime: " + transition.getStartTime() + " " + transition.getTransition().getName());
            keyframeTimes.add(transition.getStartTime());
        }
        if (keyframeTimes.contains(transition.getEndTime()) == false) {
            debug("addTime: " + transition.getEndTime() + " " + transition.getTransition().getName());
            keyframeTimes.add(transition.getEndTime());
        }
    }

    /**
     * Wraps the effect's transition, not the Effect itself, in a SegmentEffect and appends it.
     * startTime and endTime are not passed on to the item.
     */
    public static SegmentEffect addEffectSegmentItem(
            final List timelineItems,
            final long startTime,
            final long endTime,
            final Effect effect,
            final List entities) {

        final SegmentEffect segmentItem = new SegmentEffect(effect.getTransition(), entities);
        timelineItems.add(segmentItem);
        debug("addToSegmentItemList: " + segmentItem);
        return segmentItem;
    }

    /**
     * Appends a SegmentCut spanning the segment times and returns it, so the caller can also
     * record it as a group sub-item.
     */
    public static SegmentCut addCutSegmentItem(
            final List timelineItems,
            final long startTime,
            final long endTime,
            final Cut cut,
            final List entities) {

        final SegmentCut segmentItem = new SegmentCut(cut, startTime, endTime, entities);
        timelineItems.add(segmentItem);
        debug("addToSegmentItemList: " + segmentItem);
        return segmentItem;
    }

    /**
     * Stores the transition's effect and the cut items it blends. entities must be non-null,
     * because SegmentTransition calls isEmpty on it.
     */
    public static SegmentTransition addTransitionSegmentItem(
            final List timelineItems,
            final long startTime,
            final long endTime,
            final TransitionInfo transition,
            final List entities) {

        final SegmentTransition segmentItem = new SegmentTransition(transition.getTransition(), entities);
        timelineItems.add(segmentItem);
        debug("addToSegmentItemList: " + segmentItem);
        return segmentItem;

    }

    /**
     * Appends an item that is already built; buildSegments uses it for VirtualCut items that it
     * also keeps in a transition's sub-item list.
     */
    public static void addSegmentItem(
            final List timelineItems,
            final long startTime,
            final long endTime,
            final SegmentCut segmentCut) {
        timelineItems.add(segmentCut);
        debug("addToSegmentItemList: " + segmentCut);
    }

    public static void debug(final String message, final Object... args) {
    }

    public static void dumpSegments(final List timelines) {
    }

    /**
     * Collects the virtual cuts of all segments; duplicates are logged and skipped.
     * @return all cut virtual in current state.
     */
    public static List collectVirtualCuts(final List timelines) {
        List cutVirtualList = new ArrayList();
        for(final Object object : timelines) {
            final Segment segment = (Segment) object;
            for(final Object object1 : segment.getEffects()) {
                final SegmentItem entity = (SegmentItem) object1;
                if(entity instanceof SegmentCut) {
                    final SegmentCut segmentCut = (SegmentCut) entity;
                    if(segmentCut.getCut() instanceof VirtualCut) {
                        VirtualCut cutVirtual = (VirtualCut) segmentCut.getCut();
                        // contains relies on equals, and the result keeps first-appearance order
                        // across segments.
                        if(cutVirtualList.contains(cutVirtual)) {
                            Log.e(TAG,"getAllCutVirtual: it exists duplicate CutVirtual.. " + cutVirtual);
                        } else {
                            cutVirtualList.add(cutVirtual);
                        }

                    }
                }
            }
        }
        return cutVirtualList;
    }

    /**
     * Gathers distinct non-null cuts, VirtualCuts included, in first-seen order across all
     * segments and their items.
     */
    public static List collectCuts(final List timelines) {
        List cuts = new ArrayList();
        for(final Object object : timelines) {
            final Segment segment = (Segment) object;
            for(final Object object1 : segment.getEffects()) {
                final SegmentItem entity = (SegmentItem) object1;
                if(entity instanceof SegmentCut) {
                    final Cut cut = ((SegmentCut)entity).getCut();
                    if(cut != null && !cuts.contains(cut)) {
                        cuts.add(cut);
                    }
                }
            }
        }
        return cuts;
    }


    /**
     * 이전 Segment 에 속한 Cut 을 다른 Cut의 이전 Cut 으로 연결한다.
     */
    public static void resolveLinks(final List timelines) {

        // At least one segment is required, since the first one is read without a size check; a
        // single segment links nothing.
        Segment prevSeg = (Segment) timelines.get(0);

        // thisSegCutSet holds the real cuts present in the current segment, with a VirtualCut
        // counted as its parent. nextSegCutSet holds the cuts already chosen as a next cut during
        // this segment. A chosen cut is therefore never one still present, and never picked twice
        // in one pass.
        final Set thisSegCutSet  = new HashSet();
        final Set nextSegCutSet  = new HashSet();
        for (int i = 1; i < timelines.size(); i++) {
            final Segment currSeg  = (Segment) timelines.get(i);
            // Only video and audio cuts are gathered; other media are neither linked nor excluded.
            for (final Object o : currSeg.getEffects()) {
                final SegmentItem t = (SegmentItem) o;
                if (t instanceof SegmentCut) {
                    final SegmentCut sc = (SegmentCut) t;
                    final Cut cut = sc.getCut();
                    final MediaAsset media = cut.getMedia();
                    if ((media instanceof MediaVideo) || (media instanceof MediaAudio)) {
                        if(cut instanceof VirtualCut) {
                            thisSegCutSet.add(cut.getParentCut());
                        } else  {
                            thisSegCutSet.add(cut);
                        }
                    }
                }
            }
            // A cut without a next cut is linked to whatever findNeighbourCut picks from the
            // previous segment. Example: segment 0-5 holds video cut A (0-5), and segment 5-10
            // holds B with the same path and timing value (5-10). B starts at 5, which is at or
            // after A's end of 5, and A has no next cut, so B.setNextCut(A).
            for (final Object o : currSeg.getEffects()) {
                final SegmentItem t = (SegmentItem) o;
                if (t instanceof SegmentCut) {
                    final SegmentCut sc = (SegmentCut) t;
                    final Cut cut = sc.getCut();
                    final MediaAsset media = cut.getMedia();
                    if ((media instanceof MediaVideo) || (media instanceof MediaAudio)) {
                        if(cut instanceof VirtualCut) {
                            final Cut parentCut = cut.getParentCut();
                            // For a VirtualCut the link goes on its parent, searched with the
                            // parent's own times, and only if the parent has no next cut yet.
                            if(parentCut.getNextCut() == null) {
                                final Cut nextCut = findNeighbourCut(prevSeg, parentCut);
                                if (nextCut != null &&
                                        !thisSegCutSet.contains(nextCut) &&
                                        !nextSegCutSet.contains(nextCut)) {
                                    parentCut.setNextCut(nextCut);
                                    nextSegCutSet.add(nextCut);
                                }
                            }
                        } else {
                            if (cut.getNextCut() == null) {
                                final Cut nextCut = findNeighbourCut(prevSeg, cut);
                                if (nextCut != null &&
                                        !thisSegCutSet.contains(nextCut) &&
                                        !nextSegCutSet.contains(nextCut)) {
                                    cut.setNextCut(nextCut);
                                    nextSegCutSet.add(nextCut);
                                }
                            }
                        }
                    }
                }
            }

            // Both sets are cleared per segment, so exclusions only apply within one adjacent
            // pair.
            prevSeg = currSeg;
            thisSegCutSet.clear();
            nextSegCutSet.clear();
         }
    }

    /**
     * Builds a VirtualCut that copies the parent's media, media range and display flags. It spans
     * player_current to player_end on the timeline and holds the single frame at frameTimeUs, and
     * the parent records it as a child.
     */
    public static Cut createVirtualCut(final Cut parentCut, final long frameTimeUs, final long player_current, final long player_end) {
        debug("createVirtualCut: " + player_current + "-" + player_end + " frameTimeUs:" + frameTimeUs + " " + parentCut);

        final VirtualCut virtualCut  = new VirtualCut();
        virtualCut.setMedia(parentCut.getMedia());
        virtualCut.setTimelineStart(player_current);
        virtualCut.setTimelineEnd(player_end);
        virtualCut.setFrameTime(frameTimeUs);
        virtualCut.setMediaStart(parentCut.getMediaStart());
        virtualCut.setMediaEnd(parentCut.getMediaEnd());
        virtualCut.setHidden(parentCut.isHidden());
        virtualCut.setLocked(parentCut.isLocked());
        virtualCut.setParentCut(parentCut);
        virtualCut.setMirrored(parentCut.isMirrored());
        virtualCut.setKenBurnsOption(parentCut.getKenBurnsOption());
        virtualCut.setLooped(parentCut.isLooped());
        virtualCut.setRotation(parentCut.getRotation());

        // When the frame is exactly the media start or media end, the ROI effect is replaced by
        // one whose begin and end are both that endpoint's region. Any other frame keeps the
        // parent's ROI effect object.
        Cut.RoiEffect roiEffect = parentCut.getRoiEffect();
        if (roiEffect != null) {
            if (frameTimeUs == parentCut.getMediaStart()) {
                roiEffect = new Cut.RoiEffect(roiEffect.getBegin(), roiEffect.getBegin());
            } else if (frameTimeUs == parentCut.getMediaEnd()) {
                roiEffect = new Cut.RoiEffect(roiEffect.getEnd(), roiEffect.getEnd());
            }
        }
        virtualCut.setRoiEffect(roiEffect);

        parentCut.addChildCut(virtualCut);

        // Each parent effect becomes a new Effect that holds a copy of its transition and is
        // retimed to the virtual cut's span; no other field of the source effect is carried over.
        if(parentCut.getEffects() != null) {
            final List effects = new ArrayList();
            for(final Object object : parentCut.getEffects()) {
                final Effect effect = (Effect) object;
                final Effect newEffect = new Effect();
                if(effect.getTransition() != null) {
                    newEffect.setTransition(effect.getTransition().copy());
                }
                newEffect.setStartTime(player_current);
                newEffect.setEndTime(player_end);
                effects.add(newEffect);
            }
            virtualCut.setEffects(effects);
        }

        return virtualCut;
    }

    /**
     * Returns one copy per pair of source effect and cut, creating it on first request.
     * buildSegments passes an IdentityHashMap and the inner map is one too, so equal but distinct
     * effects or cuts get separate copies. Example: effect E over cut C in segments 0-5 and 5-10
     * yields the same clone both times.
     */
    public static Effect cloneEffectFor(
            final Map effectClones,
            final Effect sourceEffect,
            final Cut cut) {

        Map byCut = (Map) effectClones.get(sourceEffect);
        if (byCut == null) {
            byCut = new IdentityHashMap();
            effectClones.put(sourceEffect, byCut);
        }

        Effect clone = (Effect) byCut.get(cut);
        if (clone == null) {
            clone = sourceEffect.copy();
            byCut.put(cut, clone);
            // The clone is given the source's audio effect object itself, so both share that
            // reference.
            clone.setAudioEffect(sourceEffect.getAudioEffect());
        }
        return clone;
    }

    /**
     * Returns the largest timeline end among the non-null cuts on both tracks of every group that
     * has a layer. It gives 0 for a null stream or when there are no cuts, which buildTimelines
     * treats as unset.
     */
    public static long maxCutEnd(final MediaStream videoStream) {
        if (videoStream == null) {
            return 0;
        }

        long maxCutEnd = 0;

        for ( final Object object : videoStream.getItems()) {
            final Group group = (Group) object;

            if ( group == null ) {
                continue;
            }

            final Layer groupData  = group.getLayer();
            if ( groupData == null ) {
                continue;
            }

            if ( groupData.getTrack1() != null ) {
                for (final Object object2 : groupData.getTrack1().getCutList()) {
                    final Cut cut = (Cut) object2;
                    if ( cut == null ) {
                        continue;
                    }

                    maxCutEnd = Math.max(maxCutEnd, cut.getTimelineEnd());
                }
            }

            if ( groupData.getTrack2() != null ) {
                for (final Object object2 : groupData.getTrack2().getCutList()) {
                    final Cut cut = (Cut) object2;
                    if ( cut == null ) {
                        continue;
                    }

                    maxCutEnd = Math.max(maxCutEnd, cut.getTimelineEnd());
                }
            }

        }

        return maxCutEnd;
    }

    /**
     * Scans the previous segment's items in order and returns the first cut that is not parentCut,
     * is of the same kind, and ends at or before parentCut starts. The result is that cut's next
     * cut when it has one, otherwise the cut itself, and null when prevSeg is null or nothing
     * matches.
     */
    public static Cut findNeighbourCut(
            final Segment prevSeg,
            final Cut parentCut) {

        if (prevSeg == null) {
            return null;
        }

        for (final Object o : prevSeg.getEffects()) {
            final SegmentItem t = (SegmentItem) o;
            if (t instanceof SegmentCut) {
                final SegmentCut sc = (SegmentCut) t;
                final Cut cut = sc.getCut();
                // VirtualCuts are never candidates, though a candidate's next cut is returned
                // without further checks.
                if(cut instanceof VirtualCut) {
                    continue;
                }
                if (cut != parentCut
                        && isSameKind(parentCut, cut)
                        && parentCut.getTimelineStart() >= cut.getTimelineEnd()) {
                    final Cut nextCut = cut.getNextCut();
                    return (nextCut != null) ? nextCut : cut;
                }
            }
        }
        return null;
    }

    /**
     * Half-open test, so ranges that only touch do not overlap. With 0-5 and 5-10: 0 < 10 holds
     * but 5 > 5 fails, giving false.
     */
    public static boolean overlaps (
            final long from1,
            final long to1,
            final long from2,
            final long to2) {

        return from1 < to2 && to1 > from2;
    }

    /**
     * Video cuts match on a case-insensitive path plus an equal timing cache value, and audio cuts
     * on the path alone. Mixed kinds and any other media never match.
     */
    public static boolean isSameKind(
            final Cut cut1,
            final Cut cut2) {

        final MediaAsset media1 = cut1.getMedia();
        final MediaAsset media2 = cut2.getMedia();

        if (media1 instanceof MediaVideo) {
            if (media2 instanceof MediaVideo == false) {
                return false;
            }

            return media1.getPath().equalsIgnoreCase(media2.getPath())
                    && cut1.getTimingCache().getValue() == cut2.getTimingCache().getValue();
        }

        else if (media1 instanceof MediaAudio) {
            if (media2 instanceof MediaAudio == false) {
                return false;
            }

            return media1.getPath().equalsIgnoreCase(media2.getPath());
        }

        return false;
    }

    public static List buildSegments (
            final MediaStream videoStream,
            final long projectEnd) {

        final List timelines = new ArrayList();
        // A null stream gives a single empty segment from 0 to projectEnd.
        if (videoStream == null) {
            timelines.add(new Segment(0, projectEnd));
            return timelines;
        }

        // 0 and projectEnd are always boundaries, so the segments cover the whole project even
        // where no cut lies. Example: cuts 0-4 and 3-8 with projectEnd 8 give times {0,3,4,8} and
        // segments 0-3, 3-4 and 4-8.
        final SortedSet keyframeTimes = new TreeSet();
        keyframeTimes.add(0L);
        keyframeTimes.add(projectEnd);

        for ( final Object object : videoStream.getItems()) {
            final Group group = (Group) object;

            // Null groups, groups without a layer, null cuts and null transitions add no boundary,
            // and the same entries are skipped when items are built below.
            if ( group == null ) {
                continue;
            }

            final Layer groupData  = group.getLayer();
            if ( groupData == null ) {
                continue;
            }

            if ( groupData.getTrack1() != null ) {
                for (final Object object2 : groupData.getTrack1().getCutList()) {
                    final Cut cut = (Cut) object2;
                    if ( cut == null ) {
                        continue;
                    }

                    addCutTimes(keyframeTimes, cut);
                }
            }

            if ( groupData.getTrack2() != null ) {
                for (final Object object2 : groupData.getTrack2().getCutList()) {
                    final Cut cut = (Cut) object2;
                    if ( cut == null ) {
                        continue;
                    }

                    addCutTimes(keyframeTimes, cut);
                }
            }

            if ( groupData.getTransitions() != null ) {
                for (final Object object2 : groupData.getTransitions()) {
                    final TransitionInfo transition = (TransitionInfo) object2;
                    if ( transition == null ) {
                        continue;
                    }

                    addKeyframeTimes(keyframeTimes, transition);
                }
            }
        }

        // -1 marks that no time has been read yet. The first time only opens a segment; each later
        // time closes one and becomes the next begin.
        long beginTime = -1;
        // Shared by every segment of this stream, so a layer effect cloned for a cut is reused in
        // each segment that cut spans.
        final IdentityHashMap effectClones = new IdentityHashMap();
        for ( final Object object : keyframeTimes) {
            final Long endTime = (Long) object;

            if ( beginTime == -1 ) {
                beginTime = endTime;
                continue;
            }

            final Segment seg = new Segment(beginTime, endTime);

            timelines.add(seg);

            final List timelineEntities = seg.getEffects();
            for ( final Object object2 : videoStream.getItems()) {
                final Group group = (Group) object2;
                if ( group == null ) {
                    continue;
                }

                // Collects this group's items in this segment, so its blending effects can choose
                // what they apply to.
                final List groupSubItems  = new ArrayList();

                final Layer groupData  = group.getLayer();
                if ( groupData == null ) {
                    continue;
                }

                final Track tracks[] = { groupData.getTrack1(), groupData.getTrack2() };
                for ( int i = 0; i < tracks.length; i++ ) {
                    if (tracks[i] == null) {
                        continue;
                    }

                    for (final Object object3 : tracks[i].getCutList()) {
                        final Cut cut = (Cut) object3;
                        if (cut == null) {
                            continue;
                        }

                        // Only cuts overlapping the segment get an item; a cut ending exactly at
                        // beginTime is skipped.
                        if (overlaps(beginTime, endTime, cut.getTimelineStart(), cut.getTimelineEnd()) == false) {
                            continue;
                        }

                        // stays null when the layer has no effects
                        List segmentEffectList = null;

                        // Each layer effect overlapping the segment is cloned per cut, so two cuts
                        // in one segment get separate copies of the same effect.
                        if ( groupData.getEffects() != null ) {
                            segmentEffectList = new ArrayList();
                            for (final Object object5 : groupData.getEffects()) {
                                final Effect effect = (Effect) object5;
                                if (effect == null) {
                                    continue;
                                }

                                if (overlaps(beginTime, endTime, effect.getStartTime(), effect.getEndTime()) == false) {
                                    continue;
                                }

                                final Effect cutEffect = cloneEffectFor(effectClones, effect, cut);
                                segmentEffectList.add(cutEffect);
                            }
                        }

                        // Every overlapping cut gets its own item, also when several cuts share
                        // the segment.
                        final SegmentCut cuteItem = addCutSegmentItem(timelineEntities, beginTime, endTime, cut, segmentEffectList);
                        groupSubItems.add(cuteItem);
                    }
                }

                if (groupData.getTransitions() != null) {
                    for (final Object object4 : groupData.getTransitions()) {
                        final TransitionInfo transition = (TransitionInfo) object4;
                        if (transition == null) {
                            continue;
                        }

                        if ( overlaps(
                                    beginTime,
                                    endTime,
                                    transition.getStartTime(),
                                    transition.getEndTime()) == false) {
                            continue;
                        }

                        // Collects the SegmentCut items of this transition's cuts within this
                        // segment.
                        final List entitySubItems = new ArrayList();

                        for (final Object object5 : transition.getEffects()) {
                            final Cut cut = (Cut) object5;
                            if (cut == null) {
                                continue;
                            }

                            boolean exist = false;
                            for (final Object object6 : timelineEntities) {
                                final SegmentItem entity = (SegmentItem) object6;
                                if (entity == null) {
                                    continue;
                                }
                                // Matching is by identity on the cut, and each matching item is
                                // added.
                                if(entity instanceof SegmentCut && ((SegmentCut) entity).getCut() == cut) {
                                    entitySubItems.add(entity);
                                }
                            }
                            // The search is repeated only to learn whether any item for this cut
                            // exists.
                            for (final Object object6 : timelineEntities) {
                                final SegmentItem entity = (SegmentItem) object6;
                                if(entity instanceof SegmentCut) {
                                    if(((SegmentCut) entity).getCut() == cut) {
                                        exist = true;
                                        break;
                                    }
                                }
                            }
                            // A transition cut with no item here gets a VirtualCut fixed on one
                            // frame. Before the transition midpoint that frame is its media start;
                            // from the midpoint on it is its media end. Example: for transition
                            // 10-20 the midpoint is 15, so a segment beginning at 12 uses
                            // mediaStart and one beginning at 15 uses mediaEnd.
                            if (!exist) {
                                boolean startFrame = true;
                                if (beginTime < (transition.getStartTime() + transition.getEndTime())/2) {
                                    startFrame = true;
                                } else {
                                    startFrame = false;
                                }
                                final long frameTimeUs = (startFrame) ? cut.getMediaStart() : cut.getMediaEnd();
                                final Cut virtualCut = createVirtualCut(cut, frameTimeUs, beginTime, endTime);
                                // A null effect list makes the item's effects empty.
                                final SegmentCut virtualSegment = new SegmentCut(virtualCut, beginTime, endTime, null);
                                entitySubItems.add(virtualSegment);
                                // The VirtualCut item goes both into the segment and into this
                                // transition's sub-items.
                                addSegmentItem(timelineEntities, beginTime, endTime, virtualSegment) ;
                            }
                        }

                        // When the segment begins inside the transition, a copy with a copied
                        // transition effect is used, so the percentages set for this slice do not
                        // change the shared TransitionInfo. A segment beginning at the transition
                        // start uses the original.
                        TransitionInfo clonTransition = transition;
                        if( transition.getStartTime() != beginTime ) {
                            clonTransition = new TransitionInfo();
                            clonTransition.setStartTime(transition.getStartTime());
                            clonTransition.setEndTime(transition.getEndTime());
                            if ( transition.getTransition() != null ) {
                                clonTransition.setTransition(transition.getTransition().copy());
                            }
                            // Copying the cut list lets the clone's list change independently of
                            // the source's.
                            clonTransition.setEffects(new ArrayList(transition.getEffects()));
                        } else {
                            clonTransition = transition;
                        }

                        // The ratios place the slice within the transition. Example: transition
                        // 10-20 and segment 12-16 give 2/10 = 0.2 and 6/10 = 0.6.
                        long transitionDuration = clonTransition.getEndTime() - clonTransition.getStartTime();
                        float ratioFrom = (beginTime - clonTransition.getStartTime()) / (float) transitionDuration;
                        float ratioTo   = (endTime   - clonTransition.getStartTime()) / (float) transitionDuration;
                        clonTransition.updatePercentage(ratioFrom, ratioTo);

                        final SegmentTransition transitionItem = addTransitionSegmentItem(timelineEntities, beginTime, endTime, clonTransition, entitySubItems);
                        groupSubItems.add(transitionItem);

                    }
                }

                // A blending effect that overlaps the segment applies to the group's single item
                // when it has exactly one, and otherwise to its transition items only. With no
                // items, or with several items but no transitions, nothing is added.
                if ( group.getBlendingEffects() != null ) {
                    for (final Object object4 : group.getBlendingEffects()) {
                        final Effect effect = (Effect) object4;
                        if (effect == null) {
                            continue;
                        }

                        if ( overlaps(
                                    beginTime,
                                    endTime,
                                    effect.getStartTime(),
                                    effect.getEndTime()) == false) {
                            continue;
                        }

                        debug("parseGroupBlendingEffect, group item count " + groupSubItems.size());
                        List blendingItemList = new ArrayList();

                        if ( 1 == groupSubItems.size() ) {
                            blendingItemList.add((SegmentItem) groupSubItems.get(0));
                            debug("parseGroupBlendingEffect, using first object " + groupSubItems.get(0));
                        }
                        else if ( groupSubItems.size() > 1  ) {

                            for (final Object object5 : groupSubItems) {
                                final SegmentItem t = (SegmentItem) object5;
                                if (t instanceof SegmentTransition == false) {
                                    continue;
                                }

                                final SegmentTransition segmentTransition = (SegmentTransition) t;

                                blendingItemList.add(segmentTransition);
                                debug("parseGroupBlendingEffect, using transition object " + segmentTransition);
                            }
                        }

                        debug("parseGroupBlendingEffect, blendingItems count " + blendingItemList.size());
                        if (blendingItemList.size() > 0 ) {
                            addEffectSegmentItem(timelineEntities, beginTime, endTime, effect, blendingItemList);
                        }
                    }
                }

            }

            // The closing time opens the next segment, so consecutive segments share their
            // boundary.
            beginTime = endTime;
        }

        // Linking runs once every segment exists, since it compares each segment with the one
        // before it.
        resolveLinks(timelines);

        return timelines;
    }

    /**
     * Builds one segment list per stream, all using the same project end: the largest cut end over
     * every stream, or 100000 when none has cuts. Returns the lists in stream order.
     */
    public static List buildTimelines(final List videoStreamList) {
        long projectEnd = 0;
        for ( final Object object : videoStreamList) {
            final MediaStream videoStream = (MediaStream) object;
            projectEnd = Math.max(projectEnd, maxCutEnd(videoStream));
        }
        if (projectEnd == 0) {
            projectEnd = 100000L;
        }
        final List timelines = new ArrayList();
        for ( final Object object : videoStreamList) {
            final MediaStream videoStream = (MediaStream) object;
            timelines.add(buildSegments(videoStream, projectEnd));
        }
        dumpSegments(timelines);
        return timelines;
    }

}
