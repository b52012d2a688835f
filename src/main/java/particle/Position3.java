/*
 * Mutable 3D point. translate and addVector shift it in place, and the copy constructor makes an
 * independent point with the same coordinates.
 */
package particle;

public class Position3  {

    public  float posX;

    public  float posY;

    public  float posZ;


    public  Position3(float x, float y, float z)
    {
        this.posX = x;
        this.posY = y;
        this.posZ = z;
    }

    public  void translate(float x, float y, float z)
    {
        this.posX += x;
        this.posY += y;
        this.posZ += z;
    }

    public  void addVector(Vector3 vec)
    {
        this.posX += vec.dirX;
        this.posY += vec.dirY;
        this.posZ += vec.dirZ;
    }

    public Position3(Position3 pos)
    {
        this.posX = pos.posX;
        this.posY = pos.posY;
        this.posZ = pos.posZ;
    }

}
