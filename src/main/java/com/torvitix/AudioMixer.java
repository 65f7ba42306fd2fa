/*
 * Mixes several incoming audio streams into one signed 16-bit little-endian PCM stream, which the
 * host reads through getStream. onPacket routes events to addStream, updateStream or removeStream.
 * convertAndAddStream decodes, resamples and converts each accepted source to the mix format and
 * stores it in a map keyed by its item's limit. MixingStream.read sums whatever the stored streams
 * return, holding the map's lock. When the format computed from the host's members stops matching
 * the mix, restart stops the host protocol, rebuilds the mix from the host's member array and
 * starts the protocol again.
 */
package com.torvitix;

import android.util.Log;

import com.torvitix.eat.audio.speex.SpeexLib;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class AudioMixer
    implements PacketHandler
{
    public class MixingStream extends BlockInputStream
    {

        /**
         * Returns the longest source read capped at length. When no source produced bytes, it
         * returns 0 and leaves buffer untouched.
         */
        public int read(byte buffer[], int offset, int length)
            throws IOException
        {
            int longest = 0;
            // Rounds the request down to whole frames: with length 641 and a 2-byte frame, 640
            // bytes are read from each source into 320 sums.
            byte sourceBytes[] = new byte[length - length % getSource().getFrameSize()];
            int sums[] = new int[sourceBytes.length / 2];
            double scale = SessionSettings.getSecondaryScale();
            // The secondary scale is capped at 2, and before Honeycomb it is halved again, so a
            // setting of 3 mixes at 1.0 on older systems.
            if(scale > 2D)
                scale = 2D;
            double mixScale = scale;
            if(!TorviTix.isHoneycombOrLater)
                mixScale = 0.5D * scale;
            // sum the 16-bit samples of every source stream
            synchronized(streams)
            {
                for(BlockInputStream input : (Collection<BlockInputStream>)streams.values())
                {
                    // A source at end of stream may return -1, which skips both loops and leaves
                    // longest unchanged.
                    int count = input.read(sourceBytes, 0, sourceBytes.length);
                    // Each byte pair is one 16-bit sample; big-endian bytes 0x01, 0x02 add 258 to
                    // the sum.
                    if(input.getSource().isBigEndian())
                    {
                        for(int l = 0; l < count; l += 2)
                            sums[l / 2] += sourceBytes[l] << 8 | sourceBytes[l + 1] & 0xff;

                    } else
                    {
                        for(int l = 0; l < count; l += 2)
                            sums[l / 2] += sourceBytes[l + 1] << 8 | sourceBytes[l] & 0xff;

                    }
                    longest = longest >= count ? longest : count;
                    // Clears the shared buffer so that a shorter read from the next source does
                    // not add this source's bytes a second time.
                    Arrays.fill(sourceBytes, (byte)0);
                }
            }
            int mixed = Math.min(longest, length);
            boolean silent;
            if(mixed == 0)
            {
                silent = true;
                mixed = 320;
            } else
            {
                silent = false;
            }
            if(!silent)
            {
                // scale the mix and write it out little-endian
                for(int l = 0; l < mixed; l += 2)
                {
                    // Both the per-read scale and the static gain multiply each sum. For example,
                    // a scale of 0.75 with gain 1 turns a sum of 20000 into 15000.
                    sums[l / 2] = (int)(sums[l / 2] * mixScale * AudioMixer.gain);
                    buffer[offset + l] = (byte)(sums[l / 2] & 0xff);
                    buffer[offset + l + 1] = (byte)(sums[l / 2] >> 8);
                }

            }
            if(silent)
                mixed = 0;
            return mixed;
        }

        public MixingStream(AudioFormat audioformat)
        {
            super(new ByteArrayInputStream(new byte[0]), audioformat, -1L);
            blockSize = getSource().getFrameSize();
        }
    }


    public AudioMixer(VoiceController controller)
    {
        stream = null;
        host = controller;
        streams = new HashMap();
        initialize();
    }

    /**
     * Drops the item's current stream, then either restarts the whole mix if the computed format
     * changed or re-adds just this item.
     */
    private final void updateStream(StreamItem item)
    {
        removeStream(item);
        AudioFormat audioformat = computeFormat();
        if(!audioformat.matches(stream.getSource()))
            restart(audioformat);
        else
            convertAndAddStream(item);
    }

    /**
     * Any earlier stream under the item's key is removed first, so a source that cannot be
     * decoded, resampled or converted ends up absent from the mix rather than kept in its old
     * form.
     */
    private final synchronized void convertAndAddStream(StreamItem item)
    {
        Long key = new Long(item.limit);
        BlockInputStream input = item.getSource();
        AudioFormat mixFormat = stream.getSource();
        float sampleRate = mixFormat.getSampleRate();
        removeStream(item);
        boolean b16Bit = false;
        if(System.getProperties().getProperty(f.valueOf(66,"")).equalsIgnoreCase(f.valueOf(-117,"")))
            b16Bit = true;
        AudioFormat.Encoding encoding = input.getSource().getEncoding();
        AudioFormat sourceFormat = input.getSource();
        if(encoding.equals(CodecResolver.getOrCreate(f.valueOf(108,""))))
        {
            input = new SpeexDecodingStream(input);
        } else
        if(encoding.equals(AudioFormat.Encoding.ALAW))
        {
            // ALAW and ULAW sources are turned into 16-bit data at their own rate and channel
            // count, two bytes per channel, in the mix's encoding. PCM_SIGNED sources pass through
            // unchanged.
            AudioFormat pcmFormat = new AudioFormat(mixFormat.getEncoding(), sourceFormat.getSampleRate(), 16, sourceFormat.getChannels(), sourceFormat.getChannels() * 2, sourceFormat.getSampleRate(), sourceFormat.isBigEndian());
            input = (new PcmCodec()).convert(pcmFormat, input);
        } else
        if(encoding.equals(AudioFormat.Encoding.ULAW))
        {
            AudioFormat pcmFormat = new AudioFormat(mixFormat.getEncoding(), sourceFormat.getSampleRate(), 16, sourceFormat.getChannels(), sourceFormat.getChannels() * 2, sourceFormat.getSampleRate(), sourceFormat.isBigEndian());
            input = (new ALawCodec()).convert(pcmFormat, input);
        } else
        if(!encoding.equals(AudioFormat.Encoding.PCM_SIGNED))
            if(encoding.equals(CodecResolver.getOrCreate(f.valueOf(32,""))))
            {
                // The three resolver encodings in this chain need SpeexLib; without it, the error
                // is logged and the source is dropped. Two of them are processed at 16000 Hz and
                // one at 32000 Hz, and any other encoding is not mixed.
                if(SpeexLib.isAvailable())
                    input = new ProcessedAudioStream(input, 16000F, b16Bit);
                else
                {
                    logError();
                    input = null;
                }
            } else
            if(encoding.equals(CodecResolver.getOrCreate(R.insert("",104))))
            {
                if(SpeexLib.isAvailable())
                    input = new ProcessedAudioStream(input, 16000F, b16Bit);
                else
                {
                    logError();
                    input = null;
                }
            } else
            if(encoding.equals(CodecResolver.getOrCreate(R.insert("",143))))
            {
                if(SpeexLib.isAvailable())
                    input = new ProcessedAudioStream(input, 32000F, b16Bit);
                else
                {
                    logError();
                    input = null;
                }
            } else
            {
                input = null;
            }
        if(input != null)
        {
            AudioFormat decodedFormat = input.getSource();
            // A source decoded at 8000 Hz into a 16000 Hz mix is wrapped in an AudioDecoderStream
            // targeting 16000 Hz, 16-bit, two bytes per channel. If that constructor rejects the
            // formats, the source is dropped.
            if(sampleRate != decodedFormat.getSampleRate())
            {
                AudioFormat resampledFormat = new AudioFormat(decodedFormat.getEncoding(), sampleRate, 16, decodedFormat.getChannels(), decodedFormat.getChannels() * 2, sampleRate, decodedFormat.isBigEndian());
                try
                {
                    input = new AudioDecoderStream(resampledFormat, input);
                }
                catch(IllegalArgumentException e)
                {
                    System.out.println(f.valueOf(-1,"") + decodedFormat.getSampleRate() + f.valueOf(216,"") + resampledFormat.getSampleRate() + f.valueOf(5,""));
                    e.printStackTrace();
                    input = null;
                }
            }
            if(input != null)
            {
                // If a field that matches compares still differs, such as channel count or byte
                // order, FormatConverter converts to the mix format; a rejected conversion drops
                // the source.
                if(!input.getSource().matches(mixFormat))
                {
                    FormatConverter converter = new FormatConverter();
                    try
                    {
                        input = converter.convert(mixFormat, input);
                    }
                    catch(IllegalArgumentException e)
                    {
                        System.out.println(f.valueOf(88,"") + e.getMessage());
                        input = null;
                    }
                }
                if(input != null)
                {
                    // Uses the same lock that MixingStream.read holds while iterating, so a read
                    // never sees the map change mid-loop.
                    synchronized(streams)
                    {
                        streams.put(key, input);
                    }
                }
            }
        }
    }

    private final synchronized void initialize()
    {
        AudioFormat audioformat = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, 16000F, 16, 1, 2, 16000F, false);
        stream = new MixingStream(audioformat);
    }

    private final void logError()
    {
        Log.e(f.valueOf(4,""), R.insert("",278));
    }

    private final void removeStream(StreamItem item)
    {
        Long key = new Long(item.limit);
        if(streams.containsKey(key))
        {
            synchronized(streams)
            {
                streams.remove(key);
            }
        }
    }

    /**
     * Stops the protocol before discarding the stream and sources, and starts it again only after
     * rebuild. The format is recorded last, so reset can rebuild the same layout later.
     */
    private final synchronized void restart(AudioFormat audioformat)
    {
        host.stopProtocolNow();
        stream = null;
        streams.clear();
        rebuild(audioformat);
        host.startProtocol();
        format = audioformat;
    }

    /**
     * After a restart this call does not add the item itself; the item joins the mix only if
     * rebuild finds it among the host's members.
     */
    private final synchronized void addStream(StreamItem item)
    {
        AudioFormat audioformat = computeFormat();
        if(stream == null)
            restart(audioformat);
        if(!audioformat.matches(stream.getSource()))
            restart(audioformat);
        else
            convertAndAddStream(item);
    }

    /**
     * Creates the new MixingStream before looping, so the addStream calls below compare against
     * the new mix; members without a source are skipped. If the host has no audio stream, only a
     * message is printed.
     */
    private final synchronized void rebuild(AudioFormat audioformat)
    {
        if(host.getAudioStream() == null)
        {
            System.out.println(f.valueOf(38,""));
        } else
        {
            stream = new MixingStream(audioformat);
            Object members[] = host.getAudioStream().getMemberArray();
            int i = 0;
            do
            {
                if(i >= members.length)
                    break;
                StreamItem item = (StreamItem)members[i];
                if(item.getSource() != null)
                    addStream(item);
                i++;
            } while(true);
        }
    }

    /**
     * The channel count is the largest among members that have a source, with 1 as the floor. A
     * mono and a stereo source give 2 channels and a 4-byte frame. Before any mix exists, the
     * result is mono.
     */
    private final AudioFormat computeFormat()
    {
        int i;
        if(stream != null)
        {
            Object members[] = host.getAudioStream().getMemberArray();
            float sampleRate = 16000F;
            i = 1;
            int j = 0;
            do
            {
                if(j >= members.length)
                    break;
                StreamItem item = (StreamItem)members[j];
                if(item.getSource() != null)
                {
                    AudioFormat sourceFormat = item.getSource().getSource();
                    i = Math.max(sourceFormat.getChannels(), i);
                    sampleRate = Math.max(sourceFormat.getSampleRate(), sampleRate);
                }
                j++;
            } while(true);
            if(VoiceController.warmupSeconds > 0)
                ;
        } else
        {
            i = 1;
        }
        // the mix always runs at 16 kHz; only the channel count follows the sources
        return new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, 16000F, 16, i, i * 2, 16000F, false);
    }

    public synchronized BlockInputStream getStream()
    {
        return stream;
    }

    /**
     * Type 1 adds, 2 updates and 3 removes the event's item; other types are ignored. Exceptions
     * are printed and swallowed, so they never reach the caller.
     */
    public void onPacket(AudioEvent event)
    {
        try
        {
            if(event.getType() == 2)
                updateStream(event.getStreamItem());
            else
            if(event.getType() == 3)
                removeStream(event.getStreamItem());
            else
            if(event.getType() == 1)
                addStream(event.getStreamItem());
        }
        catch(Exception exception)
        {
            System.out.println(R.insert("",178));
            exception.printStackTrace();
        }
    }

    public String describe()
    {
        String s;
        if(stream == null)
        {
            s = " ";
        } else
        {
            AudioFormat audioformat = stream.getSource();
            int i = (int)audioformat.getSampleRate();
            String channels;
            if(audioformat.getChannels() == 1)
                channels = f.valueOf(255,"");
            else
                channels = R.insert("",24);
            s = i + f.valueOf(180,"") + f.valueOf(132,"") + channels;
        }
        return s;
    }

    /**
     * Repeats restart's stop, clear, rebuild and start sequence with the last recorded format;
     * before the first restart, format is null and nothing happens.
     */
    public synchronized void reset()
    {
        if(format != null)
        {
            System.out.println(f.valueOf(112,""));
            host.stopProtocolNow();
            stream = null;
            streams.clear();
            rebuild(format);
            host.startProtocol();
        }
    }

    private BlockInputStream stream;
    private VoiceController host;
    /**
     * Keys are Longs made from each item's limit, so items with equal limits share one entry.
     */
    private Map streams;
    /**
     * Static, so it applies to every mixer's output.
     */
    public static double gain = 1D;
    private AudioFormat format;
}
