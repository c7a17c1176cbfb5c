/*
 * Command-line demo that uploads the file named by the first argument, or a built-in path, and
 * prints the token, progress and final result from the callback.
 */
package com.braroto.sdk.gandalf;

import java.io.IOException;

public class testGandalf {
	public static void main(String[] args) throws IOException
	{
        sdsupload sds = sdsupload.create("YOUR_USER_UNIQUE", "YOUR_SECRET_KEY");
        
        BlockCallback bcb = new BlockCallback(){
			@Override
			public void handleInit(String strToken) {
				System.out.println(String.format("token = %s", strToken));
			}
			@Override
			public void handleComplete(int code, String message) {
				System.out.println(String.format("%d, %s", code, message));
			}
			@Override
			public void handleProgress(double progress, double rate) {
				System.out.println(String.format("%f, %f", progress, rate));
			}
        };
        sds.tryUpload(args.length > 0 ? args[0] : "/Users/demo/Downloads/videos/16年级.wmv", "192.168.253.2", "0", bcb);
        // tryUpload returns at once, so reading stdin keeps main waiting for input while the
        // upload threads run.
        System.in.read();
	}
}
