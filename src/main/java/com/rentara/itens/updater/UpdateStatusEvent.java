package com.rentara.itens.updater;

/**
 * Event carrying an update status code and an optional message; UpdaterFragment acts on codes 3,
 * 4, 5, -1 and -2.
 */
public class UpdateStatusEvent {
	public int status = -1;
	public String message = null;
	
	public UpdateStatusEvent(int status) {
		this.status = status;
	}
	
	public UpdateStatusEvent(int status, String message) {
		this.status = status;
		this.message = message;
	}
}
