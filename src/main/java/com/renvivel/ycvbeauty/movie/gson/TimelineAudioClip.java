/*
 * Represents an audio clip on the timeline. It adds a file path and mime type, which Gson
 * serialises, to the timing fields it inherits. The constructor fixes the clip type code at 4. The
 * clip reports the MUSIC media type and zero width and height. The clip id is transient, so it
 * lives only in memory.
 */
package com.renvivel.ycvbeauty.movie.gson;

import app.layer.MediaFileClip;

import com.google.gson.annotations.SerializedName;

public class TimelineAudioClip extends TimelineClip
    implements MediaFileClip
{
    @SerializedName("filePath")
    private String mFilePath;

    @SerializedName("mime-type")
    private String mMimeType;


    /**
     * Marked transient, so Gson leaves it out of the serialised form and it comes back null after
     * a round trip, although clone does copy it.
     */
    private transient String mClipId;

    public TimelineAudioClip(String path)
    {
        super();
        // Type code 4 is set here rather than by callers, so every instance starts with it.
        super.setType(4);
        this.mFilePath=path;
    }

    /**
     * Audio has no picture, so width and height are both 0.
     */
    public int getWidth()
    {
        return 0;
    }

    public int getHeight()
    {
        return 0;
    }

    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }

    public TimelineAudioClip copy()
    {
        try
        {
            return (TimelineAudioClip) this.clone();
        }
        catch (CloneNotSupportedException err)
        {
            // DO NOTHING
        }

        return null;
    }
    @Override
    public MediaFileClip.MediaType getMediaType() {
        return MediaFileClip.MediaType.MUSIC;
    }
    @Override
    public String getFilePath() {
        return this.mFilePath;
    }

    public void setMimeType(String mimeType)
    {
        this.mMimeType = mimeType;
    }

    public String getMimeType()
    {
        return this.mMimeType;
    }

    /**
     * @return the clip id
     */
    public String getClipId()
    {
        return this.mClipId;
    }

    /**
     * Sets the clip id.
     *
     * @param clipId the new clip id
     * @see #getClipId()
     */
    public void setClipId(String clipId)
    {
        this.mClipId = clipId;
    }


    /**
     * Replaces the path that getFilePath returns; the mime type is left unchanged.
     */
    public void setFilePath(String filePath)
    { mFilePath = filePath;
    }
}
