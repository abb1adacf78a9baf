/**
 * Sound channel settings. AudioTileManager has two channels: 0 is the music channel and
 * the effect channels are 1..channelCount, so there is one effect channel.
 */
final class SoundConfig
{
    /**
     * With 1, channel 1 is the only effect channel index.
     */
    static final int channelCount = 1;
}
