/*
 * Mutable store of mesh data as flat lists: vertex and triangle counts, vertex coordinates,
 * triangle indices and ellipsoid parameters.
 */
package app.beauty

class MeshData {
    var vertexCounts            = ArrayList<Int>()
    var vertices                = ArrayList<Float>()
    var triangleCounts          = ArrayList<Int>()
    var triangleIndices         = ArrayList<Int>()
    var ellipsoidParams         = ArrayList<Float>()


    /**
     * Replaces each list's contents with the source's elements but keeps this object's own list
     * instances, so outside references to them stay valid. A null source changes nothing.
     */
    fun copyFrom(others: MeshData?) {
        others ?: return
        vertexCounts.clear()
        vertexCounts.addAll(others.vertexCounts)

        vertices.clear()
        vertices.addAll(others.vertices)

        triangleCounts.clear()
        triangleCounts.addAll(others.triangleCounts)

        triangleIndices.clear()
        triangleIndices.addAll(others.triangleIndices)

        ellipsoidParams.clear()
        ellipsoidParams.addAll(others.ellipsoidParams)
    }
}
