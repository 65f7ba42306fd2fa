/*
 * Buffers incoming datagrams per SSRC so they can be taken out in sequence order, and separately
 * counts received, expected, lost and late packets per SSRC. The two uses are kept apart: add,
 * get, getSeq, getSeqObject and isLostPacket read the Session in table, while checkSeq and the
 * loss and received getters read the Session in table_seq. A packet enters a short sorted holding
 * queue in add; once that queue reaches MAX_BUFFER entries it moves to the final queues that get
 * and the seq getters drain from the head. All sequence numbers are stored with 65536 added.
 */
package edu.taldetor.hep.panda.utils;

import java.net.DatagramPacket;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;

/**
 * Reorders incoming packets per SSRC and keeps sequence and loss statistics.
 */
public class PacketRTCBuffer {
	/**
	 * Maps each SSRC as an Integer to its reordering Session.
	 */
	protected Hashtable table = new Hashtable();
	/**
	 * Maps each SSRC to a second Session used only for the checkSeq statistics.
	 */
	protected Hashtable table_seq = new Hashtable();
	/**
	 * Number of packets the holding queue collects before they are flushed, already sorted, to the
	 * readable queues.
	 */
	protected int MAX_BUFFER = 4;

	private final int MAX_NUMBER_PACKETS = 500000;
	protected final int MAX_TABLE_SIZE = 300;

	private final int MAX_NUMBER_SEQ = 2047;
	private boolean debug = false;

	private Date now = null;
	public int allNumberOfPacketReo=0;
	protected int media = -1;

	public PacketRTCBuffer(int maxBuffer) {
		MAX_BUFFER = maxBuffer;
	}

	public PacketRTCBuffer(int maxBuffer,int media) {
		MAX_BUFFER = maxBuffer;
		this.media = media;
	}

	public boolean add(DatagramPacket packet, int seq, int ssrc) {

		boolean status = false;
		// Once more than MAX_TABLE_SIZE SSRCs are held, every Session is dropped at once,
		// including its queued packets.
		if (table.size() > MAX_TABLE_SIZE) {
			table.clear();
		}
		// An unknown SSRC gets a new Session before its first packet is added.
		Session session = (Session) table.get(new Integer(ssrc));
		if (session != null)
			status = session.add(packet, seq);
		else {
			session = new Session(packet, seq, ssrc);
			table.put(new Integer(ssrc), session);
			status = session.add(packet, seq);
		}

		return status;
	}

	/**
	 * Same lookup and table-clearing rule as add, applied to table_seq, so statistics survive a
	 * clear of table and the reverse.
	 */
	public boolean checkSeq(int seq, int ssrc) {
		boolean status = false;
		if (table_seq.size() > MAX_TABLE_SIZE) {
			table_seq.clear();
		}
		Session session = (Session) table_seq.get(new Integer(ssrc));
		if (session != null)
			status = session.checkSeq(seq);
		else {
			session = new Session(null, seq, ssrc);
			table_seq.put(new Integer(ssrc), session);
			status = session.checkSeq(seq);
		}
		return status;
	}

	/**
	 * Throws NullPointerException if no packet was ever added for this SSRC, and returns null when
	 * the readable queue is empty.
	 */
	public DatagramPacket get(int ssrc) {
		Session session = (Session) table.get(new Integer(ssrc));
		return (DatagramPacket) session.getObject();
	}

	public long getLossPacketNbr(int ssrc) {
		long result = 0;
		Session session = (Session) table_seq.get(new Integer(ssrc));
		if (session != null)
			return session.getLossPacketNbr();

		return result;
	}

	/**
	 * The percentage loss from the statistics Session, or 0.0 for an SSRC never checked.
	 */
	public double getPacketLoss(int ssrc) {
		double result = 0.0;
		Session session = (Session) table_seq.get(new Integer(ssrc));
		if (session != null)
			return session.getPacketLoss();
		return result;
	}

	/**
	 * The shared out-of-order count across all sessions, reset to 0 when read after passing 50000.
	 */
	public long getPacketReordered() {
		if(allNumberOfPacketReo > 50000)
			allNumberOfPacketReo = 0;
		return allNumberOfPacketReo;
	}

	public long getReceivedPacket(int ssrc) {
		long result = 0;
		Session session = (Session) table_seq.get(new Integer(ssrc));
		if (session != null)
			return session.getReceivedPacket();
		return result;
	}

	public int getSeq(int ssrc) {
		return ((Session) table.get(new Integer(ssrc))).getSeqValue();
	}

	/**
	 * Returns the next readable sequence number, still offset by 65536, or 0 when none is ready.
	 */
	public int getSeqObject(int ssrc) {
		int result=0;
		Object tmp1 = ((Session) table.get(new Integer(ssrc))).getSeqObject();
		if(tmp1 != null)
			result = ((Integer) tmp1).intValue();

		return result;
	}

	public long getTotalLossPacketNbr(int ssrc) {
		long result = 0;
		Session session = (Session) table_seq.get(new Integer(ssrc));
		if (session != null)
			return session.getTotalLossPacketNbr();
		return result;
	}

	public long getTotalReceivedPacket(int ssrc) {
		long result = 0;
		Session session = (Session) table_seq.get(new Integer(ssrc));
		if (session != null)
			return session.getTotalReceivedPacket();
		return result;
	}

	public void initLossPacket(int ssrc) {
		Session session = (Session) table_seq.get(new Integer(ssrc));
		if (session != null)
			session.initLossPacket();
	}

	/**
	 * Reports the flag set by the last getSeq call on this SSRC.
	 */
	public boolean isLostPacket(int ssrc) {
		return ((Session) table.get(new Integer(ssrc))).isLostPacket();
	}

	public void resetCount() {
		allNumberOfPacketReo =0;
	}

	// -----------------------------------------------------------------

	public class Session
	{

		int sequence = 0;
		double lostNow = 0.0;
		protected int previousSeq = 0;
		int lastSeq = 0;
		int ssrc;
		protected Object previousSeqObject = null;
		protected Object previousObject = null;
		protected int index = 0;
		boolean lostPacket = false;
		byte[] buffer = new byte[24000];
		protected LinkedList queueTmp = new LinkedList();
		protected LinkedList queueSeqTmp = new LinkedList();
		protected LinkedList queueFinal = new LinkedList();
		protected LinkedList queueSeqFinal = new LinkedList();

		long numberOfPacketRcv = 0;
		long numberOfPacketExp = 0;
		protected long numberOfPacketReo = 0;

		long totalNumberOfPacketRcv = 0;
		long totalPacketseqLost = 0;
		long totalPacketseqLostTmp = 0;

		protected int nbPacketReceived = 0;
		protected int nbPacketDrop = 0;


		/**
		 * Only the SSRC is stored; creating a session also stamps the outer buffer's now field.
		 */
		public Session(DatagramPacket packet, int seq, int ssrc) {

			this.ssrc = ssrc;
			now = new Date();

		}

		/**
		 * return true if packet is not allready received
		 */
		protected synchronized boolean add(Object packet, int seq) {			

			// The 65536 offset keeps negative input positive; for example seq -5 becomes 65531.
			seq = seq + 65536;

			/***************** Check if the packet was allready received *********************/
			boolean match = false;

			// Duplicates are looked for only in the readable queue; entries already taken through
			// getSeq or getSeqObject no longer count.
			for (index = 0; index < (queueSeqFinal.size()); index++) {
				int tmp = ((Integer) queueSeqFinal.get(index)).intValue();
				if (seq == tmp) {

					match = true;
					break;
				}
			}


			if (!match) {
				/***************** Ordering the packets *********************/

				for (index = 0; index < (queueSeqTmp.size()); index++) {
					int tmp2 = ((Integer) queueSeqTmp.get(index)).intValue();
					// Inserts before the first held number that is larger but within half the
					// 16-bit range, so with 65600 held, 65598 goes before it, while a number
					// smaller by 32768 or more does not and is appended as a wrap.
					if ((seq < tmp2) && (tmp2 - seq < 32768)) {
						queueSeqTmp.add(index, new Integer(seq));
						queueTmp.add(index, packet);
						numberOfPacketReo++; // count of the totalNumber of
						// out of order packets
						allNumberOfPacketReo++;
						match = true;

						break;
					} else if (seq == tmp2) {
						match = true;
						break;
					}

				}

				/****************** Add last in the queue **********************/
				if (!match) {
					queueSeqTmp.addLast(new Integer(seq));
					queueTmp.addLast(packet);
				}

			}

			/****************** Check the tmp queue > MAX_BUFFER *****************/
			if (queueTmp.size() == MAX_BUFFER) {
				while (!queueTmp.isEmpty()) {
					queueFinal.addLast(queueTmp.removeFirst());
				}
				while (!queueSeqTmp.isEmpty()) {
					queueSeqFinal.addLast(queueSeqTmp.removeFirst());

				}
				queueTmp.clear();
				queueSeqTmp.clear();
			}

			// True only when the packet was appended at the tail; duplicates and packets slotted
			// ahead of a held one both return false.
			return !match;
		}

		/**
		 * return true if the packet is not allready received
		 */
		public synchronized boolean checkSeq(int seq) {

			/* ********** Add 65536 in case of negative seq ************** */

			seq = seq + 65536;

			/* ************* To init previous seq ****************** */

			if (sequence == 0) {
				// The first packet only sets the reference number and is counted neither as
				// received nor as expected.
				sequence = seq; // init of the first sequence number
			} else if (seq == sequence) { // check if the sequence number is
				// twice
				return false; // or more
			} else if ((seq < sequence) && (sequence - seq < MAX_NUMBER_SEQ)) // == out of
			// order
			{
				// A late packet within MAX_NUMBER_SEQ behind the reference is counted as received
				// without moving the reference, which can make received exceed expected.
				numberOfPacketRcv++;
				totalNumberOfPacketRcv++;
			} else {
				/* *** large backward jump *** */
				if ((sequence - seq) > MAX_NUMBER_SEQ) {
					// A backward jump larger than MAX_NUMBER_SEQ, such as a wrap from 65535 to 0
					// (131071 to 65536), counts as one expected packet.
					numberOfPacketExp++;
				} else if (seq > sequence) {
					// update totalNumberOfPacketSeqLost
					totalPacketseqLost += seq - sequence - 1;

					// A forward gap counts every skipped number as lost; from 65636 to 65639 adds
					// 2 lost and 3 expected.
					numberOfPacketExp = seq - sequence + numberOfPacketExp;
				} else {
					// update totalNumberOfPacketSeqLost
					totalPacketseqLost += 65536 - (sequence - seq);

					// Reached only when the new number is exactly MAX_NUMBER_SEQ behind the
					// reference.
					numberOfPacketExp = 65536 - (sequence - seq) + numberOfPacketExp;
				}

				// update the byte and packet count
				numberOfPacketRcv++;
				totalNumberOfPacketRcv++;						
				sequence = seq;

				/***************** Reset *********************/
				if (numberOfPacketRcv > MAX_NUMBER_PACKETS)
				{
					// Once more than MAX_NUMBER_PACKETS packets are received, the windowed
					// counters restart, while the running totals continue.
					numberOfPacketExp = 0;
					numberOfPacketRcv = 0;
				}

				/**************** check loss of one packet **********************/
				totalPacketseqLostTmp = numberOfPacketExp - numberOfPacketRcv;

				/***************** Reset *********************/

				if (totalNumberOfPacketRcv >= 2.0e32)
					totalNumberOfPacketRcv = 0;
				if (totalPacketseqLost >= 2.0e32)
					totalPacketseqLost = 0;
			}
			return true;

		}

		/***** to get the number of packet lost by session *************/
		final synchronized long getLossPacketNbr() {
			// update the lost packet
			long result = numberOfPacketExp - numberOfPacketRcv;
			// Clamped at 0 because late packets can push received above expected.
			if (result >= 0)
				return result;
			return 0;
		}

		final synchronized Object getObject() {

			Object result = null;
			// When no packet is ready, the sequence queue is cleared as well, keeping the two
			// final queues from drifting apart.
			if (queueFinal.isEmpty()) {
				queueSeqFinal.clear();
			} else {
				result = queueFinal.removeFirst();

			}

			return result;
		}

		final synchronized double getPacketLoss() {
			// update the lost packet
			if (numberOfPacketExp != 0 && numberOfPacketRcv > 10) {
				// Recomputed only after more than 10 packets are received; for example 100
				// expected and 95 received gives 5.0, otherwise the previous value is returned.
				lostNow = (double) ((double) 100 * (double) (numberOfPacketExp - numberOfPacketRcv)
						/ (double) numberOfPacketExp);
			}
			return lostNow;
		}

		final synchronized long getReceivedPacket() {
			if (numberOfPacketRcv >= 0)
				return numberOfPacketRcv;
			return 0;
		}

		final synchronized Object getSeqObject() {

			Object result = null;
			// Mirrors getObject: an empty sequence queue also empties the packet queue.
			if (queueSeqFinal.isEmpty()) {
				queueFinal.clear();
			} else {
				result = queueSeqFinal.removeFirst();
			}
			return result;
		}

		final synchronized int getSeqValue() {

			Object result = null;
			int resultFinal = 0;
			if (queueSeqFinal.isEmpty()) {
				queueFinal.clear();
			} else {
				result = queueSeqFinal.removeFirst();
				if (result != null)
					resultFinal = (Integer) result;
				// The lost flag is set when the popped number repeats the previously popped one,
				// and cleared otherwise.
				if (lastSeq == resultFinal)
					lostPacket = true;
				else
					lostPacket = false;
				lastSeq = resultFinal;
			}
			return resultFinal;
		}

		final synchronized long getTotalLossPacketNbr() {
			return totalPacketseqLost;
		}

		final synchronized long getTotalReceivedPacket() {
			return totalNumberOfPacketRcv;
		}

		final synchronized void initLossPacket() {
			numberOfPacketExp = 0;
			numberOfPacketRcv = 0;
		}

		final synchronized boolean isLostPacket() {
			return lostPacket;
		}

	}

}
