package com.braroto.sdk.gandalf;

import java.io.File;

/**
 * @description 整个文件上传（uploadType为0）
 */
public class WholeFile extends BaseFile {
	/**
	 * @param filePath 文件路径
	 * @return 整个文件上传所用的baseFile
	 */
	public static BaseFile createFile(String filePath)
	{
		WholeFile result = new WholeFile();
		// The path is not checked here; a missing file gives Length 0.
		result.file = new File(filePath);
		return result;
	}
}
