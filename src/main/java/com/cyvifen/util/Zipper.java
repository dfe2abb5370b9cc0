/*
 * Compresses the given files into one zip archive held wholly in memory and returns it as a byte
 * stream, so every file is read and compressed before the caller gets the first byte.
 */
package com.cyvifen.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips files in memory, one entry per file under its own name.
 */
public class Zipper {

	private File[] files;

	public Zipper(File[] files) {
		this.files = files;
	}

	public InputStream getCompressedInputStream() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		byte[] buffer = new byte[1024];
		for (int i = 0; i < files.length; i++) {
			// Entries are named by getName() alone, so folders are flattened; ZipOutputStream
			// throws a ZipException if two files give the same entry name.
			zip.putNextEntry(new ZipEntry(files[i].getName()));
			InputStream in = new FileInputStream(files[i]);
			int len;
			while ((len = in.read(buffer, 0, buffer.length)) != -1)
				zip.write(buffer, 0, len);
			in.close();
			zip.closeEntry();
		}
		// The archive is only complete after close() writes its central directory, so the bytes
		// are copied out after it.
		zip.close();
		return new ByteArrayInputStream(bytes.toByteArray());
	}
}
