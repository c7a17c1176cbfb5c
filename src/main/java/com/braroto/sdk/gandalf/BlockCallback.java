/*
 * Receives an upload's token, its final code and message, and progress with rate.
 */
package com.braroto.sdk.gandalf;

public interface BlockCallback {
	void handleInit(String strToken);
	void handleComplete(int code, String message);
	void handleProgress(double progress, double rate);
}
