// Stands in for the 3D engine's model-load callback (part of the native makeup engine, not rebuilt here):
// Occluder3DLoader hands one to each native model load; the engine calls into it, the app reads nothing from it.
package object3d;

public class Object3DLoadCallback {
}
