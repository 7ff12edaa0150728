package com.rentara.itens.updater;

/**
 * Event carrying the value UpdaterFragment passes to ItensDevice.getDevice to select the device
 * offered an update.
 */
public class UpdateRequestEvent {
	public int value = -1;
	
	public UpdateRequestEvent(int value) {
		this.value = value;
	}
}
