/*
 * SeekMap over two parallel arrays of equal length, answering lookups by linear interpolation
 * between neighbouring entries. fromSegments builds the arrays as running sums from an MlltFrame; the
 * map is always seekable and reports no data start position and the unknown-bitrate marker.
 */
package media.seek;

import android.util.Pair;

import androidx.media3.common.C;
import androidx.media3.common.util.Util;
import androidx.media3.extractor.SeekMap.SeekPoints;
import androidx.media3.extractor.SeekPoint;
import androidx.media3.extractor.metadata.id3.MlltFrame;

public final class PiecewiseSeekMap implements SeekMap {
    public final long[] positions;
    public final long[] timesMs;

    public final long durationUs;

    public static PiecewiseSeekMap fromSegments(long position, MlltFrame segments, long durationUs) {
        long[] positions = new long[segments.bytesDeviations.length + 1];
        long[] timesMs = new long[positions.length];
        positions[0] = position;
        timesMs[0] = 0;
        for (int i = 1; i <= segments.bytesDeviations.length; i++) {
            // Each step adds bytesBetweenReference plus the matching bytesDeviations entry to the
            // position, and millisecondsBetweenReference plus the matching millisecondsDeviations
            // entry to the time, so millisecondsDeviations needs at least as many entries as
            // bytesDeviations. Example: position 100, 10 bytes with deviations {5, 7}, 2 ms with
            // deviations {3, 4} gives positions {100, 115, 132} and times {0, 5, 11}.
            position += segments.bytesBetweenReference + segments.bytesDeviations[i - 1];
            positions[i] = position;
            timesMs[i] = timesMs[i - 1]
                    + (segments.millisecondsBetweenReference + segments.millisecondsDeviations[i - 1]);
        }
        return new PiecewiseSeekMap(positions, timesMs, durationUs);
    }

    public PiecewiseSeekMap(long[] positions, long[] timesMs, long durationUs) {
        this.positions = positions;
        this.timesMs = timesMs;
        this.durationUs =
                durationUs == C.TIME_UNSET ? Util.msToUs(timesMs[timesMs.length - 1]) : durationUs;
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
                interpolate(Util.usToMs(Util.constrainValue(timeUs, 0L, durationUs)), timesMs, positions);
        long seekTimeUs = Util.msToUs(point.first);
        long position = point.second;
        return new SeekPoints(new SeekPoint(seekTimeUs, position));
    }

    @Override
    public long getTimeUs(long position) {
        return Util.msToUs(interpolate(position, positions, timesMs).second);
    }

    @Override
    public long getDataStartPosition() {
        return C.POSITION_UNSET;
    }

    @Override
    public int getBitrate() {
        return C.RATE_UNSET_INT;
    }

    /**
     * Finds an index in x with Util.binarySearchFloor, then interpolates y between that entry and the next.
     * Example: x {0, 100}, y {0, 1000}, value 25 gives progress 0.25 and the pair (25, 250). On
     * the last index the stored pair is returned instead of the query value; equal neighbouring x
     * values give progress 0, avoiding division by zero.
     */
    public static Pair<Long, Long> interpolate(long value, long[] x, long[] y) {
        int index = Util.binarySearchFloor(x, value, true, true);
        long xFloor = x[index];
        long yFloor = y[index];
        if (index == x.length - 1) {
            return Pair.create(xFloor, yFloor);
        } else {
            long xNext = x[index + 1];
            long yNext = y[index + 1];
            double progress = xNext == xFloor ? 0 : ((double) value - xFloor) / (xNext - xFloor);
            long interpolatedValue = (long) (progress * (yNext - yFloor)) + yFloor;
            return Pair.create(value, interpolatedValue);
        }
    }
}
