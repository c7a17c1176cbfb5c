package com.braroto.sdk.gandalf;

import java.io.File;

/**
 * @description 待上传文件的基本信息
 */
public class BaseFile {
	/**
	 * Null until a factory such as WholeFile.createFile sets it; Name and Length then throw
	 * NullPointerException.
	 */
	File file;

	/**
	 * @return 文件名，作为video_name上报
	 */
	public String Name()
	{
		return file.getName();
	}

	/**
	 * @return 文件大小（字节），作为file_size上报
	 */
	public long Length()
	{
		return file.length();
	}
}
