package com.melvavio.file.service;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * 文件管理
 *
 */
public interface FileOperateService {
	
	/**
	 * 上传
	 * @param fileList
	 * @param params
	 * @return
	 */
	public Object upload(List<File> fileList,Map<String,String> params);
	
	/**
	 * 下载
	 * @param params
	 * @return
	 */
	public InputStream download(Map<String,String> params);

}
