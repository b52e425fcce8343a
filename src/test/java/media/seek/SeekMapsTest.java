/*
 * Checks two seek maps by their results: a constant-bitrate map's bitrate and point table, and a
 * piecewise map built from an ID3 MLLT frame, with its linear interpolation.
 */
package media.seek;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.util.Pair;

import androidx.media3.common.C;
import androidx.media3.extractor.SeekPoint;
import androidx.media3.extractor.metadata.id3.MlltFrame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SeekMapsTest {
    @Test
    public void constantBitrateMapKeepsItsBitrateInRange() {
        // 1000 payload bytes over one second are 8000 bits per second.
        assertEquals(8000, new ConstantBitrateSeekMap(1_000_000, 1100, 100).getBitrate());
        // Equal start and end bytes leave no payload, so no bitrate is expected.
        assertEquals(C.RATE_UNSET_INT, new ConstantBitrateSeekMap(1_000_000, 100, 100).getBitrate());
        // Three billion bytes in one microsecond would overflow an int rate.
        assertEquals(C.RATE_UNSET_INT, new ConstantBitrateSeekMap(1, 3_000_000_000L, 0).getBitrate());
        assertEquals(C.RATE_UNSET_INT, new ConstantBitrateSeekMap(C.TIME_UNSET, 1100, 100).getBitrate());
    }

    @Test
    public void constantBitrateMapAnswersFromItsTable() {
        ConstantBitrateSeekMap map = new ConstantBitrateSeekMap(10_000_000, 1000, 0);
        map.addPoint(1_000_000, 2000);
        map.addPoint(1_050_000, 9999);
        assertEquals(new SeekPoint(1_000_000, 2000), map.getSeekPoints(1_000_000).first);
        assertEquals(1_000_000, map.getTimeUs(9999));
        map.setDurationUs(5_000_000);
        assertEquals(5_000_000, map.getDurationUs());
    }

    @Test
    public void piecewiseMapSumsSegmentsAndInterpolates() {
        PiecewiseSeekMap map = PiecewiseSeekMap.fromSegments(100,
                new MlltFrame(1, 10, 2, new int[] { 5, 7 }, new int[] { 3, 4 }), C.TIME_UNSET);
        // Each segment adds 10 reference bytes plus its deviation: 100+15=115, 115+17=132.
        assertArrayEquals(new long[] { 100, 115, 132 }, map.positions);
        // Times add 2 ms plus each deviation, 0+5=5 and 5+6=11, and the 11 ms end gives the
        // duration.
        assertArrayEquals(new long[] { 0, 5, 11 }, map.timesMs);
        assertEquals(11_000, map.getDurationUs());

        long[] x = { 0, 100 };
        assertEquals(Pair.create(25L, 250L), PiecewiseSeekMap.interpolate(25, x, new long[] { 0, 1000 }));
        // Points past the end clamp to the last pair.
        assertEquals(Pair.create(100L, 1000L), PiecewiseSeekMap.interpolate(150, x, new long[] { 0, 1000 }));
        // A zero-width span is expected to answer its first pair.
        assertEquals(Pair.create(5L, 7L), PiecewiseSeekMap.interpolate(5, new long[] { 5, 5 }, new long[] { 7, 9 }));
    }
}
