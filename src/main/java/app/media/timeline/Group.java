/*
 * Pairs an id with a Layer and a list of blending effects; the list has a getter but is assigned
 * only by direct field access, since no setter exists here.
 */
package app.media.timeline;

import java.util.List;

public class Group
{
    public String id;
    public Layer layer;
    public List blendingEffects;

    public List getBlendingEffects()
    {
        return blendingEffects;
    }

    public String getId()
    {
        return id;
    }

    public Layer getLayer()
    {
        return layer;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public void setLayer(Layer layer)
    {
        this.layer = layer;
    }

    public String toString()
    {
        return "Group " + "[mId=" + id + ", " + "mLayer=" + layer + ", " + "mBlendingEffectList=" + blendingEffects + "]";
    }
}
