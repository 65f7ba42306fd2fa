/*
 * Holds a mutable frame state: a 280-entry history, an 8-entry scratch, a 2×8 table, a 9-entry
 * bank and several short and int scalars, with whole-field and per-element accessors. The
 * constructor allocates the arrays, sets count to 40 and leaves the other scalars zero. Arrays are
 * stored and returned by reference, so every holder of one sees the others' writes. printState
 * writes each field to standard output, with labels fetched from StringTable and ResourceLookup.
 */
package com.torvitix;

public class FrameState
{
	private short[][] table;
	private int phase;
	private short[] history;
	private short[] bank;
	private short level;
	private short shift;
	private short count;
	private int index;
	private short offset;
	private short[] scratch;
	
	/**
	 * The locals shadow the field names, and everything is assigned through the setters; after
	 * this the sizes fixed here are what printState relies on.
	 */
	public FrameState()
	{
		short[] history = new short[280];
		short[] scratch = new short[8];
		short[][] table = new short[2][8];
		short[] bank = new short[9];
		
		this.setHistory(history);
		this.setOffset((short) 0);
		this.setIndex(0);
		this.setPhase(0);
		this.setScratch(scratch);
		this.setTable(table);
		this.setLevel((short) 0);
		this.setCount((short) 40);
		this.setBank(bank);
		this.setShift((short) 0);
	}

	public void setTable(short[][] table) {
		this.table = table;
	}

	public short[] getHistory() {
		return history;
	}

	public void setLevel(short level) {
		this.level = level;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public short getLevel() {
		return level;
	}

	public void setScratch(short[] scratch) {
		this.scratch = scratch;
	}

	public int getPhase() {
		return phase;
	}

	public void setBank(short[] bank) {
		this.bank = bank;
	}

	public void setCount(short count) {
		this.count = count;
	}

	public void setHistory(short[] history) {
		this.history = history;
	}
	
	/**
	 * Returns the live row array; writing into it changes the table itself.
	 */
	public short[] getTableRow(int row) {
		return table[row];
	}
	
	public short[][] getTable() {
		return table;
	}

	public void setShift(short shift) {
		this.shift = shift;
	}

	public short[] getScratch() {
		return scratch;
	}

	public short getShift() {
		return shift;
	}

	public short getCount() {
		return count;
	}

	public void setOffset(short offset) {
		this.offset = offset;
	}

	public int getIndex() {
		return index;
	}

	public short[] getBank() {
		return bank;
	}
	
	/**
	 * The index must lie within the bank array (0 to 8 for the default bank), or an
	 * ArrayIndexOutOfBoundsException is thrown.
	 */
	public short getBankEntry(int i) {
		return bank[i];
	}

	public void setBankEntry(int i, short entry) {
		bank[i] = entry;
	}
	
	public short getOffset() {
		return offset;
	}
	
	/**
	 * The result ends with count in decimal, for example 40 for a freshly built instance.
	 */
	@Override
	public String toString() {
		String s = new String();
		String sub = new String();

		s += sub;
		s += count;

		return s;
	}
	
	public short getHistoryEntry(int i) {
		return history[i];
	}

	public void setHistoryEntry(int i, short entry) {
		history[i] = entry;
	}
	
	/**
	 * Replaces the row reference itself; printState still reads exactly 8 entries from each of
	 * rows 0 and 1.
	 */
	public void setTableRow(int i, short[] row) {
		table[i] = row;
	}

	public short getScratchEntry(int i) {
		return scratch[i];
	}

	public void setScratchEntry(int i, short entry) {
		scratch[i] = entry;
	}

	public void setPhase(int phase) 
	{
		this.phase = phase;
	}

	public void printState() 
	{
		int i;
		
		// Header and scratch
		System.out.println(StringTable.insert("", 15));
		System.out.println(ResourceLookup.valueOf(6, "") + offset);
		System.out.println(ResourceLookup.valueOf(4, "") + index);
		System.out.println(StringTable.insert("", 18) + phase);
		System.out.println(ResourceLookup.valueOf(5, ""));
		for (i = 0; i < scratch.length; i++) 
		{
			System.out.print(i + ResourceLookup.valueOf(202, "") + scratch[i]);
			if (i < scratch.length - 1)
				System.out.print(ResourceLookup.valueOf(194, ""));
		}
		System.out.print("\n");
		
		// Table
		System.out.println(ResourceLookup.valueOf(280, ""));
		// The bounds are fixed at 2 by 8 rather than read from table, matching the sizes the
		// constructor allocates.
		for (i = 0; i < 2; i++) 
		{
			for (int j = 0; j < 8; j++) 
			{
				System.out.print(i + StringTable.insert("", 76) + j
					+ ResourceLookup.valueOf(108, "") + table[i][j]);
				System.out.print(ResourceLookup.valueOf(3, ""));
			}
			System.out.print("\n");
		}
		System.out.print("\n");
		
		// Level, count and bank
		System.out.println(ResourceLookup.valueOf(1927, "") + level);
		System.out.println(StringTable.insert("", 6) + count);
		System.out.println(ResourceLookup.valueOf(5, ""));
		for (i = 0; i < bank.length; i++) 
		{
			System.out.print(i + StringTable.insert("", 3) + bank[i]);
			if (i < bank.length - 1)
				System.out.print(StringTable.insert("", 5));
		}
		System.out.print("\n");

		// Other
		System.out.println(ResourceLookup.valueOf(525, "") + shift);
	}
}
