/*
 * Routes outgoing packets either over two UDP connections to a remote host (mode 1) or straight
 * into the app's audio stream, sending type 0 to its RTP transport and type 1 to its RTCP receiver
 * (mode 0). initChannels sets the mode and, in mode 1, creates both connections, so it must run
 * before sendData, closeChannels or the port setters can reach them. onProgress only raises
 * dataReady, and resetState lowers it together with active, which gates media forwarding.
 */
package com.torvitix;

import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;

public class MediaSession extends MediaHost implements ProgressListener
{
	int basePort;
	private UdpConnection signalChannel;
	private UdpConnection mediaChannel;
	TorviTix app;

	String remoteHost=R.insert("",88);
	boolean dataReady=false;
	int payloadType;

	public MediaSession(int base)
	{
		ActivityHub.addProgressListener(this);
		basePort=base;
		app=TorviTix.instance;
	}

	@Override
	public void onProgress(int msg,int index) {
		dataReady=true;
	}

	public boolean closeChannels()
	{
		// restart both channels if the signal channel has stopped running
		if(signalChannel!=null && !signalChannel.isRunning() && mode==1) {
			if(TorviTix.debugLog)
				Log.i(PrivateChatManager.valueOf(74,""),PrivateChatManager.valueOf(39,""));
			try {
				signalChannel.start();
				mediaChannel.start();
			} catch (SocketException e) {
				e.printStackTrace();
			}
		}
		if(TorviTix.debugLog)
			Log.i(R.insert("",4),R.insert("",5));
		setStreaming(false);
		resetBuffers(true,true);

		return true;
	}

	@Override
	public int sendData(byte[] data,int off,int len,int type)
	{
		if(type==0) {
			if(mode==1) {
				// The low five bits of byte 12 are kept as the payload type, so data must hold at
				// least 13 bytes.
				payloadType=data[12]&0x1F;
				signalChannel.send(data,off,len);
			} else if(mode==0)
				app.getSettings().audioStream.getRtpTransport().onDatagram(data,len);
		} else if(type==1) {
			// media is only forwarded once the session is active
			if(mode==1 && active)
				mediaChannel.send(data,off,len);
			else if(mode==0)
				app.getSettings().audioStream.getRtcpReceiver().receive(data,len);
		}
		return len;
	}

	public void shutdown() {
		if(TorviTix.debugLog)
			Log.i(R.insert("",354),R.insert("",97));
		stopStreaming();
		if(signalChannel!=null)
			signalChannel.stop();
		if(mediaChannel!=null)
			mediaChannel.stop();
	}

	public void setSignalQos(int bufSize) {
		if(signalChannel!=null)
			signalChannel.remotePort=bufSize;
	}
	public void setMediaQos(int bufSize) {
		if(mediaChannel!=null)
			mediaChannel.remotePort=bufSize;
	}
	@Override
	public void initChannels(int type)
	{
		setMode(type);
		if (type==1) {
				try {
				// A failed lookup or socket setup is only printed; if the second line fails, the
				// signal connection exists while the media one stays null.
				signalChannel=new UdpConnection (this,InetAddress.getByName(remoteHost),basePort,basePort+2,0,R.insert("",189),false);
					mediaChannel=new UdpConnection (this,InetAddress.getByName(remoteHost),basePort+1,basePort+3,1,R.insert("",5),false);
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}
	@Override
	public void resetState()
	{
		active=false;
		dataReady=false;
	}
}
