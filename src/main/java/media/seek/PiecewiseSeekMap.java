/*
 * SeekMap over two parallel arrays of equal length, answering lookups by linear interpolation
 * between neighbouring entries. fromSegments builds the arrays as running sums from an MlltFrame; the
 * map is always seekable and reports no data start position and the unknown-bitrate marker.
 */
package media.seek;

import android.util.Pair;

import androidx.media3.common.util.Util;
import androidx.media3.extractor.SeekMap.SeekPoints;
import androidx.media3.extractor.SeekPoint;
import androidx.media3.extractor.metadata.id3.MlltFrame;

public final class PiecewiseSeekMap implements SeekMap {
    public final long[] timesUs;
    public final long[] positions;

    public final long durationUs;

    public static PiecewiseSeekMap fromSegments(long encoderDelaySamples, MlltFrame segments, long durationUs) {
        long[] timesUs = new long[segments.bytesDeviations.length + 1];
        long[] positions = new long[timesUs.length];
        timesUs[0] = encoderDelaySamples;
        positions[0] = 0;
        for (int i = 1; i <= segments.bytesDeviations.length; i++) {
            // encoderDelaySamples doubles as the running time: each step adds c (bytesBetweenReference)
            // plus the matching e (bytesDeviations) entry, and positions add d plus the matching f
            // entry (the milliseconds fields), so f needs at least e.length
            // entries. Example: start 100, c 10, e {5, 7}, d 2, f {3, 4} gives times {100, 115,
            // 132} and positions {0, 5, 11}.
            encoderDelaySamples += segments.bytesBetweenReference + segments.bytesDeviations[i - 1];
            long position = (long) positions[i - 1]
                    + (segments.millisecondsBetweenReference + segments.millisecondsDeviations[i - 1]);
            timesUs[i] = encoderDelaySamples;
            positions[i] = position;
        }
        return new PiecewiseSeekMap(timesUs, positions, durationUs);
    }

    public PiecewiseSeekMap(long[] timesUs, long[] positions, long durationUs) {
        this.timesUs = timesUs;
        this.positions = positions;
        // -9223372036854775807L marks an unknown duration.
        this.durationUs =
                durationUs == -9223372036854775807L ? Util.msToUs(positions[positions.length - 1]) : durationUs;
    }

    @Override
    public long getDurationUs() {
        return durationUs;
    }

    @Override
    public boolean isSeekable() {
        return true;
    }

    @Override
    public SeekPoints getSeekPoints(long timeUs) {
        Pair<Long, Long> point =
                interpolate(Util.usToMs(Util.constrainValue(timeUs, 0L, durationUs)), positions, timesUs);
        long seekTimeUs = Util.msToUs(point.first);
        long position = point.second;
        return new SeekPoints(new SeekPoint(seekTimeUs, position));
    }

    @Override
    public long getTimeUs(long position) {
        return Util.msToUs(interpolate(position, timesUs, positions).second);
    }

    @Override
    public long getDataStartPosition() {
        return -1L;
    }

    @Override
    public int getBitrate() {
        return -2147483647;
    }

    /**
     * Finds an index in x with Util.binarySearchFloor, then interpolates y between that entry and the next.
     * Example: x {0, 100}, y {0, 1000}, value 25 gives progress 0.25 and the pair (25, 250). On
     * the last index the stored pair is returned instead of the query value; equal neighbouring x
     * values give progress 0, avoiding division by zero.
     */
    public static Pair<Long, Long> interpolate(long value, long[] x, long[] y) {
        int index = Util.binarySearchFloor(x, value, true, true);
        long xIndex = x[index];
        long yIndex = y[index];
        if (index == x.length - 1) {
            return Pair.create(xIndex, yIndex);
        } else {
            long xNext = x[index + 1];
            long yNext = y[index + 1];
            double progress = xNext == xIndex ? 0 : ((double) value - xIndex) / (xNext - xIndex);
            long interpolatedValue = (long) (progress * (yNext - yIndex)) + yIndex;
            return Pair.create(value, interpolatedValue);
        }
    }
}
