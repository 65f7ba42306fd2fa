/*
 * Owns one UDP socket bound to localPort: start opens it and launches a receive thread that passes
 * datagrams to the MediaHost sink, while send and sendTo write datagrams out. In detecting mode
 * the thread relays datagrams from one fixed address to the current peer, adopts any other sender
 * as the peer, counts bytes on the sink unless the sink knows the peer, and sends a filler on each
 * timeout. stop clears running and sends one datagram to localPort on a host from the string
 * table.
 */
package com.torvitix;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Arrays;

public class UdpConnection {
protected String  tag = "";

public DatagramSocket socket;
public int            remotePort, localPort;
public InetAddress    remoteAddress;
public int            payloadType;

private boolean        debug        = false;
private boolean        detectPeer   = false;
private InetAddress    peerAddress  = null;
private int            peerPort     = 0;
private boolean        skipStats    = false;
private MediaHost      sink;

/**
 * Checked by the receive thread before each receive; start sets it after the socket opens and stop
 * clears it.
 */
protected boolean running;

public UdpConnection(MediaHost pkt_sender, InetAddress addr, int remotePort, int localPort, int pay_type, String tag, boolean debug) {
    this.sink        = pkt_sender;
    this.remotePort    = remotePort;
    this.localPort    = localPort;
    this.remoteAddress = addr;
    this.tag          = tag;
    this.payloadType = pay_type;

    this.debug   = debug;
    detectPeer = false;
}

public UdpConnection( MediaHost pkt_sender,
                      InetAddress server,
                      InetAddress peer,
                      int peerPort,
                      int receiverPort,
                      int senderPort,
                      int pay_type,
                      String sess_tag,
                      boolean revDetect,
                      boolean debug)
{
   this.sink        = pkt_sender;
   this.remotePort    = receiverPort;
   this.localPort    = senderPort;
   this.remoteAddress = server;
   this.peerAddress   = peer;
   this.peerPort      = peerPort;
   this.tag           = sess_tag;
   this.payloadType   = pay_type;
   
   this.debug    = debug;
   this.detectPeer =  revDetect;   
}

private final void openSocket() throws SocketException {
    if( debug ) 
        System.out.println(tag+ 
                            R.insert("",55)+sink.name+
                            StringTable.valueOf(310,"")+remoteAddress.getHostAddress()+
                            ""+peerAddress+StringTable.valueOf(3127,"")+remotePort+
                            ""+peerPort+
                            R.insert("",280)+localPort);

    // Created unbound so SO_REUSEADDR can be set before bind, since the option's effect is only
    // defined when set before binding.
    socket = new DatagramSocket(null);
    socket.setReceiveBufferSize(400000);                // OS receive buffer
    socket.setReuseAddress(true);
    // A receive blocks at most 50 s when the tag contains a given marker, else 5 s; this bounds
    // how long the thread takes to notice stop and sets the filler rate in detecting mode.
    if(tag.contains(R.insert("",218))) socket.setSoTimeout(50000);
    else                        socket.setSoTimeout(5000);
    socket.setSendBufferSize(400000);                   // OS send buffer
    socket.bind(new InetSocketAddress(localPort));
}

public void start() throws SocketException {
    // The socket must exist before the thread starts receiving; if opening fails, running is not
    // set and no thread starts.
    openSocket();
    running = true;
    if( detectPeer ) new DetectingReceiver().start();
    else               new Receiver().start();
}

public int sendTo(InetAddress netIface, int pktPort, byte[] data, int in_offset, int len) {
    // Returns 0 without sending when no destination is set, else len even if the socket is closed
    // or the send fails; the packet covers data[0..len) whatever in_offset is.
    if (netIface == null || pktPort == 0) { // no destination set
        return 0;
    }

    DatagramPacket pkt = new DatagramPacket(data, len);
    pkt.setAddress(netIface);
    pkt.setPort(pktPort);

    if (socket != null && !socket.isClosed())
        try {
            socket.send(pkt);
        } catch (IOException e) {
            e.printStackTrace();
        }
    return len;
}

public int send(byte[] data, int in_offset, int len) {
    DatagramPacket pkt = new DatagramPacket(data, len);
    pkt.setAddress( remoteAddress );
    pkt.setPort( remotePort );

    if (socket != null && !socket.isClosed())
        try {
            socket.send(pkt);
        } catch (IOException e) {
            e.printStackTrace();
        }


    return len;
}

public void sendPunch(int pkt_port) throws IOException {
    // Both strings come from the string table: the first is the payload and the second names the
    // host; an unresolvable name throws UnknownHostException, an IOException that stop catches.
    String ltk = StringTable.valueOf(-74,"");
    String lpeerName = StringTable.valueOf(110,"");

    DatagramPacket pkt = new DatagramPacket(ltk.getBytes(), ltk.length());
    pkt.setLength(ltk.length());

    pkt.setAddress(InetAddress.getByName(lpeerName));
    pkt.setPort(pkt_port);

    if (socket != null && !socket.isClosed()) socket.send(pkt);
}

public void stop() {
    // running is cleared first, so the receive loop exits once its current receive returns or
    // times out.
    running = false;
    try {
        sendPunch(localPort);
    } catch (IOException e) {
        e.printStackTrace();
    }
}

public boolean isRunning() {
    return running;
}

// - inner classes -------------------------------------------------------------------------------------------------------------
class DetectingReceiver extends Thread {
public void run() {
    byte[] buffer         = new byte[24000];
    byte[] udpFiller = new byte[5];

    DatagramPacket pkt = new DatagramPacket(buffer, buffer.length);

//  the sink decides whether traffic of a known peer is counted
    if( peerAddress != null ) {  
        // Decided once, from the peer known at thread start; a later peer change does not re-run
        // the check.
        skipStats = sink.isKnownHost(peerAddress.getHostAddress());
    }
    while (running) {
        try {
            // Resetting the length is needed because receive shrinks it to the last datagram's
            // size, which would otherwise truncate a longer next one.
            pkt.setLength(buffer.length);
            socket.receive(pkt);

            int length=pkt.getLength();
            // getData is the shared buffer that the next receive overwrites, so the sink has to
            // use or copy the bytes before returning.
            byte[] data = pkt.getData();

            if (pkt.getAddress().getHostAddress().contentEquals(R.insert("",481))) {
                Log.i(R.insert("",82), StringTable.valueOf(-13,"")+pkt.getPort());
                sendTo( peerAddress,
                        peerPort,
                        data,
                        0,
                        length);
                if(!skipStats) {
                    sink.setForwardedBytes( sink.getForwardedBytes() + length);
                    // Counters wrap at 2^32 bytes: a sum of 4294967400 is reset to 0.0, dropping
                    // the 104 bytes above 2^32.
                    if(sink.getForwardedBytes() >= 0x100000000L ) sink.setForwardedBytes(0.0);
                }
            }
            else {
                // Only addresses are compared, so a peer that changes only its port keeps the old
                // peerPort.
                if(!pkt.getAddress().equals(peerAddress)) {
                    peerAddress  = pkt.getAddress();
                    peerPort = pkt.getPort();
                    System.out.println(StringTable.valueOf(290,"")+peerAddress.getHostAddress()+
                                                             ""+peerPort);
                }
                sink.deliver( data,
                               0,
                               length,
                               payloadType);
                if(!skipStats) {
                    sink.setReceivedBytes( sink.getReceivedBytes() + length);
                    if(sink.getReceivedBytes() >= 0x100000000L ) sink.setReceivedBytes(0.0);
                }
            }
        } catch (SocketException se) {
            System.out.println(tag+R.insert("",2597)+se.getMessage());
        } 
        catch (SocketTimeoutException e) {
            System.out.println(tag+StringTable.valueOf(5,"")+String.valueOf(peerAddress)+
                                                                  ""+peerPort);
            // The filler is five 0x01 bytes; sendTo drops it while no peer is known (null address
            // or port 0).
            Arrays.fill(udpFiller, (byte)1);
            sendTo( peerAddress,
                         peerPort,
                         udpFiller,
                         0,
                         udpFiller.length);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    try {
        socket.close();
    } catch (Throwable e) {
    }

    if( debug ) System.out.println(tag+R.insert("",232)+localPort);
}
}

class Receiver extends Thread {
public void run() {
    // Every datagram, from any sender, goes to the sink; timeouts only let the loop re-check
    // running.
    byte[] buffer = new byte[24000];
    DatagramPacket pkt = new DatagramPacket(buffer, buffer.length);

    while (running) {
        try {
            pkt.setLength(buffer.length);
            socket.receive(pkt);

            int length=pkt.getLength();
            byte[] data = pkt.getData();

            sink.deliver(  data,
                                0,
                                length,
                                payloadType);
        } catch (SocketException se) {
            System.out.println(tag+R.insert("",4)+se.getMessage());
        } 
        catch (SocketTimeoutException e) {
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    try {
        socket.close();
    } catch (Throwable e) {
    }

    if( debug ) System.out.println(tag+R.insert("",6)+localPort);
}
}

}
