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

        public int read(byte buffer[], int offset, int length)
            throws IOException
        {
            int longest = 0;
            byte sourceBytes[] = new byte[length - length % getSource().getFrameSize()];
            int sums[] = new int[sourceBytes.length / 2];
            double scale = SessionSettings.getSecondaryScale();
            if(scale > 2D)
                scale = 2D;
            double mixScale = scale;
            if(!TorviTix.isHoneycombOrLater)
                mixScale = 0.5D * scale;
            // sum the 16-bit samples of every source stream
            synchronized(streams)
            {
                for(BlockInputStream blockinputstream : (Collection<BlockInputStream>)streams.values())
                {
                    int count = blockinputstream.read(sourceBytes, 0, sourceBytes.length);
                    if(blockinputstream.getSource().isBigEndian())
                    {
                        for(int l = 0; l < count; l += 2)
                            sums[l / 2] += sourceBytes[l] << 8 | sourceBytes[l + 1] & 0xff;

                    } else
                    {
                        for(int l = 0; l < count; l += 2)
                            sums[l / 2] += sourceBytes[l + 1] << 8 | sourceBytes[l] & 0xff;

                    }
                    longest = longest >= count ? longest : count;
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


    public AudioMixer(VoiceController voicecontroller)
    {
        stream = null;
        host = voicecontroller;
        streams = new HashMap();
        initialize();
    }

    private final void updateStream(StreamItem streamitem)
    {
        removeStream(streamitem);
        AudioFormat audioformat = computeFormat();
        if(!audioformat.matches(stream.getSource()))
            restart(audioformat);
        else
            convertAndAddStream(streamitem);
    }

    private final synchronized void convertAndAddStream(StreamItem streamitem)
    {
        Long key = new Long(streamitem.limit);
        BlockInputStream blockinputstream = streamitem.getSource();
        AudioFormat mixFormat = stream.getSource();
        float sampleRate = mixFormat.getSampleRate();
        removeStream(streamitem);
        boolean b16Bit = false;
        if(System.getProperties().getProperty(f.valueOf(66,"")).equalsIgnoreCase(f.valueOf(-117,"")))
            b16Bit = true;
        AudioFormat.Encoding encoding = blockinputstream.getSource().getEncoding();
        AudioFormat sourceFormat = blockinputstream.getSource();
        if(encoding.equals(CodecResolver.getOrCreate(f.valueOf(108,""))))
        {
            blockinputstream = new SpeexDecodingStream(blockinputstream);
        } else
        if(encoding.equals(AudioFormat.Encoding.ALAW))
        {
            AudioFormat pcmFormat = new AudioFormat(mixFormat.getEncoding(), sourceFormat.getSampleRate(), 16, sourceFormat.getChannels(), sourceFormat.getChannels() * 2, sourceFormat.getSampleRate(), sourceFormat.isBigEndian());
            blockinputstream = (new PcmCodec()).convert(pcmFormat, blockinputstream);
        } else
        if(encoding.equals(AudioFormat.Encoding.ULAW))
        {
            AudioFormat pcmFormat = new AudioFormat(mixFormat.getEncoding(), sourceFormat.getSampleRate(), 16, sourceFormat.getChannels(), sourceFormat.getChannels() * 2, sourceFormat.getSampleRate(), sourceFormat.isBigEndian());
            blockinputstream = (new ALawCodec()).convert(pcmFormat, blockinputstream);
        } else
        if(!encoding.equals(AudioFormat.Encoding.PCM_SIGNED))
            if(encoding.equals(CodecResolver.getOrCreate(f.valueOf(32,""))))
            {
                if(SpeexLib.isAvailable())
                    blockinputstream = new ProcessedAudioStream(blockinputstream, 16000F, b16Bit);
                else
                {
                    logError();
                    blockinputstream = null;
                }
            } else
            if(encoding.equals(CodecResolver.getOrCreate(R.insert("",104))))
            {
                if(SpeexLib.isAvailable())
                    blockinputstream = new ProcessedAudioStream(blockinputstream, 16000F, b16Bit);
                else
                {
                    logError();
                    blockinputstream = null;
                }
            } else
            if(encoding.equals(CodecResolver.getOrCreate(R.insert("",143))))
            {
                if(SpeexLib.isAvailable())
                    blockinputstream = new ProcessedAudioStream(blockinputstream, 32000F, b16Bit);
                else
                {
                    logError();
                    blockinputstream = null;
                }
            } else
            {
                blockinputstream = null;
            }
        if(blockinputstream != null)
        {
            AudioFormat decodedFormat = blockinputstream.getSource();
            if(sampleRate != decodedFormat.getSampleRate())
            {
                AudioFormat resampledFormat = new AudioFormat(decodedFormat.getEncoding(), sampleRate, 16, decodedFormat.getChannels(), decodedFormat.getChannels() * 2, sampleRate, decodedFormat.isBigEndian());
                try
                {
                    blockinputstream = new AudioDecoderStream(resampledFormat, blockinputstream);
                }
                catch(IllegalArgumentException e)
                {
                    System.out.println(f.valueOf(-1,"") + decodedFormat.getSampleRate() + f.valueOf(216,"") + resampledFormat.getSampleRate() + f.valueOf(5,""));
                    e.printStackTrace();
                    blockinputstream = null;
                }
            }
            if(blockinputstream != null)
            {
                if(!blockinputstream.getSource().matches(mixFormat))
                {
                    FormatConverter formatconverter = new FormatConverter();
                    try
                    {
                        blockinputstream = formatconverter.convert(mixFormat, blockinputstream);
                    }
                    catch(IllegalArgumentException e)
                    {
                        System.out.println(f.valueOf(88,"") + e.getMessage());
                        blockinputstream = null;
                    }
                }
                if(blockinputstream != null)
                {
                    synchronized(streams)
                    {
                        streams.put(key, blockinputstream);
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

    private final void removeStream(StreamItem streamitem)
    {
        Long key = new Long(streamitem.limit);
        if(streams.containsKey(key))
        {
            synchronized(streams)
            {
                streams.remove(key);
            }
        }
    }

    private final synchronized void restart(AudioFormat audioformat)
    {
        host.stopProtocolNow();
        stream = null;
        streams.clear();
        rebuild(audioformat);
        host.startProtocol();
        format = audioformat;
    }

    private final synchronized void addStream(StreamItem streamitem)
    {
        AudioFormat audioformat = computeFormat();
        if(stream == null)
            restart(audioformat);
        if(!audioformat.matches(stream.getSource()))
            restart(audioformat);
        else
            convertAndAddStream(streamitem);
    }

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
                StreamItem streamitem = (StreamItem)members[i];
                if(streamitem.getSource() != null)
                    addStream(streamitem);
                i++;
            } while(true);
        }
    }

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
                StreamItem streamitem = (StreamItem)members[j];
                if(streamitem.getSource() != null)
                {
                    AudioFormat sourceFormat = streamitem.getSource().getSource();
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

    public void onPacket(AudioEvent audioevent)
    {
        try
        {
            if(audioevent.getType() == 2)
                updateStream(audioevent.getStreamItem());
            else
            if(audioevent.getType() == 3)
                removeStream(audioevent.getStreamItem());
            else
            if(audioevent.getType() == 1)
                addStream(audioevent.getStreamItem());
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
    private Map streams;
    public static double gain = 1D;
    private AudioFormat format;
}
