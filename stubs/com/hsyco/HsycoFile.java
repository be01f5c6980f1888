/*
 * Stand-in for the server's file access: a file under the server's folder, or, where there is
 * none, the resource of the same path that the plug-in ships on its class path.
 */
package com.hsyco;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;

public class HsycoFile {
	private final File file;

	public HsycoFile(String dir, String name) {
		file = new File(dir, name);
	}

	public byte[] getBytes() throws Exception {
		if (file.isFile()) return Files.readAllBytes(file.toPath());
		String resource = file.getPath().replace(File.separatorChar, '/');
		try (InputStream in = HsycoFile.class.getClassLoader().getResourceAsStream(resource)) {
			if (in == null) throw new FileNotFoundException(resource);
			return in.readAllBytes();
		}
	}
}
