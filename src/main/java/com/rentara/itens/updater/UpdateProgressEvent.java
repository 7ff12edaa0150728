package com.rentara.itens.updater;

/**
 * Event carrying a firmware update progress value that UpdaterFragment shows on its ring.
 */
public class UpdateProgressEvent {
	public float value = 0;
	
	public UpdateProgressEvent(float value) {
		this.value = value;
	}
}
