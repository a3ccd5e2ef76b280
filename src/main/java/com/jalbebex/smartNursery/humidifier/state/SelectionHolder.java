/*
 * Holds one mutable int selection, which is -1 until setSelected is called.
 */
package com.jalbebex.smartNursery.humidifier.state;

public class SelectionHolder {
	private int selected = -1;

	public int getSelected() {
		return selected;
	}

	public void setSelected(int selected) {
		this.selected = selected;
	}
}
