/*
 * SeekMap backed by an IndexSeekMap table seeded with the arrays {firstFramePosition} and {0} and the
 * duration. Later points go in through addPoint, which skips times the table reports as nearby,
 * and setDurationUs sets the table's duration; every query is answered by the table. Only the bitrate is
 * computed here, once, at construction.
 */
package media.seek;

import androidx.media3.common.C;
import androidx.media3.common.util.Util;
import androidx.media3.extractor.IndexSeekMap;
import androidx.media3.extractor.SeekMap.SeekPoints;

import java.math.RoundingMode;

public final class ConstantBitrateSeekMap implements SeekMap {
    public final IndexSeekMap table;
    public final long dataStartPosition;
    public final int bitrate;

    public ConstantBitrateSeekMap(long durationUs, long firstFramePosition, long dataStartPosition) {
        table = new IndexSeekMap(new long[] {firstFramePosition}, new long[] {0L}, durationUs);
        this.dataStartPosition = dataStartPosition;
        if (durationUs != C.TIME_UNSET) {
            long payloadBytes = firstFramePosition - dataStartPosition;
            long bitrate = Util.scaleLargeValue(payloadBytes, C.BITS_PER_BYTE * C.MICROS_PER_SECOND, durationUs, RoundingMode.HALF_UP);
            // The value from scaleLargeValue is kept only when it lies in 1 to Integer.MAX_VALUE; a result such
            // as 3000000000, or 0, is stored as the unknown-bitrate marker instead.
            this.bitrate = bitrate > 0 && bitrate <= Integer.MAX_VALUE ? (int) bitrate : C.RATE_UNSET_INT;
        } else {
            bitrate = C.RATE_UNSET_INT;
        }
    }

    /** Returns whether a time is already represented by the seek points. */
    public boolean isNearby(long timeUs) {
        return table.isTimeUsInIndex(timeUs, 100000L);
    }

    /** Adds a seek point unless one already lies nearby in the table. */
    public void addPoint(long timeUs, long position) {
        if (isNearby(timeUs)) {
            return;
        }
        table.addSeekPoint(timeUs, position);
    }

    @Override
    public long getTimeUs(long position) {
        return table.getTimeUs(position);
    }

    /** Sets the table's duration to the given time; no seek point is removed. */
    public void setDurationUs(long durationUs) {
        table.setDurationUs(durationUs);
    }

    @Override
    public long getDataStartPosition() {
        return dataStartPosition;
    }

    @Override
    public boolean isSeekable() {
        return table.isSeekable();
    }

    @Override
    public SeekPoints getSeekPoints(long timeUs) {
        return table.getSeekPoints(timeUs);
    }

    @Override
    public int getBitrate() {
        return bitrate;
    }

    @Override
    public long getDurationUs() {
        return table.getDurationUs();
    }
}
