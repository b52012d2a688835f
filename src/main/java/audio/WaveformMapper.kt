package audio

/** Turns the waveform task's peaks (0..1 per point) into the list of doubles Dart draws. */
object WaveformMapper {
    fun toWaveform(samples: FloatArray): List<Double> = samples.map { it.toDouble() }
}
