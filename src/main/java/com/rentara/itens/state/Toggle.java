/*
 * Holds one mutable on/off flag, set from the constructor argument.
 */
package com.rentara.itens.state;

public class Toggle {

	public boolean enabled = false;

	public Toggle(boolean cond) {
		enabled = cond;
	}

}
