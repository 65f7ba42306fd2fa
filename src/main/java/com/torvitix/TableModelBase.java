/*
 * Subclasses supply the size, names, types, editability and cell access. fireCellUpdated and
 * refresh are empty hooks a subclass may override.
 */
package com.torvitix;

/**
 * Base of the table models; no view is attached, so changes are not forwarded.
 */
public abstract class TableModelBase {
	public abstract int getRowCount();

	public abstract int getColumnCount();

	public abstract String getColumnName(int index);

	public abstract boolean isCellEditable(int row, int col);

	public abstract Object getValueAt(int row, int col);

	public abstract Class getColumnClass(int col);

	public abstract void setValueAt(Object value, int row, int col);

	public void fireCellUpdated(int row, int col) {
	}

	public void refresh() {
	}
}
