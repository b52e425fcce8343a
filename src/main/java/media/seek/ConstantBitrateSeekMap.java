/*
 * SeekMap backed by an E_2 table seeded with the arrays {firstFramePosition} and {0} and the
 * duration. Later points go in through addPoint, which skips times the table reports as nearby,
 * and removeBefore drops early ones; every query is answered by the table. Only the bitrate is
 * computed here, once, at construction.
 */
package media.seek;

import K0.E_2;
import K0.J_2;

import i0.L_2;

import java.math.RoundingMode;

public final class ConstantBitrateSeekMap implements SeekMap {
    public final E_2 table;
    public final long dataStartPosition;
    public final int bitrate;

    public ConstantBitrateSeekMap(long durationUs, long firstFramePosition, long dataStartPosition) {
        table = new E_2(new long[] {firstFramePosition}, new long[] {0L}, durationUs);
        this.dataStartPosition = dataStartPosition;
        // -9223372036854775807L marks an unknown duration, -2147483647 an unknown bitrate.
        if (durationUs != -9223372036854775807L) {
            long payloadBytes = firstFramePosition - dataStartPosition;
            long bitrate = L_2.e1(payloadBytes, 8L, durationUs, RoundingMode.HALF_UP);
            // The value from e1 is kept only when it lies in 1 to Integer.MAX_VALUE; a result such
            // as 3000000000, or 0, is stored as the unknown-bitrate marker instead.
            this.bitrate = bitrate > 0 && bitrate <= Integer.MAX_VALUE ? (int) bitrate : -2147483647;
        } else {
            bitrate = -2147483647;
        }
    }

    /** Returns whether a time is already represented by the seek points. */
    public boolean isNearby(long timeUs) {
        return table.b(timeUs, 100000L);
    }

    /** Adds a seek point unless one already lies nearby in the table. */
    public void addPoint(long timeUs, long position) {
        if (isNearby(timeUs)) {
            return;
        }
        table.a(timeUs, position);
    }

    @Override
    public long getTimeUs(long position) {
        return table.c(position);
    }

    public void removeBefore(long minimumTimeUs) {
        table.d(minimumTimeUs);
    }

    @Override
    public long getDataStartPosition() {
        return dataStartPosition;
    }

    @Override
    public boolean isSeekable() {
        return table.g();
    }

    @Override
    public J_2.a_2 getSeekPoints(long timeUs) {
        return table.h(timeUs);
    }

    @Override
    public int getBitrate() {
        return bitrate;
    }

    @Override
    public long getDurationUs() {
        return table.k();
    }
}
