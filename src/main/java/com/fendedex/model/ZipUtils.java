/*
 * Packs named files into a zip stream, unpacks a zip stream into a directory, and gathers files by
 * name from a directory tree into the path-keyed map that zipFiles takes. The keys that
 * collectFiles builds use '/' separators and are relative to the starting directory. Zipping them
 * and extracting into another directory therefore rebuilds the same layout.
 */
package com.fendedex.model;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ZipUtils {

	private static final Logger logger = LoggerFactory.getLogger(ZipUtils.class);

	/**
	 * 解压 Zip 文件到指定目录
	 * 
	 * @param targetDir 指定目录
	 * @param inputStream 输入流
	 */
	protected static void extractZip(File targetDir, InputStream inputStream) throws IOException {
		byte[] buffer = new byte[1024];
		ZipInputStream zis = new ZipInputStream(inputStream);
		try {
			ZipEntry ze;
			while ((ze = zis.getNextEntry()) != null) {
				FileOutputStream fout = null;
				try {
					// Canonical paths resolve ".." and links before the prefix check below. Adding
					// the separator keeps a sibling such as target2 from passing for target, an
					// entry like ../x is skipped, and so is an entry that resolves to targetDir
					// itself.
					File file = new File(targetDir, ze.getName());
					// 跳过解压到目标目录之外的条目
					if (!file.getCanonicalPath().startsWith(targetDir.getCanonicalPath() + File.separator)) {
						logger.warn("file restore fail:{} {}", targetDir, ze.getName());
						continue;
					}
					// A directory entry only makes its folder, so the files under it can be written.
					if (ze.isDirectory()) {
						file.mkdirs();
						continue;
					}
					// 如存在，删除原目标文件
					if (file.exists()) {
						// An existing file is deleted and created again, not overwritten in place.
						file.delete();
					}
					// 如压缩包中文件夹不存在则创建
					if (!file.getParentFile().exists()) {
						file.getParentFile().mkdirs();
					}
					file.createNewFile();

					fout = new FileOutputStream(file);

					// 解压写入
					while (true) {
						// ZipInputStream.read stops at the end of the current entry, so this loop
						// copies just one entry.
						int readBytes = zis.read(buffer);
						if (readBytes <= 0) {
							break;
						}

						fout.write(buffer, 0, readBytes);
					}

					logger.debug("write file:{} {}", targetDir, ze.getName());

				} catch (Exception e) {
					// A failure on one entry is logged and extraction goes on with the next; the
					// finally block closes that entry's output either way.
					logger.warn("file restore fail:{} {}", targetDir, ze.getName());
					logger.warn("Exception", e);
				} finally {
					if (fout != null) {
						fout.close();
					}
				}
			}
		} catch (IOException ex) {
			// Errors from reading the archive itself are logged and rethrown to the caller.
			logger.warn("Exception", ex);
			throw ex;
		}
	}

	protected static void zipFiles(final Map<String, File> files, OutputStream outputStream) throws IOException {
		ZipOutputStream zipOut = new ZipOutputStream(outputStream);
		byte[] buffer = new byte[1024];
		for (Map.Entry<String, File> entry : files.entrySet()) {
			// Each map key becomes the entry name as given, and the map's iteration order fixes
			// the entry order.
			ZipEntry ze = new ZipEntry(entry.getKey());
			zipOut.putNextEntry(ze);

			FileInputStream fis = new FileInputStream(entry.getValue());
			while (true) {
				int readBytes = fis.read(buffer);
				if (readBytes < 0) {
					break;
				}
				zipOut.write(buffer, 0, readBytes);
			}

			fis.close();
			zipOut.closeEntry();
		}
		// Closing the ZipOutputStream writes the archive's closing directory and also closes the
		// caller's stream.
		zipOut.close();
	}

	/**
	 * 递归搜索保存文件
	 * 
	 * @param currentPath 当前路径
	 * @param file 文件
	 * @param files 文件列表
	 * @param filters 文件过滤
	 */
	protected static void collectFiles(String currentPath, File file, final Map<String, File> files, String[] filters) {
		logger.debug("file match:{}", file.getName());

		if (file.isDirectory()) {
			// 上层文件路径
			String upperPath = null;

			// A null path marks the starting directory, whose own name is left out of the keys,
			// and "" marks its direct children. Example: starting at save/ with save/data/a.dat
			// gives the key data/a.dat.
			if (currentPath == null) {
				upperPath = "";
			} else if (currentPath.equals("")) {
				upperPath = file.getName();
			} else {
				upperPath = currentPath + "/" + file.getName();
			}

			File[] fileList = file.listFiles();
			for (File curFile : fileList) {
				collectFiles(upperPath, curFile, files, filters);
			}
		} else {
			// Files are matched by bare name against filters, which must be sorted for
			// binarySearch; directories are always descended into.
			if (Arrays.binarySearch(filters, file.getName()) >= 0) {
				String key;
				if (currentPath == null || currentPath.equals("")) {
					key = file.getName();
				} else {
					key = currentPath + "/" + file.getName();
				}
				files.put(key, file);
			} else {
				logger.info("not save file:{}", file.getPath());
			}
		}
	}
}
