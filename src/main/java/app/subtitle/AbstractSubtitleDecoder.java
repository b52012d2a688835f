/*
 * Base for subtitle decoders that keeps a fixed pool of ten input and two output buffers and hands
 * queued input to decoding in time order. A caller takes one input buffer with dequeueInputBuffer,
 * fills it and returns that same buffer through queueInputBuffer, which drops it if it precedes
 * the output start time and otherwise places it in a priority queue. dequeueOutputBuffer decodes
 * queued buffers whose time has reached the current position through the subclass's decode,
 * hasDecodedSubtitle and decodeSubtitle, returning at most one output per call. Output buffers
 * rejoin the pool when their release method is called.
 */
package app.subtitle;

import java.util.ArrayDeque;
import java.util.PriorityQueue;

import subtitle.TextDecoder;
import subtitle.TextInputBuffer;
import subtitle.TextOutputBuffer;
import subtitle.TimedText;

import util.AssetPathResolver;
import util.SlotRef;

import buffer.ReleasableBuffer;

public abstract class AbstractSubtitleDecoder implements TextDecoder {
	public final ArrayDeque<SubtitleInputBuffer> availableInputBuffers;
	public final ArrayDeque<TextOutputBuffer> availableOutputBuffers;
	public final PriorityQueue<SubtitleInputBuffer> queuedInputBuffers;
	public SubtitleInputBuffer pendingInputBuffer;
	public long pos;
	public long sequenceCounter;
	public long ts;

	public abstract void decode(TextInputBuffer inputBuffer);

	public abstract boolean hasDecodedSubtitle();

	public abstract TimedText decodeSubtitle();

	public AbstractSubtitleDecoder() {
		this.availableInputBuffers = new ArrayDeque<>();

		for(int i = 0; i < 10; ++i) {
			this.availableInputBuffers.add(new SubtitleInputBuffer());
		}

		this.availableOutputBuffers = new ArrayDeque<>();

		for(int i = 0; i < 2; ++i) {
			// Each buffer returns itself to this pool through releaseOutputBuffer when released.
			this.availableOutputBuffers.add(new OwnedOutputBuffer(buffer -> this.releaseOutputBuffer((TextOutputBuffer) buffer)));
		}

		this.queuedInputBuffers = new PriorityQueue<>();
		// This value marks the output start time as unset, and queueInputBuffer skips its time
		// check while it holds.
		this.ts = -9223372036854775807L;
	}

	public void setPositionUs(long timeUs) {
		this.pos = timeUs;
	}

	@Override
	public void queueInput(Object inputBuffer) {
		this.queueInputBuffer((TextInputBuffer) inputBuffer);
	}

	public final void setOutputStartTimeUs(long timeUs) {
		this.ts = timeUs;
	}

	/**
	 * Returns all queued and pending input to the pool; output buffers held by callers stay out
	 * until released, and the output start time is kept.
	 */
	public void flush() {
		this.sequenceCounter = 0L;
		this.pos = 0L;

		while(!this.queuedInputBuffers.isEmpty()) {
			this.releaseInputBuffer(SlotRef.requireNonNull((SubtitleInputBuffer)this.queuedInputBuffers.poll()));
		}

		if (this.pendingInputBuffer != null) {
			this.releaseInputBuffer(this.pendingInputBuffer);
			this.pendingInputBuffer = null;
		}
	}

	public void release() {
	}

	public TextInputBuffer dequeueInputBuffer() {
		// Only one input buffer may be out at a time, so a second call before queueInputBuffer
		// fails this check; null means all ten are queued or pending.
		AssetPathResolver.checkState(this.pendingInputBuffer == null);
		if (this.availableInputBuffers.isEmpty()) {
			return null;
		} else {
			SubtitleInputBuffer inputBuffer = (SubtitleInputBuffer)this.availableInputBuffers.pollFirst();
			this.pendingInputBuffer = inputBuffer;
			return inputBuffer;
		}
	}

	public TextOutputBuffer dequeueOutputBuffer() {
		// With no free output buffer nothing is decoded, and queued input waits.
		if (this.availableOutputBuffers.isEmpty()) {
			return null;
		} else {
			// Buffers later than the position stay queued; e.g. with position 5000 and queued
			// times 3000 and 7000, only the 3000 buffer is handled in this call.
			while(!this.queuedInputBuffers.isEmpty() && SlotRef.requireNonNull((SubtitleInputBuffer)this.queuedInputBuffers.peek()).timeUs <= this.pos) {
				SubtitleInputBuffer inputBuffer = SlotRef.requireNonNull((SubtitleInputBuffer)this.queuedInputBuffers.poll());
				if (inputBuffer.isEndOfStream()) {
					// End of stream sorts after all data buffers, so it is reached only once
					// earlier input has gone; it is reported through flag 4 on an output buffer.
					TextOutputBuffer outputBuffer = SlotRef.requireNonNull((TextOutputBuffer)this.availableOutputBuffers.pollFirst());
					outputBuffer.addFlag(4);
					this.releaseInputBuffer(inputBuffer);
					return outputBuffer;
				}

				this.decode(inputBuffer);
				if (this.hasDecodedSubtitle()) {
					TimedText subtitle = this.decodeSubtitle();
					TextOutputBuffer outputBuffer = SlotRef.requireNonNull((TextOutputBuffer)this.availableOutputBuffers.pollFirst());
					outputBuffer.setContent(inputBuffer.timeUs, subtitle, 9223372036854775807L);
					this.releaseInputBuffer(inputBuffer);
					return outputBuffer;
				}

				// Input that produced no subtitle is recycled, and the loop moves on to the next
				// due buffer.
				this.releaseInputBuffer(inputBuffer);
			}

			return null;
		}
	}

	/**
	 * Takes a free output buffer without decoding anything; null when none is free.
	 */
	public final TextOutputBuffer takeOutputBuffer() {
		return (TextOutputBuffer)this.availableOutputBuffers.pollFirst();
	}

	public final long getPositionUs() {
		return this.pos;
	}

	public void queueInputBuffer(TextInputBuffer inputBuffer) {
		AssetPathResolver.checkArgument(inputBuffer == this.pendingInputBuffer);
		SubtitleInputBuffer subtitleInputBuffer = (SubtitleInputBuffer) inputBuffer;
		// Data buffers earlier than the output start time are discarded; end-of-stream buffers, a
		// time of Long.MIN_VALUE and an unset start time all skip this check.
		if (!subtitleInputBuffer.isEndOfStream() && subtitleInputBuffer.timeUs != Long.MIN_VALUE && this.ts != -9223372036854775807L && subtitleInputBuffer.timeUs < this.ts) {
			this.releaseInputBuffer(subtitleInputBuffer);
		} else {
			// The counter restarts at 0 on flush.
			SubtitleInputBuffer.setQueueOrder(subtitleInputBuffer, this.sequenceCounter++);
			this.queuedInputBuffers.add(subtitleInputBuffer);
		}

		this.pendingInputBuffer = null;
	}

	public final void releaseInputBuffer(SubtitleInputBuffer inputBuffer) {
		// Cleared before reuse so no data or flags carry over into the next dequeue.
		inputBuffer.clear();
		this.availableInputBuffers.add(inputBuffer);
	}

	public void releaseOutputBuffer(TextOutputBuffer outputBuffer) {
		outputBuffer.clear();
		this.availableOutputBuffers.add(outputBuffer);
	}

	public static final class OwnedOutputBuffer extends TextOutputBuffer {
		public ReleasableBuffer.Releaser listener;

		public OwnedOutputBuffer(ReleasableBuffer.Releaser listener) {
			this.listener = listener;
		}

		public final void release() {
			// Hands itself to the releaser, which for buffers built by the decoder is
			// releaseOutputBuffer.
			this.listener.releaseBuffer(this);
		}
	}

	public static final class SubtitleInputBuffer extends TextInputBuffer implements Comparable<SubtitleInputBuffer> {
		// Arrival order, breaks ties between buffers with equal times
		public long queueOrder;

		public SubtitleInputBuffer() {
		}

		public static long setQueueOrder(SubtitleInputBuffer inputBuffer, long queueOrder) {
			inputBuffer.queueOrder = queueOrder;
			return queueOrder;
		}

		public int compareTo(SubtitleInputBuffer other) {
			return this.compareBuffers(other);
		}

		public int compareBuffers(SubtitleInputBuffer other) {
			boolean endOfStream = this.isEndOfStream();
			boolean otherEndOfStream = other.isEndOfStream();
			// An end-of-stream buffer always sorts after a data buffer.
			if (endOfStream != otherEndOfStream) {
				return this.isEndOfStream() ? 1 : -1;
			} else {
				long delta = this.timeUs - other.timeUs;
				if (delta == 0L) {
					delta = this.queueOrder - other.queueOrder;
					if (delta == 0L) {
						return 0;
					}
				}

				// E.g. two buffers at time 100 with queue orders 3 and 5 compare as -1, so the
				// earlier arrival leaves first.
				return delta > 0L ? 1 : -1;
			}
		}
	}
}
