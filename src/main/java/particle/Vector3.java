/*
 * Mutable 3D vector used for directions and offsets. add, normalize, scale and scaleComponents
 * change this vector in place instead of returning a new one.
 */
package particle;

public class Vector3  {

    public float dirX;

    public float dirY;

    public float dirZ;


    public Vector3(float x, float y, float z) {
        this.dirX = x;
        this.dirY = y;
        this.dirZ = z;
    }

    public void add(Vector3 vec) {
        this.dirX += vec.dirX;
        this.dirY += vec.dirY;
        this.dirZ += vec.dirZ;
    }

    public float length() {
        return (float) Math.sqrt(this.dirX * this.dirX + this.dirY * this.dirY + this.dirZ * this.dirZ);
    }

    public void normalize() {
        // A zero-length vector divides by zero here, giving NaN components.
        float length = this.length();
        this.dirX = this.dirX / length;
        this.dirY = this.dirY / length;
        this.dirZ = this.dirZ / length;
    }

    public void scale(float n) {
        this.dirX *= n;
        this.dirY *= n;
        this.dirZ *= n;
    }

    /**
     * Scales each axis separately: (1, 1, 1) with y factor 0.5 becomes (1, 0.5, 1).
     */
    public void scaleComponents(float x, float y, float z) {
        this.dirX *= x;
        this.dirY *= y;
        this.dirZ *= z;
    }

    public Vector3(Vector3 vec)
    {
        this.dirX = vec.dirX;
        this.dirY = vec.dirY;
        this.dirZ = vec.dirZ;
    }

}
