/*
 * Keeps one PacketSession per payload type, in one map for packets and another for sequence
 * checks, and starts each map over once it tracks more than 300 types. Each session can drop
 * packets on purpose when the connection enables loss simulation. It keeps arriving sequence
 * numbers ordered in a temporary queue and, once that queue holds MAX_BUFFER packets, moves them
 * all to the final queues. With loss repair enabled, that move can repeat the previous packet to
 * fill small gaps.
 */
package com.torvitix;

import com.torvitix.network.PandaConnection;

import edu.taldetor.hep.panda.utils.PacketRTCBuffer;

import java.net.DatagramPacket;

public class ReorderBuffer extends PacketRTCBuffer {

	public ReorderBuffer(int max_buffer, int max_seq_nb, PandaConnection connection) {
		super(max_buffer, max_seq_nb);
		// A null connection turns off both loss simulation and gap filling.
		this.connection = connection;
	}
	
	PandaConnection connection = null;
	
	@Override
	public boolean add(DatagramPacket packet, int seq, int pt) {
		PacketSession element;
		// Past 300 tracked types the whole map is emptied, and the current type starts a fresh
		// session.
		if (table.size() > 300) {
			table.clear();
			element = null;
		} else {
			element = (PacketSession) table.get(new Integer(pt));
		}
		
		if (element != null) {
			return element.add(packet, seq);
		} else {
			// The first packet of a type both creates the session and is then added to it.
			element = new PacketSession(packet, seq, pt);
			table.put(new Integer(pt), element);
			return element.add(packet, seq);
		}
	}
	
	@Override
	public boolean checkSeq(int seq, int pt) {
		PacketSession element;
		if (table_seq.size() > 300) {
			table_seq.clear();
			element = null;
		} else {
			element = (PacketSession) table_seq.get(new Integer(pt));
		}
		
		if (element != null) {
			return element.checkSeq(seq);
		} else {
			// The session created here holds no packet; it only tracks sequence numbers.
			element = new PacketSession(null, seq, pt);
			table_seq.put(new Integer(pt), element);
			return element.checkSeq(seq);
		}
	}
	
	class PacketSession extends PacketRTCBuffer.Session {
		public PacketSession(DatagramPacket packet, int seq, int pt) {
			super(packet, seq, pt);
		}
		
		@Override
		protected synchronized boolean add(Object packet, int seq) {
			boolean add = false;
			// Each packetLostFrequency-th arrival is dropped until packetLostTrunk drops in a row
			// have happened. Example with frequency 10 and trunk 3: arrival 10 is dropped and the
			// count steps back to 9, so the next two arrivals also reach 10 and are dropped. The
			// fourth resets the drop count and is kept.
			if (ReorderBuffer.this.connection != null && ReorderBuffer.this.connection.packetLostEnable) {
				nbPacketReceived ++;
				
				if (nbPacketReceived % ReorderBuffer.this.connection.packetLostFrequency == 0) {
					if (nbPacketDrop < ReorderBuffer.this.connection.packetLostTrunk) {
						nbPacketReceived --;
						nbPacketDrop ++;
						return add;
					} else {
						nbPacketDrop = 0;
					}
				}
				// Keeps the arrival counter bounded.
				if (nbPacketReceived > 100000) nbPacketReceived = 0;
			}
			
			boolean find = false;
			// Both the final-queue lookup and the temporary ordering compare these shifted values.
			seq += 65536;
			
			index = 0;
			Integer n;
			// A sequence already in the final queue is skipped, and add returns false.
			while (index < queueSeqFinal.size()) {
				n = (Integer) queueSeqFinal.get(index);
				if (seq == n.intValue()) {
					find = true;
					break;
				}
				index ++;
			}
			
			if (find == false) {
				boolean insert = false;
				
				index = 0;
				// The packet goes before the first larger entry within 32768 of it and counts as
				// reordered. Example: with 65540 and 65542 queued, an incoming 3 becomes 65539 and
				// goes first. An equal entry marks a duplicate, which is not stored.
				while (index < queueSeqTmp.size()) {
					n = (Integer) queueSeqTmp.get(index);
					if (seq < n.intValue() && (n.intValue() - seq) < 32768) {
						queueSeqTmp.add(index, new Integer(seq));
						queueTmp.add(index, packet);
						numberOfPacketReo ++;
						ReorderBuffer.this.allNumberOfPacketReo ++;
						find = true;
						insert = true;
						break;
					} else if (seq == n.intValue()) {
						find = true;
						insert = true;
						break;
					}
					
					index ++;
				}
				
				// A sequence no later than any queued entry within range is appended at the end.
				if (insert == false) {
					queueSeqTmp.addLast(new Integer(seq));
					queueTmp.addLast(packet);
				}
			}
			
			// The temporary queue drains completely, in order, once it reaches MAX_BUFFER packets.
			if (queueTmp.size() == ReorderBuffer.this.MAX_BUFFER) {
				Object o_seq;
				Object o_packet;
				
				while (! queueSeqTmp.isEmpty()) {
					o_seq = queueSeqTmp.removeFirst();
					o_packet = queueTmp.removeFirst();
					if (ReorderBuffer.this.connection != null && ReorderBuffer.this.connection.packetLostFixEnable && ReorderBuffer.this.media == 0) {
						n = (Integer) o_seq;
						if (previousSeq != 0) {
							// A gap of 2 to 49 repeats the previous packet gap minus one times.
							// Example: 65540 followed by 65543 appends the 65540 packet twice
							// more. Larger gaps, and the first packet while previousSeq is 0, add
							// nothing.
							if (n.intValue() - previousSeq > 1 && n.intValue() - previousSeq < 50) {
								for (int j=1; j < n.intValue() - previousSeq; j++) {
									queueSeqFinal.addLast(previousSeqObject);
									queueFinal.addLast(previousObject);
								}
							}
						}
						previousSeq = n.intValue();
						previousSeqObject = o_seq;
						previousObject = o_packet;
					}
					queueSeqFinal.addLast(o_seq);
					queueFinal.addLast(o_packet);
				}
				
				queueTmp.clear();
				queueSeqTmp.clear();
			}

			// true only when the packet was appended at the end of the temporary queue
			add = !find;

			return add;
		}
	}
}
