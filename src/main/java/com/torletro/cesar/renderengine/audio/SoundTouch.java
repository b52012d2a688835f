package com.torletro.cesar.renderengine.audio;

/**
 * SoundTouch audio processing library wrapper class.
 */
public class SoundTouch {
	/// Handle of the native SoundTouch instance
	public int handle;

	/** Public int constructor
	 * 
	 * Uses 1 channel, 44100 Hz sample rate, 2 bytes per sample,
	 * tempo 1.0 and pitch 0.0.
	 */
	public SoundTouch(int tempHandle) {
		// Applies the defaults listed above. The handle comes from the caller and is not created
		// here.
		this(tempHandle, 1, 44100, 2, 1.0f, 0.0f);
	}

	public int channels;
	public int sampleRate;
	public int bytesPerSample;

	public float tempo;
	public float pitch;

	public float rate;

	/**
	 * Set new tempo control value.
	 * 
	 * @param handle  Instance ID of the SoundTouch class
	 * @param tempo  New tempo value
	 */
	private static synchronized native void setTempo(int handle, float tempo);

	/**
	 * A combined function to set number of channels, sampling rate,
	 * bytes per sample, tempo and pitch.
	 *
	 * @param handle  Instance ID of the SoundTouch class
	 * @param channels  Number of channels
	 * @param sampleRate  Sample rate
	 * @param bytesPerSample  Bytes per sample
	 * @param tempo  Tempo value
	 * @param pitch  Pitch value
	 */
	private static synchronized native void setup(int handle, int channels, int sampleRate, int bytesPerSample, float tempo, float pitch);

	/**
	 * Adds sampledata to the processing pipeline.
	 * 
	 * @param handle  Instance ID of the SoundTouch class
	 * @param buffer  Byte array buffer
	 * @param numSamples  Buffer length
	 */
	private static synchronized native void putBytes(int handle, byte[] buffer, int numSamples);

	/**
	 * Output produced samples to buffer from the SoundTouch pipeline
	 * 
	 * @param handle  Instance ID of the SoundTouch class
	 * @param output  The output buffer
	 * @param maxSamples  Length of the output buffer
	 */
	private static synchronized native int getBytes(int handle, byte[] output, int maxSamples);

	/**
	 * Clears the processing pipeline.
	 * 
	 * @param handle  Instance ID of the SoundTouch class
	 */
	private static synchronized native void clearBytes(int handle);

	/**
	 * All native methods are static synchronized, so calls from every instance are serialized on
	 * the class lock.
	 */
	public void setTempo2(float tempo) {
		this.tempo = tempo;
        setTempo(handle, tempo);
	}

	/**
	 * Adds sampledata to the processing pipeline.
	 * 
	 * @param buffer  Byte samples vector
	 */
	public void putSamples(byte[] buffer) {
		// The whole array is passed, with its length in bytes as the count.
		putBytes(handle, buffer, buffer.length);
	}

	/**
	 * Set number of channels
	 * @param channels
	 */
    public void setChannels(int channels){
		// Only the field changes. The native side keeps the channel count given to setup in the
		// constructor.
		this.channels = channels;
    }

	/**
	 * Set sample rate
	 * @param sampleRate
	 */
    public void setSampleRate(int sampleRate){
		// Only the field changes. setup is called only in the constructor, so the native sample
		// rate stays as set there.
		this.sampleRate = sampleRate;
    }

	/**
	 * Set sample rate
	 * @param rate
	 *
	 */
	public void setSampleRateValue(int rate){
		// Has the same effect as setSampleRate.
		this.sampleRate = rate;
	}
	
	/**
	 * Stores every setting and then pushes all of them to the native instance in a single setup
	 * call.
	 */
	public SoundTouch(int tempHandle, int channels, int sampleRate, int bytesPerSample, float tempo, float pitch) {
		this.channels = channels;
		this.sampleRate = sampleRate;
		this.bytesPerSample = bytesPerSample;
		this.tempo = tempo;
		this.pitch = pitch;
		
		handle = tempHandle;
		// rate is held in Java only and is never sent to the native side.
		rate = 1.0f;
		setup(handle, channels, sampleRate, bytesPerSample, tempo, pitch);
	}
	
	public int receiveBytes(byte[] output) {
		// Returns the count reported by getBytes, with the array length as the upper bound.
		return getBytes(handle, output, output.length);
	}
	
	public void clear() {
		clearBytes(handle);
	}

	/**
	 * Load the native library upon startup
	 */
	static {
		System.loadLibrary("SoundTouch");
	}
}
