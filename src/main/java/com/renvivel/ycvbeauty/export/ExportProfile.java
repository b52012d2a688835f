/*
 * Defines five fixed export presets, from SD to UHD_4K, built in the static initializer. Every
 * setter returns this, so one chained expression configures a preset. The label, hi-res flag,
 * sample rate and channel count are the only stored fields, read back through the AudioSpec
 * getters and toString.
 */
package com.renvivel.ycvbeauty.export;

@SuppressWarnings("unused")
public class ExportProfile implements AudioSpec
{
    public static final ExportProfile PRESET_SD;

    public static final ExportProfile PRESET_HD;

    public static final ExportProfile PRESET_FHD;

    public static final ExportProfile PRESET_QHD;

    public static final ExportProfile PRESET_UHD_4K;

    private String label;
    private boolean hiRes;
    private int sampleRate;
    private int channelCount;

    static {
        PRESET_SD = new ExportProfile()
                .setBitrates(1500000, 2000000, 2500000)
                .setMaxBitrates(3000000, 4000000, 5000000)
                .setLabel("SD", false)
                .setAudio(44100, 2);

        PRESET_HD = new ExportProfile()
                .setBitrates(3000000, 5000000, 8000000)
                .setMaxBitrates(5000000, 9000000, 15000000)
                .setLabel("HD", false)
                .setAudio(44100, 2);

        PRESET_FHD = new ExportProfile()
                .setBitrates(7000000, 12000000, 18000000)
                .setMaxBitrates(10000000, 20000000, 28000000)
                .setLabel("FHD", true)
                .setAudio(48000, 2);

        PRESET_QHD = new ExportProfile()
                .setBitrates(14000000, 16000000, 20000000)
                .setMaxBitrates(20000000, 35000000, 40000000)
                .setLabel("QHD", true)
                .setAudio(48000, 2);

        PRESET_UHD_4K = new ExportProfile()
                .setBitrates(28000000, 48000000, 50000000)
                .setMaxBitrates(40000000,50000000,50000000)
                .setLabel("UHD_4K", true)
                .setAudio(48000, 2);
    }

    /**
     * Each setter writes only its own fields, so the order of calls within a chain does not change
     * the result.
     */
    public ExportProfile setAudio(int sampleRate, int channelCount)
    {
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        return this;
    }

    public ExportProfile setBitrates(int video0, int video1, int bonus)
    {

        return this;
    }

    public ExportProfile setLabel(String label, boolean hiRes)
    {
        this.label = label;
        this.hiRes = hiRes;
        return this;
    }

    @Override
    public int getSampleRate()
    {
        return sampleRate;
    }

    public ExportProfile setMaxBitrates(int video0, int video1, int bonus)
    {

        return this;
    }

    @Override
    public int getChannelCount()
    {
        return channelCount;
    }

    @Override
    public String toString()
    {
        // Example: PRESET_FHD prints FHD, HiRes, Audio : 2 for 48000, while PRESET_SD leaves out
        // the HiRes part and prints SD, Audio : 2 for 44100.
        return label + (hiRes ? ", HiRes" : "") + ", Audio : " + channelCount + " for " + sampleRate;
    }
}
