/*
 * Constants shared across the client: socket buffers and ports, audio and video quality levels,
 * transcoder codes, client type codes, stream selection, media indices and timer periods. Several
 * groups reuse the same numbers; for example, TRANSCODER_FROM and TRANSCODER_VP9 are both 11. A
 * value therefore means something only together with the field it is stored in.
 */
package edu.taldetor.hep.panda;

/**
 * Defines some Panda constants
 *
 */

public interface Parameters {
    public static final int SOCK_BUF = 400000;

    /**
     * Bounds of the host port range, 400 apart.
     */
    public static final int MIN_HOST_PORT = 57000;
    public static final int MAX_HOST_PORT = 57400;

    public static final int SOCK_TCPBUF = 65000;

    /**
     * Quality levels run from 10 to 24 without gaps: A_ takes 10 to 12, V_ 13 to 15, AV_ 16 to 18,
     * and the _SHARE variants 19 to 24. AUDIOMIXER_ONLY continues at 25.
     */
    public static final int A_LOW = 10;
    public static final int A_MEDIUM = 11;
    public static final int A_HIGH = 12;

    public static final int V_LOW = 13;
    public static final int V_MEDIUM = 14;
    public static final int V_HIGH = 15;
    public static final int AV_LOW = 16;
    public static final int AV_MEDIUM = 17;
    public static final int AV_HIGH = 18;

    public static final int V_LOW_SHARE = 19;
    public static final int V_MEDIUM_SHARE = 20;
    public static final int V_HIGH_SHARE = 21;
    public static final int AV_LOW_SHARE = 22;
    public static final int AV_MEDIUM_SHARE = 23;
    public static final int AV_HIGH_SHARE = 24;

    public static final int NO_AUDIO_MIXER = 0;
    public static final int AUDIOMIXER_ONLY = 25;

    /**
     * The proxy uses the same number, 46015, for both its TCP connect port and its UDP port.
     */
    public static final int PROXY_TCP_CONNECT_PORT = 46015;
    public static final int PROXY_UDP_PORT = 46015;

    public static final int RFB_TCP_CLIENT_PORT = 46012;
    public static final int RFB_TCP_SERVER_PORT = 46016;

    /** 24kb tipical packet size*/
    public static final int UDP_PACKET_SIZE = 24000;
    public static final int PING_PACKET_SIZE = 34;
    /**
     * These are cast because 135 and 211 exceed a signed byte's maximum of 127, so they hold -121
     * and -45.
     */
    public static final byte ECHO_PACKET1 = (byte)135;
    public static final byte ECHO_PACKET2 = (byte)211;

    public static final int BW_METER_PORT = 10000;
    public static final int NO_TRANSCODER = 0;
    public static final int TRANSCODER_FROM = 11;
    public static final int TRANSCODER_TO = 10;
    public static final int NO_VIDEO_AUDIO = 0;
    public static final int VOICE_SWITCHED = 1;

    public static final int TYPE_USER = 1;
    public static final int TYPE_COMMUNITY = 2;
    public static final int TYPE_VR = 3;
    public static final int TYPE_BROADCAST = 4;
    
    
    public static final int ALL_VIDEO_STREAMS = 4;
    public static final int SELECTED_VIDEO_STREAMS = 3;
    public static final int NO_VIDEO_STREAMS = 5;

    public static final int MCU = 6;
    public static final int MULTICAST = 7;

    // Cross domain
    public static final int TRANSCODER_H261 = 6;
    public static final int TRANSCODER_H263 = 7;
    public static final int TRANSCODER_H263plus = 26;
    public static final int TRANSCODER_H264 = 8;
    public static final int TRANSCODER_H264_ANDROID = 9;
    public static final int TRANSCODER_VP8 = 10;	
    public static final int TRANSCODER_VP9 = 11;	

    /**
     * These are the client type codes listed for GenericClient.type; UDP and MBONE share the value
     * 1.
     */
    public static final int SIP_KOALA = 9;
    public static final int H323_KOALA = 8;
    public static final int KOALA = 3;
    public static final int SIP = 4;
    public static final int H323 = 2;
    public static final int MBONE = 1;
    public static final int TCP = 0;
    public static final int UDP = 1;
    public static final int MOBILE = 5;

    public static final int MAX_SEQ_NUMBER_PROXY = 4095;
    /**
     * AUDIO and VIDEO index per-media arrays, such as the packet buffers TimerUpdates reads.
     */
    public static final int AUDIO = 0;
    public static final int VIDEO = 1;

    public static final int SSRC_DTMF = 80808080;

    public static final int MEDIA_RTP = 0;
    public static final int MEDIA_RTCP = 1;
    public static final int MEDIA_WB = 2;
    
    public static final int TIMER_SWITCHED = 2;
    public static final int TIMER_SWITCHED_DURATION = 20;
    public static final int TIMER_SPEAKER = 1;
    public static final int TIMER_PARTICIPANT = 15;
    /**
     * TIMER_PACKET_LOSS is in seconds: TimerUpdates sleeps for it times 1000 ms and divides byte
     * totals by it to get bits per second.
     */
    public static final int TIMER_PACKET_LOSS = 5;
    public static final int TIMER_IM = 10;
    

}
