package app.beauty

/**
 * Parameters of a frame sequence: folder path, best frame index
 * and the foreground and background sticker lists.
 */
class FrameSequenceParams(map: Map<String, Any?>) : Toggleable(map) {
    /** Folder path of the frame sequence */
    val folderPath: String = (map["folderPath"] as? String) ?: ""
    /** Best frame index */
    val bestFrameIndex: Int = (map["bestFrameIndex"] as? Number)?.toInt() ?: 0
    /** Foreground stickers information */
    val foregroundStickers: List<*> = (map["foregroundStickers"] as? List<*>) ?: ArrayList<Any?>()
    /** Background stickers information */
    val backgroundStickers: List<*> = (map["backgroundStickers"] as? List<*>) ?: ArrayList<Any?>()
}
