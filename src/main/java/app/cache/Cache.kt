package app.cache

import java.util.concurrent.ConcurrentHashMap

/** A store of values computed once and kept by their owner (FaceConstants holds one each for landmarks, regions, results). */
class Cache : ConcurrentHashMap<Any, Any>()
