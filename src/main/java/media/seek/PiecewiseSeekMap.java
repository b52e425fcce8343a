/*
 * SeekMap over two parallel arrays of equal length, answering lookups by linear interpolation
 * between neighbouring entries. fromSegments builds the arrays as running sums from an l_2; the
 * map is always seekable and reports no data start position and the unknown-bitrate marker.
 */
package media.seek;

import K0.J_2;
import K0.K_2;

import Y0.l_2;

import android.util.Pair;

import i0.L_2;

public final class PiecewiseSeekMap implements SeekMap {
    public final long[] timesUs;
    public final long[] positions;

    public final long durationUs;

    public static PiecewiseSeekMap fromSegments(long encoderDelaySamples, l_2 segments, long durationUs) {
        long[] timesUs = new long[segments.e.length + 1];
        long[] positions = new long[timesUs.length];
        timesUs[0] = encoderDelaySamples;
        positions[0] = 0;
        for (int i = 1; i <= segments.e.length; i++) {
            // encoderDelaySamples doubles as the running time: each step adds c plus the matching
            // e entry, and positions add d plus the matching f entry, so f needs at least e.length
            // entries. Example: start 100, c 10, e {5, 7}, d 2, f {3, 4} gives times {100, 115,
            // 132} and positions {0, 5, 11}.
            encoderDelaySamples += segments.c + segments.e[i - 1];
            long position = (long) positions[i - 1] + (segments.d + segments.f[i - 1]);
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
                durationUs == -9223372036854775807L ? L_2.N0(positions[positions.length - 1]) : durationUs;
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
    public J_2.a_2 getSeekPoints(long timeUs) {
        Pair<Long, Long> point =
                interpolate(L_2.p1(L_2.r(timeUs, 0L, durationUs)), positions, timesUs);
        long seekTimeUs = L_2.N0(point.first);
        long position = point.second;
        return new J_2.a_2(new K_2(seekTimeUs, position));
    }

    @Override
    public long getTimeUs(long position) {
        return L_2.N0(interpolate(position, timesUs, positions).second);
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
     * Finds an index in x with L_2.i, then interpolates y between that entry and the next.
     * Example: x {0, 100}, y {0, 1000}, value 25 gives progress 0.25 and the pair (25, 250). On
     * the last index the stored pair is returned instead of the query value; equal neighbouring x
     * values give progress 0, avoiding division by zero.
     */
    public static Pair<Long, Long> interpolate(long value, long[] x, long[] y) {
        int index = L_2.i(x, value, true, true);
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
