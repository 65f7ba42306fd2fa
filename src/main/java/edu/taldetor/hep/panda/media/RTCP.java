package edu.taldetor.hep.panda.media;

import com.torvitix.R;
import com.torvitix.ResourceLookup;

public class RTCP {
    
    public static final byte VERSION = 2;
    public static final byte PADDING = 0;  
    public static final short RTCP_SR     = 200;
    public static final short RTCP_RR     = 201;
    public static final short RTCP_SDES   = 202;
    public static final short RTCP_BYE    = 203;
    public static final short RTCP_APP    = 204;
    
    public static final byte RTCP_SDES_END     = (byte)0;
    public static final byte RTCP_SDES_CNAME   = (byte)1;
    public static final byte RTCP_SDES_NAME    = (byte)2;
    public static final byte RTCP_SDES_EMAIL   = (byte)3;
    public static final byte RTCP_SDES_PHONE   = (byte)4;
    public static final byte RTCP_SDES_LOC     = (byte)5;
    public static final byte RTCP_SDES_TOOL    = (byte)6;
    public static final byte RTCP_SDES_NOTE    = (byte)7;
    public static final byte RTCP_SDES_PRIV    = (byte)8;
    
    public static final byte[] buildByePacket(int id) {
    	byte[] pkt = new byte[16];
    	
    	// RTCP Receiver Report
		pkt[0] = (byte)( (RTCP.VERSION << 6) | (RTCP.PADDING << 5) | 0 );  	//Padding == 0, Report Count of 0 == 00000
		pkt[1] = (byte)(RTCP_RR);   //Packet Type == 201
		pkt[2] = (byte)(0 >> 8);    //packet length in 32-bit words - 1
		pkt[3] = (byte)(1 & 0xFF);
		pkt[7] = (byte)(id & 0xFF);        //SSRC
		pkt[6] = (byte)((id >> 8 ) & 0xFF);
		pkt[5] = (byte)((id >> 16) & 0xFF);
		pkt[4] = (byte)((id >> 24) & 0xFF);
		
		int rba = 8;
		
		//Set the "Bye" stuff, to mark our ID as not being used
		pkt[rba+0] = (byte)( ((RTCP.VERSION << 6) | (RTCP.PADDING << 5)) | (1 & 0x1F) );  	//Padding == 0, Source Count == 1
	    pkt[rba+1] = (byte)(RTCP_BYE);    									//bye packet type (203)
	    pkt[rba+2] = (byte)(1 >> 8);   										//packet length in 32-bit words - 1
	    pkt[rba+3] = (byte)(1 & 0xFF);
		pkt[rba+7] = (byte)(id & 0xFF);  
		pkt[rba+6] = (byte)((id >> 8 ) & 0xFF);
		pkt[rba+5] = (byte)((id >> 16) & 0xFF);
		pkt[rba+4] = (byte)((id >> 24) & 0xFF);
		
		return pkt;
    }
    
    public static final byte[] buildLoopbackPacket(int id) {
    	byte[] pkt = new byte[4*7+4+4];
    	
    	// RTCP Receiver Report
		pkt[0] = (byte)( (RTCP.VERSION << 6) | (RTCP.PADDING << 5) | 0 );  	//Padding == 0, Report Count of 0 == 00000
		pkt[1] = (byte)(RTCP_RR);   //Packet Type == 201
		pkt[2] = (byte)(0 >> 8);    //packet length in 32-bit words - 1
		pkt[3] = (byte)(1 & 0xFF);
		pkt[7] = (byte)(id & 0xFF);        //SSRC
		pkt[6] = (byte)((id >> 8 ) & 0xFF);
		pkt[5] = (byte)((id >> 16) & 0xFF);
		pkt[4] = (byte)((id >> 24) & 0xFF);
		
		//Set the SDES stuff, to set ourselves as "LOOPBACK"
		pkt[8+0] = (byte)( ((RTCP.VERSION << 6) | (RTCP.PADDING << 5)) | (1 & 0x1F) );  	//Padding == 0, Source Count == 1
	    pkt[8+1] = (byte)(RTCP_SDES);    									//SDES packet type (202)
	    pkt[8+2] = (byte)(6 >> 8);    										//packet length in 32-bit words - 1
	    pkt[8+3] = (byte)(6 & 0xFF);
		pkt[8+7] = (byte)(id & 0xFF);  
		pkt[8+6] = (byte)((id >> 8 ) & 0xFF);
		pkt[8+5] = (byte)((id >> 16) & 0xFF);
		pkt[8+4] = (byte)((id >> 24) & 0xFF);
		
		//add CNAME, just for emphasis
		pkt[16] = (byte)RTCP_SDES_CNAME;
		pkt[17] = (byte)8;
		pkt[18] = (byte)'L';
		pkt[19] = (byte)'O';
		pkt[20] = (byte)'O';
		pkt[21] = (byte)'P';
		pkt[22] = (byte)'B';        //Note to self--doing (byte) to a char returns only
		pkt[23] = (byte)'A';        //the bottom bits... comes in handy here.
		pkt[24] = (byte)'C';
		pkt[25] = (byte)'K';
		
		//add LOC
		pkt[26] = (byte)RTCP_SDES_LOC;
		pkt[27] = (byte)3; 
		pkt[28] = (byte)'E';
		pkt[29] = (byte)'V';
		pkt[30] = (byte)'O';
		//END and padding
		pkt[31] = RTCP_SDES_END;
		
		pkt[32] = RTCP_SDES_END;
		pkt[33] = RTCP_SDES_END;
		pkt[34] = RTCP_SDES_END;
		pkt[35] = RTCP_SDES_END;
		
		return pkt;
    }
    
    public static final byte[] buildMCUPacket(int id) {
    	byte[] pkt = new byte[4*6+4+4];
    	
    	// RTCP Receiver Report
		pkt[0] = (byte)( (RTCP.VERSION << 6) | (RTCP.PADDING << 5) | 0 );  	//Padding == 0, Report Count of 0 == 00000
		pkt[1] = (byte)(RTCP_RR);   //Packet Type == 201
		pkt[2] = (byte)(0 >> 8);    //packet length in 32-bit words - 1
		pkt[3] = (byte)(1 & 0xFF);
		pkt[7] = (byte)(id & 0xFF);        //SSRC
		pkt[6] = (byte)((id >> 8 ) & 0xFF);
		pkt[5] = (byte)((id >> 16) & 0xFF);
		pkt[4] = (byte)((id >> 24) & 0xFF);
		
		//Set the SDES stuff, to set ourselves as "MCU"
		pkt[8+0] = (byte)( ((RTCP.VERSION << 6) | (RTCP.PADDING << 5)) | (1 & 0x1F) );  	//Padding == 0, Source Count == 1
	    pkt[8+1] = (byte)(RTCP_SDES);    									//SDES packet type (202)
	    pkt[8+2] = (byte)(5 >> 8);    										//packet length in 32-bit words - 1
	    pkt[8+3] = (byte)(5 & 0xFF);
		pkt[8+7] = (byte)(id & 0xFF);  
		pkt[8+6] = (byte)((id >> 8 ) & 0xFF);
		pkt[8+5] = (byte)((id >> 16) & 0xFF);
		pkt[8+4] = (byte)((id >> 24) & 0xFF);
		
		//add CNAME, just for emphasis
		pkt[16] = (byte)RTCP_SDES_CNAME;
		pkt[17] = (byte)3;
		pkt[18] = (byte)'E';
		pkt[19] = (byte)'V';
		pkt[20] = (byte)'O';
		pkt[21] = (byte)RTCP_SDES_LOC;
		pkt[22] = (byte)6;        //Note to self--doing (byte) to a char returns only
		pkt[23] = (byte)'E';        //the bottom bits... comes in handy here.
		pkt[24] = (byte)'V';
		pkt[25] = (byte)'O';
		pkt[26] = (byte)'E';
		pkt[27] = (byte)'V';
		pkt[28] = (byte)'O';
		
		//Add END, just for emphasis
		pkt[29] = RTCP_SDES_END;
		pkt[30] = RTCP_SDES_END;
	    pkt[31] = RTCP_SDES_END;
		
		return pkt;
    }
    
    public static final byte[] buildSpeakerPacket(int id) {
    	byte[] pkt = new byte[4*5+4+4];
    	
    	// RTCP Receiver Report
		pkt[0] = (byte)( (RTCP.VERSION << 6) | (RTCP.PADDING << 5) | 0 );  	//Padding == 0, Report Count of 0 == 00000
		pkt[1] = (byte)(RTCP_RR);   //Packet Type == 201
		pkt[2] = (byte)(0 >> 8);    //packet length in 32-bit words - 1
		pkt[3] = (byte)(1 & 0xFF);
		pkt[7] = (byte)(id & 0xFF);        //SSRC
		pkt[6] = (byte)((id >> 8 ) & 0xFF);
		pkt[5] = (byte)((id >> 16) & 0xFF);
		pkt[4] = (byte)((id >> 24) & 0xFF);
		
		//Set the SDES stuff, to set ourselves as "SPK"
		pkt[8+0] = (byte)( ((RTCP.VERSION << 6) | (RTCP.PADDING << 5)) | (1 & 0x1F) );  	//Padding == 0, Source Count == 1
	    pkt[8+1] = (byte)(RTCP_SDES);    									//SDES packet type (202)
	    pkt[8+2] = (byte)(4 >> 8);    										//packet length in 32-bit words - 1
	    pkt[8+3] = (byte)(4 & 0xFF);
		pkt[8+7] = (byte)(id & 0xFF);  
		pkt[8+6] = (byte)((id >> 8 ) & 0xFF);
		pkt[8+5] = (byte)((id >> 16) & 0xFF);
		pkt[8+4] = (byte)((id >> 24) & 0xFF);
		
		//add CNAME, just for emphasis
		pkt[16] = (byte)RTCP_SDES_CNAME;
		pkt[17] = (byte)3;
		pkt[18] = (byte)'S';
		pkt[19] = (byte)'P';
		pkt[20] = (byte)'K';
		pkt[21] = RTCP_SDES_NOTE;
		pkt[22] = (byte)1;        //Note to self--doing (byte) to a char returns only
		pkt[23] = (byte)'1';        //the bottom bits... comes in handy here.
		
		//Add END, just for emphasis
		pkt[24] = RTCP_SDES_END;
		pkt[25] = RTCP_SDES_END;
	    pkt[26] = RTCP_SDES_END;
	    pkt[27] = RTCP_SDES_END;
		
		return pkt;
    }
    
    public static final byte[] buildUpdatePacket(int id) {
    	byte[] pkt = new byte[4*5+4+4];
    	
    	// RTCP Receiver Report
		pkt[0] = (byte)( (RTCP.VERSION << 6) | (RTCP.PADDING << 5) | 0 );  	//Padding == 0, Report Count of 0 == 00000
		pkt[1] = (byte)(RTCP_RR);   //Packet Type == 201
		pkt[2] = (byte)(0 >> 8);    //packet length in 32-bit words - 1
		pkt[3] = (byte)(1 & 0xFF);
		pkt[7] = (byte)(id & 0xFF);        //SSRC
		pkt[6] = (byte)((id >> 8 ) & 0xFF);
		pkt[5] = (byte)((id >> 16) & 0xFF);
		pkt[4] = (byte)((id >> 24) & 0xFF);
		
		//Set the SDES stuff, to set ourselves as "UPD"
		pkt[8+0] = (byte)( ((RTCP.VERSION << 6) | (RTCP.PADDING << 5)) | (1 & 0x1F) );  	//Padding == 0, Source Count == 1
	    pkt[8+1] = (byte)(RTCP_SDES);    									//SDES packet type (202)
	    pkt[8+2] = (byte)(4 >> 8);    										//packet length in 32-bit words - 1
	    pkt[8+3] = (byte)(4 & 0xFF);
		pkt[8+7] = (byte)(id & 0xFF);  
		pkt[8+6] = (byte)((id >> 8 ) & 0xFF);
		pkt[8+5] = (byte)((id >> 16) & 0xFF);
		pkt[8+4] = (byte)((id >> 24) & 0xFF);
		
		//add CNAME, just for emphasis
		pkt[16] = (byte)RTCP_SDES_CNAME;
		pkt[17] = (byte)3;
		pkt[18] = (byte)'U';
		pkt[19] = (byte)'P';
		pkt[20] = (byte)'D';
		pkt[21] = RTCP_SDES_NOTE;
		pkt[22] = (byte)1;        //Note to self--doing (byte) to a char returns only
		pkt[23] = (byte)'1';        //the bottom bits... comes in handy here.
		
		//Add END, just for emphasis
		pkt[24] = RTCP_SDES_END;
		pkt[25] = RTCP_SDES_END;
	    pkt[26] = RTCP_SDES_END;
	    pkt[27] = RTCP_SDES_END;
		
		return pkt;
    }
    
    public static final short getLength(byte[] buf) {
        return (short)(((0xFF & buf[2]) << 8) |
                       (0xFF & ((short)buf[3]) ));
    }
    
    public static final String getSDESItem(byte buf[], int bytesRead, byte item) {
    	if( RTCP.getVersion(buf) != RTCP.VERSION ) {
            System.out.println(R.insert("", 202));
            return null;
        }
    	
    	String ret = null;
    	int numBlocks = 0;
        short len = 0;
        int type = 0;
        int position = 0;
        int count = 0;
        
    	while( position < bytesRead && count < 3 ) {
    		count++;
            // Can have up to three different types of packets
    		
    		try {
    			
    			len = (short)( (int)(buf[position+2] << 8) | (buf[position+3] & 0xFF) );	    
	            type = (int)(buf[position+1] & 0xFF);
	            
	            if( type == RTCP_SR ) {
	                byte rc = (byte)((byte)(buf[position] & 0xFF) & (byte)0x1F);
	                //Cols5-10 ignored, go on to RC
	                numBlocks = rc;
	                position += 8;
	                if( len != 1 ) {    // length 1 means no sender info
	                    position += 20; // skip sender info
	                }
	                for( int i=0; i<numBlocks; i++ ) {
	                    position+=24;
	                }
	            }
	            if( type == RTCP_RR ) {
	                byte rc = (byte)((byte)(buf[position] & 0xFF) & (byte)0x1F);
	                //Cols5-10 ignored, go on to RC
	                numBlocks = rc;
	                position += 8;
	                //now go through RC in 24 byte chunks
	                for( int i=0; i<numBlocks; i++ ) {
	                    position+=24;
	                }
	            }
	            if( type == RTCP_SDES ) {
	                byte sc = (byte)((byte)(buf[position] & 0xFF) & (byte)0x1F);
	                //Cols5-10 ignored, go on to SC
	                int minus = -4;
	                position += 4;
	                int rem = ((len + 1) << 2) + minus;
	                
	                for( int i=0; i<sc; i++ ) {
	                    position+=4;
	                    rem += minus;
	                    
	                    //if the next byte isn't 0, that means we have additional items
	                    String value;
	                    String temp;
	                    char c;
	                    while( rem > 0 && (byte)(buf[position] & 0xFF) != 0 ) {
	                        byte itemType = (byte)(buf[position] & 0xFF);
	                        
	                        position++;         // go to length byte
	                        int len0 = buf[position] & 0xFF;
	                        position++;         // go to first byte of text
	                        rem -= 2;

	                        value = "";
	                        
	                        for(int j=0; j<len0 ; j++){
	                            c = (char)(buf[position+j] & 0xFF);
	                            temp = "";
	                            temp += c;
	                            value = value + temp;
	                        }
	                        
	                        position += len0;
	                        rem -= len0;
	                        if( itemType == item ) { ret = value; }
	                    }
	                    
	                    //SDES are padded with 0s to 32 bit boundary
	                    //skip the padding (if any)
	                    while( rem > 0 && position < bytesRead && (byte)(buf[position] & 0xFF) == 0 ) {
	                        position++;
	                        rem--;
	                    }
	                    
	                }
	            }
	            if( type == RTCP_BYE ) {
	                return null;
	            }
	            if( type == RTCP_APP ) {
	                //we can't do anything with these, just skip ahead
	                position += (len+1)*4;
	            }
	            
    		} catch( Exception gargled ) {
    			//corrupt packet, return what was found so far
    			return ret;
    		}
    	}
    		
    	return ret;
    }
    
    public static final int getSSRC(byte[] buf) {
    	if( buf == null || buf.length < 8 ) { return 0; }
        return (int)((buf[4] & 0xFF) << 24) |
               (int)((buf[5] & 0xFF) << 16) |
               (int)((buf[6] & 0xFF) << 8 )  |
               (int)(buf[7] & 0xFF);
    }
    
    public static final byte getVersion(byte[] buf) {
        return (byte)((buf[0] & 0xFF) >> 6);
    }
    
    public static final boolean hasSDESPayload(byte[] buf, int bytesRead) {
    	
    	if( getVersion(buf) != RTCP.VERSION ) {
    		System.out.println(ResourceLookup.valueOf(324, ""));
    		return false;
    	}
    	
    	int numBlocks = 0;
        int len = 0;
        int type = 0;
    	
    	int position = 0;
    	int count = 0;
    	
    	if( bytesRead > buf.length ) { bytesRead = buf.length; }
    	while( position + 4 <= bytesRead && count < 3 ) {
    		count++;
            // Can have up to three different types of packets
            len = (short)( (int)(buf[position+2] << 8) | (buf[position+3] & 0xFF) );
            type = (int)(buf[position+1] & 0xFF);
            
            if( type == RTCP_SDES ) {
            	return true; 
            	}
            
            if( type == RTCP_SR ) {
                byte rc = (byte)((byte)(buf[position] & 0xFF) & (byte)0x1F);
                //Cols5-10 ignored, go on to RC
                numBlocks = rc;
                position += 8;
                if( len != 1 ) {    // length 1 means no sender info
                    position += 20; // skip sender info
                }
                for( int i=0; i<numBlocks; i++ ) {
                    position+=24;
                }
            }
            if( type == RTCP_RR ) {
                byte rc = (byte)((byte)(buf[position] & 0xFF) & (byte)0x1F);
                //Cols5-10 ignored, go on to RC
                numBlocks = rc;
                position += 8;
                //now go through RC in 24 byte chunks
                for( int i=0; i<numBlocks; i++ ) {
                    position+=24;
                }
            }
            if( type == RTCP_BYE ) {
                byte sc = (byte)((byte)(buf[position] & 0xFF) & (byte)0x1F);
                //Cols5-10 ignored, go on to SC
                int minus = -4;
                position += 4;
                int rem = ((len + 1) << 2) + minus;
                
                for( int i=0; i<sc; i++ ) {
                	position+=4;
                	rem += minus;
                }
                
                if( position >= bytesRead ) { return false; }
                int len0 = buf[position] & 0xFF;
                position++;
                
                //skip the reason text
                position += len0;
                rem -= 1 + len0;
                
                while( rem > 0 && position < bytesRead && (byte)(buf[position] & 0xFF) == 0 ) {
                	position++;
                	rem--;
                }
            }
            if( type == RTCP_APP ) {
                //we can't do anything with these, just skip ahead
                position += (len+1)*4;
            }
    	}
    	
    	return false;
    }

    public static final void increaseSSRC(byte[] buf, int bytesRead) {
        if( getVersion(buf) != RTCP.VERSION ) {
            System.out.println(R.insert("", 315));
            return;
        }
        
        int numBlocks = 0;
        short len = 0;
        int type = 0;
        int position = 0;
        if( bytesRead > buf.length ) { bytesRead = buf.length; }
        
        while( position + 4 <= bytesRead ) {
            int start = position;
            len = (short)( (int)(buf[position+2] << 8) | (buf[position+3] & 0xFF) );
            type = (int)(buf[position+1] & 0xFF);
            if( type == RTCP_SR ) {
                byte rc = (byte)((byte)(buf[position] & 0xFF) & (byte)0x1F);
                //Cols5-10 ignored, go on to RC
                numBlocks = rc;
                position += 8;
                if( len != 1 ) {    // length 1 means no sender info
                    position += 20; // skip sender info
                }
                for( int i=0; i<numBlocks; i++ ) {
                    position+=24;
                }
            }
            if( type == RTCP_RR ) {
                byte rc = (byte)((byte)(buf[position] & 0xFF) & (byte)0x1F);
                //Cols5-10 ignored, go on to RC
                numBlocks = rc;
                position += 8;
                //now go through RC in 24 byte chunks
                for( int i=0; i<numBlocks; i++ ) {
                    position+=24;
                }
            }
            if( type == RTCP_SDES ) {
                byte sc = (byte)((byte)(buf[position] & 0xFF) & (byte)0x1F);
                //Cols5-10 ignored, go on to SC
                
                int minus = -4;
                int rem = (len + 1) << 2;
                rem += minus;

                position += 4;
                for( int i=0; i<sc; i++ ) {
                    if( position + 4 > bytesRead ) { return; }
                    //bump the lowest byte of this chunk's SSRC
                    buf[position+3] += 1;
                    position += 4;
                    rem += minus;
                    //if the next byte isn't 0, that means we have additional items
                    while( rem > 0  && position < bytesRead && (byte)(buf[position] & 0xFF) != 0 ) {
                        position++;         // go to length byte
                        rem--;
                        if( position >= bytesRead ) { return; }
                        int len0 = buf[position] & 0xFF;
                        position += len0 + 1;// go to next byte
                        rem -= len0 + 1;
                    }
                    //SDES are padded with 0s to 32 bit boundary
                    //skip the padding (if any)
                    while( rem > 0 && position < bytesRead && (byte)(buf[position] & 0xFF) == 0 ) {
                    	position++;
                    	rem--;
                    }
                }
            }
            if( type == RTCP_BYE ) {
                byte sc = (byte)((byte)(buf[position] & 0xFF) & (byte)0x1F);
                //Cols5-10 ignored, go on to SC
                position += 4;
                int rem = ((len+1) << 2) - 4;
                int minus = -4;
                for( int i=0; i<sc; i++ ) {
                    position += 4;
                    rem += minus;
                }
                if( position >= bytesRead ) { return; }
                int len0 = buf[position] & 0xFF;
                position += len0 + 1;
                rem -= 1 + len0;
                //padded with 0s to 32 bit boundary
                //skip the padding (if any)
                while( rem > 0 && position < bytesRead && (byte)(buf[position] & 0xFF) == 0 ) {
                	position++;
                	rem--;
                }
            }
            if( type == RTCP_APP ) {
                //we can't do anything with these, just skip ahead
                position += (len+1)*4;
            }
            if( position <= start ) { return; }
        }
    }
    
    public static final void parsePayloadType( byte[] buf, int bytesRead ) {
        if( getVersion(buf) != RTCP.VERSION ) {
            System.out.println(ResourceLookup.valueOf(99, ""));
            return;
        }
        
        int numBlocks = 0;
        short len = 0;
        int type = 0;
        int position = 0;
        if( bytesRead > buf.length ) { bytesRead = buf.length; }
        
        while( position + 4 <= bytesRead ) {
            int start = position;
            len = (short)( (int)(buf[position+2] << 8) | (buf[position+3] & 0xFF) );
            type = (int)(buf[position+1] & 0xFF);
            if( type == RTCP_SR ) {
                byte rc = (byte)((byte)(buf[position] & 0xFF) & (byte)0x1F);
                //Cols5-10 ignored, go on to RC
                numBlocks = rc;
                if( position + 8 > bytesRead ) { return; }
                System.out.println(R.insert("", 78) + numBlocks);
                int ssrc = (int)((buf[position+4] & 0xFF) << 24) | ((buf[position+5] & 0xFF) << 16) | ((buf[position+6] & 0xFF) << 8) | (buf[position+7] & 0xFF);
                position += 8;
                System.out.println(R.insert("", 57) + Integer.toHexString(ssrc) + R.insert("", 172) + numBlocks + ResourceLookup.valueOf(651, "") + len);
                if( len != 1 ) {    // length 1 means no sender info
                    if( position + 20 > bytesRead ) { return; }
                    int a0 = (int)((buf[position] & 0xFF) << 24) | ((buf[position+1] & 0xFF) << 16) | ((buf[position+2] & 0xFF) << 8) | (buf[position+3] & 0xFF);
                    int a1 = (int)((buf[position+4] & 0xFF) << 24) | ((buf[position+5] & 0xFF) << 16) | ((buf[position+6] & 0xFF) << 8) | (buf[position+7] & 0xFF);
                    int a2 = (int)((buf[position+8] & 0xFF) << 24) | ((buf[position+9] & 0xFF) << 16) | ((buf[position+10] & 0xFF) << 8) | (buf[position+11] & 0xFF);
                    int a3 = (int)((buf[position+12] & 0xFF) << 24) | ((buf[position+13] & 0xFF) << 16) | ((buf[position+14] & 0xFF) << 8) | (buf[position+15] & 0xFF);
                    int a4 = (int)((buf[position+16] & 0xFF) << 24) | ((buf[position+17] & 0xFF) << 16) | ((buf[position+18] & 0xFF) << 8) | (buf[position+19] & 0xFF);
                    System.out.println(R.insert("", 6) + a0 + " " + a1 + R.insert("", 3) + a2 + ResourceLookup.valueOf(145, "") + a3 + R.insert("", 316) + a4 + "");
                    position += 20; // skip sender info
                }
                for( int i=0; i<numBlocks; i++ ) {
                    if( position + 24 > bytesRead ) { return; }
                    int sid = (int)((buf[position+0] & 0xFF) << 24) | ((buf[position+1] & 0xFF) << 16) | ((buf[position+2] & 0xFF) << 8) | (buf[position+3] & 0xFF);
                    double lostFrac = (double)((buf[position+4] & 0xFF));
                    int cumLost = (int)( (((buf[position+4] & 0xFF) << 24) | ((buf[position+5] & 0xFF) << 16) | ((buf[position+6] & 0xFF) << 8) | (buf[position+7] & 0xFF)) & 0x00FFFFFF );
                    int highestSequence = (int)((buf[position+8] & 0xFF) << 24) | ((buf[position+9] & 0xFF) << 16) | ((buf[position+10] & 0xFF) << 8) | (buf[position+11] & 0xFF);
                    int jitter = (int)((buf[position+12] & 0xFF) << 24) | ((buf[position+13] & 0xFF) << 16) | ((buf[position+14] & 0xFF) << 8) | (buf[position+15] & 0xFF);
                    int lastSR = (int)((buf[position+16] & 0xFF) << 24) | ((buf[position+17] & 0xFF) << 16) | ((buf[position+18] & 0xFF) << 8) | (buf[position+19] & 0xFF);
                    int delayLSR = (int)((buf[position+20] & 0xFF) << 24) | ((buf[position+21] & 0xFF) << 16) | ((buf[position+22] & 0xFF) << 8) | (buf[position+23] & 0xFF);
                    System.out.println(R.insert("", 200) + Integer.toHexString(sid) + ResourceLookup.valueOf(117, "") + lostFrac + ResourceLookup.valueOf(134, "") + cumLost + ResourceLookup.valueOf(136, "") + highestSequence + R.insert("", 4) + jitter + ResourceLookup.valueOf(284, "") + lastSR + ResourceLookup.valueOf(6, "") + delayLSR);
                    position+=24;
                }
            }
            if( type == RTCP_RR ) {
                byte rc = (byte)((byte)(buf[position] & 0xFF) & (byte)0x1F);
                //Cols5-10 ignored, go on to RC
                numBlocks = rc;
                if( position + 8 > bytesRead ) { return; }
                int ssrc = (int)((buf[position+4] & 0xFF) << 24) | ((buf[position+5] & 0xFF) << 16) | ((buf[position+6] & 0xFF) << 8) | (buf[position+7] & 0xFF);
                System.out.println(ResourceLookup.valueOf(38, "") + Integer.toHexString(ssrc) + R.insert("", 108) + numBlocks + ResourceLookup.valueOf(338, "") + len);
                position += 8;
                //now go through RC in 24 byte chunks
                for( int i=0; i<numBlocks; i++ ) {
                    if( position + 24 > bytesRead ) { return; }
                    int sid = (int)((buf[position+0] & 0xFF) << 24) | ((buf[position+1] & 0xFF) << 16) | ((buf[position+2] & 0xFF) << 8) | (buf[position+3] & 0xFF);
                    int lostFrac = buf[position+4] & 0xFF;
                    int cumLost = (int)( (((buf[position+4] & 0xFF) << 24) | ((buf[position+5] & 0xFF) << 16) | ((buf[position+6] & 0xFF) << 8) | (buf[position+7] & 0xFF)) & 0x00FFFFFF );
                    int highestSequence = (int)((buf[position+8] & 0xFF) << 24) | ((buf[position+9] & 0xFF) << 16) | ((buf[position+10] & 0xFF) << 8) | (buf[position+11] & 0xFF);
                    int jitter = (int)((buf[position+12] & 0xFF) << 24) | ((buf[position+13] & 0xFF) << 16) | ((buf[position+14] & 0xFF) << 8) | (buf[position+15] & 0xFF);
                    int lastSR = (int)((buf[position+16] & 0xFF) << 24) | ((buf[position+17] & 0xFF) << 16) | ((buf[position+18] & 0xFF) << 8) | (buf[position+19] & 0xFF);
                    int delayLSR = (int)((buf[position+20] & 0xFF) << 24) | ((buf[position+21] & 0xFF) << 16) | ((buf[position+22] & 0xFF) << 8) | (buf[position+23] & 0xFF);
                    System.out.println(ResourceLookup.valueOf(70, "") + Integer.toHexString(sid) + ResourceLookup.valueOf(234, "") + lostFrac + R.insert("", 2907) + cumLost + R.insert("", 4) + highestSequence + R.insert("", 65) + jitter + ResourceLookup.valueOf(765, "") + lastSR + R.insert("", -105) + delayLSR);
                    position+=24;
                }
            }
            if( type == RTCP_SDES ) {
                byte sc = (byte)((byte)(buf[position] & 0xFF) & (byte)0x1F);
                //Cols5-10 ignored, go on to SC
                position += 4;
                int rem = (len + 1) << 2;
                int minus = -4;
                rem += minus;
                for( int i=0; i<sc; i++ ) {
                    if( position + 4 > bytesRead ) { return; }
                    int ssrc = (int)((buf[position] & 0xFF) << 24) | ((buf[position+1] & 0xFF) << 16) | ((buf[position+2] & 0xFF) << 8) | (buf[position+3] & 0xFF);
                    System.out.println(R.insert("", 15) + Integer.toHexString(ssrc) + R.insert("", 70) + sc + R.insert("", 272) + len);
                    position+=4;
                    rem += minus;
                    //if the next byte isn't 0, that means we have additional items
                    while( rem > 0  && position < bytesRead && (byte)(buf[position] & 0xFF) != 0 ) {
                        String value;
                        String temp;
                        char c;
                        String prefix = "";
                        byte itemType = (byte)(buf[position] & 0xFF);
                        
                        if(itemType == RTCP_SDES_END){
                            prefix = ResourceLookup.valueOf(6, "");
                        }
                        if(itemType == RTCP_SDES_CNAME){
                            prefix = ResourceLookup.valueOf(1, "");
                        }
                        if(itemType == RTCP_SDES_NAME){
                            prefix = ResourceLookup.valueOf(3, "");
                        }
                        if(itemType == RTCP_SDES_EMAIL){
                            prefix = ResourceLookup.valueOf(124, "");
                        }
                        if(itemType == RTCP_SDES_PHONE){
                            prefix = R.insert("", 162);
                        }
                        if(itemType == RTCP_SDES_LOC){
                            prefix = ResourceLookup.valueOf(68, "");
                        }
                        if(itemType == RTCP_SDES_TOOL){
                            prefix = ResourceLookup.valueOf(60, "");
                        }
                        if(itemType == RTCP_SDES_NOTE){
                            prefix = ResourceLookup.valueOf(98, "");
                        }
                        if(itemType == RTCP_SDES_PRIV){
                            prefix = ResourceLookup.valueOf(27, "");
                        }
                        
                        
                        position++;         // go to length byte
                        if( position >= bytesRead ) { return; }
                        int len0 = buf[position] & 0xFF;
                        rem--;
                        if( position + len0 >= bytesRead ) { return; }
                        
                        value = "";
                        
                        for(int j=0; j<len0 ; j++){
                            c = (char)(buf[position+j+1] & 0xFF);
                            temp = "";
                            temp += c;
                            value = value + temp;
                        }
                        System.out.println(prefix + "" + "" + value + R.insert("", 152));
                        
                        position += len0 + 1;// go to next byte
                        rem -= len0 + 1;
                    }
                    
                    //SDES are padded with 0s to 32 bit boundary
                    //skip the padding (if any)
                    while( rem > 0 && position < bytesRead && (byte)(buf[position] & 0xFF) == 0 ) {
                        position++;
                        rem--;
                    }
                }
            }
            if( type == RTCP_BYE ) {
                byte sc = (byte)((byte)(buf[position] & 0xFF) & (byte)0x1F);
                //Cols5-10 ignored, go on to SC
                position += 4;
                int rem = ((len+1) << 2) - 4;
                
                System.out.println(R.insert("", 36) + sc + R.insert("", 278) + len);
                int minus = -4;
                for( int i=0; i<sc; i++ ) {
                    if( position + 4 > bytesRead ) { return; }
                    int ssrc = (int)((buf[position] & 0xFF) << 24) | ((buf[position+1] & 0xFF) << 16) | ((buf[position+2] & 0xFF) << 8) | (buf[position+3] & 0xFF);
                    position+=4;
                    rem += minus;
                    System.out.println(ResourceLookup.valueOf(-60, "") + Integer.toHexString(ssrc));
                }
                
                if( position >= bytesRead ) { return; }
                int len0 = buf[position] & 0xFF;
                position++;
                rem--;
                if( position + len0 > bytesRead ) { return; }
                String text = "";
                char c;
                for(int j=0; j<len0 ; j++){
                    c = (char)(buf[position+j] & 0xFF);
                    String temp = "";
                    temp += c;
                    text = text + temp;
                }
                System.out.println(R.insert("", 5) + len0);
                System.out.println(R.insert("", 198) + text + ResourceLookup.valueOf(274, ""));
                position += len0; // skip reason text
                rem -= len0;
                //padded with 0s to 32 bit boundary
                //skip the padding (if any)
                while( rem > 0 && position < bytesRead && (byte)(buf[position] & 0xFF) == 0 ) {
                    position++;
                    rem--;
                }
            }
            if( type == RTCP_APP ) {
                //we can't do anything with these, just skip ahead
                position += (len+1)*4;
            }
            if( position <= start ) { return; }
        }
    }
    
    //Sets the SSRC field of RTCP packet
    public static final void setSSRC(byte[] buf, int x) {
        buf[4] = (byte)( (x >> 24) & 0xFF);
        buf[5] = (byte)( (x >> 16) & 0xFF);
        buf[6] = (byte)( (x >> 8) & 0xFF);
        buf[7] = (byte)( (x) & 0xFF);
    }
}
