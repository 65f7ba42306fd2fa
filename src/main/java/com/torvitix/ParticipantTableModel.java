/*
 * Exposes the members of the session's audio stream as table rows. Every call re-reads the member
 * collection into a fresh array and indexes it by row, so rows follow the collection's iteration
 * order at that moment. Column 2 is the only editable column, and edits to it write the enabled
 * flag back to the queue.
 */
package com.torvitix;

/**
 * Table model listing the queues of the session's audio stream.
 */
public class ParticipantTableModel extends TableModelBase {
	String [] columnNames = {TextResources.insert("", 272), TextResources.insert("", 216), ResourceLookup.valueOf(348, "")};
	VoiceController session;

	public ParticipantTableModel(VoiceController session) {
		this.session = session;
	}

	@Override
	public int getRowCount() { return session.getAudioStream().getMemberCount(); }
	@Override
	public int getColumnCount() { return columnNames.length; }
	@Override
	public String getColumnName(int index) { return columnNames[index]; }

	@Override
	public boolean isCellEditable(int row, int col) {
		return col >= 2;
	}

	public PacketQueue getQueue(int row) {
		Object [] v = session.getAudioStream().getMemberCollection().toArray();
		// A row past the end of the current members yields null instead of an index exception.
		if (v.length <= row) return null;
		return (PacketQueue) v[row];
	}

	@Override
	public Object getValueAt(int row, int col) {
		Object [] v = session.getAudioStream().getMemberCollection().toArray();
		Object out;
		if (v.length <= row) out = null;
		else {
			// Column 0 shows the name. Column 1 shows a prefix followed by the limit in hex, so a
			// limit of 255 shows as "ff" after the prefix. Column 2 shows the enabled flag as a
			// Boolean.
			PacketQueue m = (StreamItem) v[row];
			if (col == 0) out = m.name;
			else if (col == 1) out = TextResources.insert("", 130) + Long.toHexString(m.limit);
			else if (col == 2) out = new Boolean(m.enabled);
			else out = null;
		}
		
		return out;
	}

	/**
	 * The type is taken from row 0's value, so column 2 reports Boolean.
	 */
	@Override
	public Class getColumnClass(int col) { return getValueAt(0, col).getClass(); }

	@Override
	public void setValueAt(Object value, int row, int col) {
		Object [] v = session.getAudioStream().getMemberCollection().toArray();
		if (v.length <= row) return;
		PacketQueue m = (PacketQueue) v[row];
		// Writes to other columns are ignored. The cell-updated event fires only after the flag
		// has changed.
		if (col == 2) {
			m.enabled = ((Boolean) value).booleanValue();
			fireCellUpdated(row, col);
		}
	}
}
