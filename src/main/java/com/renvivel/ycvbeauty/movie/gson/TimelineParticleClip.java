/*
 * Holds the serializable data of a particle clip: a script file path, a picture file path, a SKU
 * string and a mime type, with Gson mapping each field to its JSON key. The constructor tags the
 * clip with type 16 through the inherited setType. Through MediaFileClip the clip reports the
 * PARTICLE media type and a width and height of zero.
 */
package com.renvivel.ycvbeauty.movie.gson;

import app.layer.MediaFileClip;

import com.google.gson.annotations.SerializedName;

public class TimelineParticleClip extends TimelineClip implements MediaFileClip {
    @SerializedName("scriptFilePath")
    private String mScriptFilePath;
    @SerializedName("filePath")
    private String mFilePath;
    @SerializedName("mime-type")
    private String mMimeType;
    @SerializedName("SKU")
    private String mSKU;

    public TimelineParticleClip(String scriptFilePath, String originalPicPath, String sku) {
        this.setType(16);
        mScriptFilePath = scriptFilePath;
        mFilePath = originalPicPath;
        mSKU = sku;
    }

    /**
     * Relies on the inherited clone alone; every field here is a String, so a copy shares the same
     * string instances and needs no deeper copy.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public String getScriptFilePath() {
        return mScriptFilePath;
    }

    @Override
    public String getFilePath() {
        return mFilePath;
    }

    public String getSKU() {
        return mSKU;
    }

    @Override
    public MediaType getMediaType() {
        return MediaType.PARTICLE;
    }

    public String getMimeType() {
        return mMimeType;
    }

    @Override
    public int getWidth() {
        return 0;
    }

    @Override
    public int getHeight() {
        return 0;
    }

    public void setFilePath(String filePath) {
        mFilePath = filePath;
    }

    public void setMimeType(String mimeType) {
        mMimeType = mimeType;
    }
}
