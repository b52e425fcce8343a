/*
 * Media3's SeekMap with the byte-position lookups that the seek maps in this package answer.
 */
package media.seek;

public interface SeekMap extends androidx.media3.extractor.SeekMap {
    long getTimeUs(long position);

    long getDataStartPosition();

    int getBitrate();
}
