/*
 * Turns a raw merge map (source ID to target ID) and the live FaceTrack list into final,
 * consecutive face IDs. finalizeFaces runs five steps in a fixed order: chains are collapsed,
 * targets whose combined frame ratio falls below config.offset are marked -1 together with their
 * sources, every mapped ID is deleted from faceList, survivors get their list position as
 * personId, and an old-to-new map is built. faceList and its FaceTrack objects are changed in
 * place, so the caller sees the removals and new IDs. totalFrameCount is the denominator of every
 * ratio.
 */
package face.quality

import android.util.Log
import app.facerecog.FaceTrack

/**
 * 人脸最终处理器
 */
class FaceFinalizationProcessor(
    private val config: FaceMergeConfig,
    private val totalFrameCount: Int
) {
    
    /**
     * The result's mergeMap is the resolved map, not the filtered one, so -1 removal markers
     * appear only in finalIdMap.
     */
    fun finalizeFaces(
        mergedFaceIdMap: Map<Int, Int>,
        faceList: MutableList<FaceTrack>
    ): FaceFinalizationResult {
        // 1. 解析合并链 (A→B→C becomes A→C)
        val resolvedMergeMap = resolveMergeChains(mergedFaceIdMap)
        logMap("Resolve merge chains", resolvedMergeMap)
        
        // 2. 过滤出场比例过低的人脸
        val filteredMergeMap = filterBriefAppearances(resolvedMergeMap, faceList)
        logMap("Filter brief appearances", filteredMergeMap)
        
        // 3. 删除已合并或被过滤的人脸
        val removedFaceIds = collectRemovals(filteredMergeMap, faceList)
        log("Remove faces that need cleanup: $removedFaceIds")
        
        // 4. 重新分配连续的 face ID
        val reindexMap = renumberFaces(faceList)
        logMap("Renumber remaining face IDs", reindexMap)
        
        // 5. 构建最终映射 (原始ID -> 最终ID)
        val finalMap = buildFinalMapping(resolvedMergeMap, filteredMergeMap, reindexMap, faceList)
        
        return FaceFinalizationResult(resolvedMergeMap, removedFaceIds, finalMap)
    }
    
    /**
     * Example: {1→2, 2→3} becomes {1→3, 2→3}, so every source points straight at its last target.
     */
    private fun resolveMergeChains(mergedFaceIdMap: Map<Int, Int>): Map<Int, Int> {
        val resolved = mutableMapOf<Int, Int>()
        
        for ((oldId, newId) in mergedFaceIdMap) {
            // 追踪合并链直到找到最终ID
            val finalId = resolveChain(oldId, mergedFaceIdMap)
            if (finalId != null) {
                resolved[oldId] = finalId
                log("Merge chain resolution: $oldId -> $finalId")
            } else {
                resolved[oldId] = newId
                log("Direct merge: $oldId -> $newId")
            }
        }
        
        return resolved
    }
    
    /**
     * Follows the map until an ID has no further entry and returns the last mapped ID; an ID
     * absent from the map yields null. Example: with {5→7, 7→9}, resolving 5 goes 5→7→9 and
     * returns 9.
     */
    private fun resolveChain(originalId: Int, mergeMap: Map<Int, Int>): Int? {
        val nextId = mergeMap[originalId]
        return if (nextId != null) {
            resolveChain(nextId, mergeMap) ?: nextId
        } else {
            null
        }
    }
    
    private fun filterBriefAppearances(
        mergedFaceIdMap: Map<Int, Int>,
        faceList: List<FaceTrack>
    ): Map<Int, Int> {
        // With no frames the ratio would divide by zero, so filtering is skipped and the resolved
        // map is returned as is.
        if (totalFrameCount <= 0) {
            log("No face frames recorded, skipping brief appearance face filtering")
            return mergedFaceIdMap
        }
        
        // A copy, so -1 markers can be written without touching the resolved map that
        // finalizeFaces still passes on.
        val filteredMap = mergedFaceIdMap.toMutableMap()
        // Because chains are already resolved, each target's set holds every source that ends at
        // it, not just direct ones.
        val invertedMap = invertMapping(mergedFaceIdMap)
        val mergedSourceIds = mergedFaceIdMap.keys.toSet()
        
        // 遍历所有人脸
        faceList.forEach { face ->
            val faceId = face.personId
            
            // 跳过已经合并的源人脸（它们会通过目标人脸的处理被自动处理）
            if (faceId in mergedSourceIds) {
                log("Skip already merged source face ID=$faceId, no brief appearance check")
                return@forEach
            }
            
            val appearanceInfo = computeAppearance(faceId, face, invertedMap, faceList)
            
            // 检查是否满足最小出场比例要求
            if (appearanceInfo.ratio < config.offset) {
                // The test is strict, so a face whose ratio equals config.offset is kept.
                markForRemoval(faceId, appearanceInfo, invertedMap, filteredMap)
            } else {
                log("Keep face ID=$faceId, post-merge appearance ratio: ${String.format("%.3f", appearanceInfo.ratio)} meets minimum requirement: ${String.format("%.3f", config.offset)}")
            }
        }
        
        return filteredMap
    }
    
    /**
     * Example: {1→3, 2→3, 4→5} becomes {3→{1,2}, 5→{4}}.
     */
    private fun invertMapping(mergedFaceIdMap: Map<Int, Int>): Map<Int, MutableSet<Int>> {
        val inverted = mutableMapOf<Int, MutableSet<Int>>()
        
        for ((oldId, newId) in mergedFaceIdMap) {
            inverted.getOrPut(newId) { mutableSetOf() }.add(oldId)
        }
        
        return inverted
    }
    
    private fun computeAppearance(
        faceId: Int,
        face: FaceTrack,
        invertedMap: Map<Int, Set<Int>>,
        faceList: List<FaceTrack>
    ): AppearanceInfo {
        // Example: a target with updateCount 10 and sources with 5 and 3, over 100 frames, gives
        // count 18 and ratio 0.18. Sources no longer in faceList add nothing and are not listed as
        // involved.
        var updateCount = face.updateCount
        val involvedIds = mutableListOf(faceId)
        
        // 累加所有被合并人脸的出场帧数
        val mergedIds = invertedMap[faceId] ?: emptySet()
        mergedIds.forEach { mergedId ->
            val mergedFace = faceList.find { it.personId == mergedId }
            if (mergedFace != null) {
                updateCount += mergedFace.updateCount
                involvedIds.add(mergedId)
            }
        }
        
        val appearanceRatio = updateCount.toFloat() / totalFrameCount
        log("Calculate post-merge appearance ratio for face ID=$faceId: ${String.format("%.3f", appearanceRatio)}, involved faces: $involvedIds")
        
        return AppearanceInfo(updateCount, appearanceRatio, involvedIds)
    }
    
    /**
     * Writing -1 gives the target its own key so collectRemovals deletes it, and overwrites each
     * source's target with -1 so nothing points at a deleted face.
     */
    private fun markForRemoval(
        faceId: Int,
        appearanceInfo: AppearanceInfo,
        invertedMap: Map<Int, Set<Int>>,
        filteredMap: MutableMap<Int, Int>
    ) {
        // 标记该人脸为删除
        filteredMap[faceId] = -1
        log("Mark brief appearance target face for removal ID=$faceId, post-merge appearance ratio: ${String.format("%.3f", appearanceInfo.ratio)}, minimum requirement: ${String.format("%.3f", config.offset)}")
        
        // 同时标记合并到该人脸的所有源人脸为删除
        val mergedIds = invertedMap[faceId] ?: emptySet()
        mergedIds.forEach { mergedId ->
            filteredMap[mergedId] = -1
            log("Mark merged source face for removal ID=$mergedId, because target face ID=$faceId post-merge appearance ratio is still insufficient")
        }
    }
    
    /**
     * Every key of the filtered map is deleted, merged sources and -1 targets alike, while kept
     * merge targets are not keys and stay. Each ID is looked up afresh, so earlier deletions
     * cannot shift a later index; IDs not in faceList are skipped, so removedIds holds only IDs
     * that were present.
     */
    private fun collectRemovals(
        filteredMap: Map<Int, Int>,
        faceList: MutableList<FaceTrack>
    ): Set<Int> {
        // 映射中的所有人脸（已合并或标记删除）按降序排列，从后往前删除
        val sortedToRemove = filteredMap.keys.sortedDescending()
        log("Face IDs to remove (descending order): $sortedToRemove")
        
        val removedIds = mutableSetOf<Int>()
        
        sortedToRemove.forEach { faceId ->
            val index = faceList.indexOfFirst { it.personId == faceId }
            if (index >= 0) {
                val removed = faceList.removeAt(index)
                removedIds.add(removed.personId)
                log("Remove face ID=${removed.personId}, index=$index")
            }
        }
        
        return removedIds
    }
    
    /**
     * Survivors get their list position as personId, so IDs become 0 to n-1 in list order; only
     * changed IDs are recorded. Example: survivors 0, 3, 5 become 0, 1, 2 and the map is {3→1,
     * 5→2}.
     */
    private fun renumberFaces(faceList: List<FaceTrack>): Map<Int, Int> {
        val reindexMap = mutableMapOf<Int, Int>()
        
        faceList.forEachIndexed { newId, face ->
            val oldId = face.personId
            face.personId = newId
            
            if (oldId != newId) {
                reindexMap[oldId] = newId
                log("Update face ID: $oldId -> $newId")
            }
        }
        
        return reindexMap
    }
    
    /**
     * 构建最终映射关系
     */
    private fun buildFinalMapping(
        originalMergeMap: Map<Int, Int>,
        filteredMergeMap: Map<Int, Int>,
        reindexMap: Map<Int, Int>,
        finalFaceList: List<FaceTrack>
    ): Map<Int, Int> {
        // Keys mix original IDs from the filtered map with renumbered survivor IDs, so where they
        // coincide one entry is shared and later steps overwrite earlier ones.
        val finalMap = mutableMapOf<Int, Int>()
        
        // 1. 添加精细化后的合并映射 (原始ID -> 精炼后ID，可能为-1即删除)
        for ((originalId, refinedId) in filteredMergeMap) {
            finalMap[originalId] = refinedId
        }
        
        // 2. 为未合并的人脸添加映射 (使用重新索引后的ID)
        for (face in finalFaceList) {
            // personId was already renumbered, so this is the survivor's new ID.
            val finalId = face.personId
            
            // 检查是否已经在合并映射中
            if (!finalMap.containsKey(finalId)) {
                // 这是未合并的人脸，添加恒等映射
                finalMap[finalId] = finalId
            }
        }
        
        // 3. 添加重新索引映射
        for ((oldId, newId) in reindexMap) {
            // Overwrites earlier entries, sending each renumbered survivor's old ID to its new
            // position.
            finalMap[oldId] = newId
        }
        
        // 4. 修正映射链（处理经过精细化处理后的合并链）
        val mergedSourceIds = originalMergeMap.keys
        // Iterates a snapshot because the loop writes into finalMap.
        for ((originalId, refinedId) in finalMap.toMap()) {
            // Example: source 4 merged into 7 and 7 renumbered to 2, so 4→7 becomes 4→2; -1
            // entries stay as removals.
            if (refinedId >= 0 && originalId in mergedSourceIds) {
                // 合并目标被重新索引时，指向重新索引后的ID
                val finalId = reindexMap[refinedId]
                if (finalId != null) {
                    finalMap[originalId] = finalId
                    log("Correct mapping chain: $originalId -> $refinedId -> $finalId")
                }
            }
        }
        
        return finalMap
    }
    
    /**
     * Sorting is only for readable log output.
     */
    private fun logMap(message: String, map: Map<Int, Int>) {
        val sortedMap = map.toSortedMap()
        log("$message: $sortedMap")
    }
    
    companion object {
        private fun log(message: String) {
            Log.d("FaceFinalizationProcessor", message)
        }
    }
}
