/*
 * Stand-in for the server's SSH helper, on ganymed-ssh2: a password login, and an scp upload of
 * one local file to a remote path.
 */
package com.hsyco;

import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.SCPClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

public class SSHutil {
	private Connection connection;

	public Connection connect(String host, int port, String user, String password) throws IOException {
		connection = new Connection(host, port);
		connection.connect();
		if (!connection.authenticateWithPassword(user, password)) {
			connection.close();
			throw new IOException("authentication failed for " + user + "@" + host);
		}
		return connection;
	}

	/**
	 * Copies the local file to remotePath (its folder and name); false when the copy fails.
	 */
	public boolean put(String localPath, String remotePath) {
		File local = new File(localPath);
		int slash = remotePath.lastIndexOf('/');
		String dir = slash < 0 ? "." : (slash == 0 ? "/" : remotePath.substring(0, slash));
		try (FileInputStream in = new FileInputStream(local);
				OutputStream out = new SCPClient(connection).put(remotePath.substring(slash + 1), local.length(), dir, "0644")) {
			in.transferTo(out);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public void disconnect() {
		if (connection != null) connection.close();
	}
}
