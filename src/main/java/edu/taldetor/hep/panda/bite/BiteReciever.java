/*
 * Acknowledges every bite at once, gathers bites per object ID in seq order, and when their total
 * length reaches the object's size deserializes it and hands it to each registered receiver.
 */
package edu.taldetor.hep.panda.bite;

import com.torvitix.network.MessageInputStream;

import edu.taldetor.hep.panda.im.Bite;
import edu.taldetor.hep.panda.im.BiteAck;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Puts together objects that arrive in pieces (bites: ID, seq, size = the whole
 * object's length) and hands each whole object to the registered receivers.
 */
public class BiteReciever {
	static final List<BiteObjectReceiver> receivers = new CopyOnWriteArrayList<BiteObjectReceiver>();
	/**
	 * Pieces per object ID, sorted by seq so concatenation follows seq order whatever the arrival
	 * order.
	 */
	private static final Map<Integer, TreeMap<Integer, byte[]>> pending = new HashMap<Integer, TreeMap<Integer, byte[]>>();

	public static void register(BiteObjectReceiver receiver) {
		receivers.add(receiver);
	}

	/** Acknowledges the bite to its sender; when the object is whole, passes it on. */
	public static void processBite(BiteObjectSender sender, Bite bite, String address, int tag, boolean requested) {
		BiteAck ack = new BiteAck();
		ack.ID = bite.ID;
		ack.seq = bite.seq;
		ack.ok = true;
		// The acknowledgement goes out before assembly, so it is sent even if deserialization
		// later fails.
		sender.sendBiteObject(ack);
		ByteArrayOutputStream whole = new ByteArrayOutputStream();
		synchronized (pending) {
			TreeMap<Integer, byte[]> pieces = pending.get(bite.ID);
			if (pieces == null) pending.put(bite.ID, pieces = new TreeMap<Integer, byte[]>());
			// A repeated seq replaces the earlier piece instead of adding length.
			pieces.put(bite.seq, bite.bytes);
			for (byte[] piece : pieces.values()) whole.write(piece, 0, piece.length);
			// The object is rebuilt on every bite; with size 3000 and 1000-byte bites, the first
			// two return early and the third completes it.
			if (whole.size() < bite.size) return;
			pending.remove(bite.ID);
		}
		try {
			// On a deserialization error the trace is printed, no receiver is called, and the
			// pieces are already gone.
			Object o = new MessageInputStream(new ByteArrayInputStream(whole.toByteArray())).readObject();
			for (BiteObjectReceiver receiver : receivers) receiver.gotBiteObject(address, tag, requested, o);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
