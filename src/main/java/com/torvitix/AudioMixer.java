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

        public int read(byte abyte0[], int i, int j)
            throws IOException
        {
            int k = 0;
            byte abyte1[] = new byte[j - j % getSource().getFrameSize()];
            int al[] = new int[abyte1.length / 2];
            double d = SessionSettings.getSecondaryScale();
            if(d > 2D)
                d = 2D;
            double d1 = d;
            if(!TorviTix.isHoneycombOrLater)
                d1 = 0.5D * d;
            // sum the 16-bit samples of every source stream
            synchronized(streams)
            {
                for(BlockInputStream blockinputstream : (Collection<BlockInputStream>)streams.values())
                {
                    int i1 = blockinputstream.read(abyte1, 0, abyte1.length);
                    if(blockinputstream.getSource().isBigEndian())
                    {
                        for(int l = 0; l < i1; l += 2)
                            al[l / 2] += abyte1[l] << 8 | abyte1[l + 1] & 0xff;

                    } else
                    {
                        for(int i2 = 0; i2 < i1; i2 += 2)
                            al[i2 / 2] += abyte1[i2 + 1] << 8 | abyte1[i2] & 0xff;

                    }
                    k = k >= i1 ? k : i1;
                    Arrays.fill(abyte1, (byte)0);
                }
            }
            int j1 = Math.min(k, j);
            boolean flag;
            if(j1 == 0)
            {
                flag = true;
                j1 = 320;
            } else
            {
                flag = false;
            }
            if(!flag)
            {
                // scale the mix and write it out little-endian
                for(int k1 = 0; k1 < j1; k1 += 2)
                {
                    al[k1 / 2] = (int)((double)al[k1 / 2] * d1 * AudioMixer.gain);
                    abyte0[i + k1] = (byte)(al[k1 / 2] & 0xff);
                    abyte0[i + k1 + 1] = (byte)(al[k1 / 2] >> 8);
                }

            }
            if(flag)
                j1 = 0;
            return j1;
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
        Long long1 = new Long(streamitem.limit);
        BlockInputStream blockinputstream = streamitem.getSource();
        AudioFormat audioformat1 = stream.getSource();
        float sampleRate = audioformat1.getSampleRate();
        removeStream(streamitem);
        boolean flag = false;
        if(System.getProperties().getProperty(f.valueOf(66,"")).equalsIgnoreCase(f.valueOf(-117,"")))
            flag = true;
        AudioFormat.Encoding encoding = blockinputstream.getSource().getEncoding();
        AudioFormat audioformat2 = blockinputstream.getSource();
        if(encoding.equals(CodecResolver.getOrCreate(f.valueOf(108,""))))
        {
            blockinputstream = new SpeexDecodingStream(blockinputstream);
        } else
        if(encoding.equals(AudioFormat.Encoding.ALAW))
        {
            AudioFormat audioformat = new AudioFormat(audioformat1.getEncoding(), audioformat2.getSampleRate(), 16, audioformat2.getChannels(), audioformat2.getChannels() * 2, audioformat2.getSampleRate(), audioformat2.isBigEndian());
            blockinputstream = (new PcmCodec()).convert(audioformat, blockinputstream);
        } else
        if(encoding.equals(AudioFormat.Encoding.ULAW))
        {
            AudioFormat audioformat3 = new AudioFormat(audioformat1.getEncoding(), audioformat2.getSampleRate(), 16, audioformat2.getChannels(), audioformat2.getChannels() * 2, audioformat2.getSampleRate(), audioformat2.isBigEndian());
            blockinputstream = (new CipherSuiteTable()).convert(audioformat3, blockinputstream);
        } else
        if(!encoding.equals(AudioFormat.Encoding.PCM_SIGNED))
            if(encoding.equals(CodecResolver.getOrCreate(f.valueOf(32,""))))
            {
                if(SpeexLib.isAvailable())
                    blockinputstream = new ProcessedAudioStream(blockinputstream, 16000F, flag);
                else
                {
                    logError();
                    blockinputstream = null;
                }
            } else
            if(encoding.equals(CodecResolver.getOrCreate(R.insert("",104))))
            {
                if(SpeexLib.isAvailable())
                    blockinputstream = new ProcessedAudioStream(blockinputstream, 16000F, flag);
                else
                {
                    logError();
                    blockinputstream = null;
                }
            } else
            if(encoding.equals(CodecResolver.getOrCreate(R.insert("",143))))
            {
                if(SpeexLib.isAvailable())
                    blockinputstream = new ProcessedAudioStream(blockinputstream, 32000F, flag);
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
            AudioFormat audioformat4 = blockinputstream.getSource();
            if(sampleRate != audioformat4.getSampleRate())
            {
                AudioFormat audioformat6 = new AudioFormat(audioformat4.getEncoding(), sampleRate, 16, audioformat4.getChannels(), audioformat4.getChannels() * 2, sampleRate, audioformat4.isBigEndian());
                try
                {
                    blockinputstream = new AudioDecoderStream(audioformat6, blockinputstream);
                }
                catch(IllegalArgumentException illegalargumentexception1)
                {
                    System.out.println((new StringBuilder()).append(f.valueOf(-1,"")).append(audioformat4.getSampleRate()).append(f.valueOf(216,"")).append(audioformat6.getSampleRate()).append(f.valueOf(5,"")).toString());
                    illegalargumentexception1.printStackTrace();
                    blockinputstream = null;
                }
            }
            if(blockinputstream != null)
            {
                if(!blockinputstream.getSource().matches(audioformat1))
                {
                    FormatConverter formatconverter = new FormatConverter();
                    try
                    {
                        blockinputstream = formatconverter.convert(audioformat1, blockinputstream);
                    }
                    catch(IllegalArgumentException illegalargumentexception)
                    {
                        System.out.println((new StringBuilder()).append(f.valueOf(88,"")).append(illegalargumentexception.getMessage()).toString());
                        blockinputstream = null;
                    }
                }
                if(blockinputstream != null)
                {
                    synchronized(streams)
                    {
                        streams.put(long1, blockinputstream);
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
        Long long1 = new Long(streamitem.limit);
        if(streams.containsKey(long1))
        {
            synchronized(streams)
            {
                streams.remove(long1);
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
            Object aobj[] = host.getAudioStream().getMemberArray();
            int i = 0;
            do
            {
                if(i >= aobj.length)
                    break;
                StreamItem streamitem = (StreamItem)aobj[i];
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
            Object aobj[] = host.getAudioStream().getMemberArray();
            float f1 = 16000F;
            i = 1;
            int j = 0;
            do
            {
                if(j >= aobj.length)
                    break;
                StreamItem streamitem = (StreamItem)aobj[j];
                if(streamitem.getSource() != null)
                {
                    AudioFormat audioformat1 = streamitem.getSource().getSource();
                    i = Math.max(audioformat1.getChannels(), i);
                    f1 = Math.max(audioformat1.getSampleRate(), f1);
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
            String s1;
            if(audioformat.getChannels() == 1)
                s1 = f.valueOf(255,"");
            else
                s1 = R.insert("",24);
            s = (new StringBuilder()).append(i).append(f.valueOf(180,"")).append(f.valueOf(132,"")).append(s1).toString();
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
