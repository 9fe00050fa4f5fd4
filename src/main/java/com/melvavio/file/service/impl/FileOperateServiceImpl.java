/*
 * Stores uploaded files by copying them into the directory named by storeFilePath, and opens
 * stored files for reading by name. upload creates that directory if needed, copies each file
 * under its own base name and returns the names in input order. download looks up the requested
 * name in the same directory. setStoreFilePath must run before either call, and copy failures and
 * missing files surface as ScubeBizException.
 */
package com.melvavio.file.service.impl;

import com.melvavio.file.service.FileOperateService;
import com.melvavio.scube.exception.ScubeBizException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

/**
 * 文件管理: 文件存放在 storeFilePath 目录
 */
public class FileOperateServiceImpl implements FileOperateService {

	private String storeFilePath;

	@Override
	public Object upload(List<File> fileList, Map<String, String> params) {
		// Creates missing parent directories as well; an existing directory is left as it is.
		File storeDir = new File(storeFilePath);
		storeDir.mkdirs();
		List<String> names = new ArrayList<String>();
		for (File file : fileList) {
			try {
				// REPLACE_EXISTING makes a later upload of the same name overwrite the earlier
				// copy instead of failing, so duplicate names in one list keep the last file.
				Files.copy(file.toPath(), new File(storeDir, file.getName()).toPath(),
						StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				throw new ScubeBizException("文件【" + file.getName() + "】保存失败: " + e.getMessage());
			}
			// Only reached after a successful copy; the first failure aborts the remaining files.
			names.add(file.getName());
		}
		return names;
	}

	@Override
	public InputStream download(Map<String, String> params) {
		// FilenameUtils.getName keeps only the last path segment, so "../x.txt" becomes "x.txt"
		// and the name is resolved directly within storeFilePath.
		String fileName = FilenameUtils.getName(params.get("fileName"));
		try {
			// The caller owns the returned stream and must close it; a missing file or any other
			// failure becomes the not-found ScubeBizException.
			return new FileInputStream(new File(storeFilePath, fileName));
		} catch (Exception e) {
			throw new ScubeBizException("文件【" + fileName + "】不存在");
		}
	}

	public void setStoreFilePath(String storeFilePath) {
		this.storeFilePath = storeFilePath;
	}
}
