/*
 * Pairs a connection state with an arbitrary data object through plain getters and setters; the
 * state enum has one value.
 */
package com.bellarex.thermometer.service;

public class Comm {
	commState state_;
	Object data_;
	public enum commState{
		conn_success;
	}
	
	public commState getState() {
		return state_;
	}
	
	
	public void setState(commState state_) {
		this.state_ = state_;
	}
	
	
	public Object getData() {
		return data_;
	}
	
	
	public void setData(Object data_) {
		this.data_ = data_;
	}
	
}
