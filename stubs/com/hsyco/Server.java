/*
 * Stand-in for the home-automation server's part in a run: it loads the plug-in and starts it,
 * prints what the plug-in logs and sets (see ServerApi), and passes each typed line to the
 * plug-in's web UI callbacks:
 *   submit <uid> name=value&name=value...   a form submit (values URL-encoded)
 *   <request> [parameters]                  a request; its answer is printed
 *   quit                                    stops the server
 */
package com.hsyco;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.HashMap;

public class Server {

	public static void main(String[] args) throws Exception {
		Class<?> plugin = Class.forName(args.length > 0 ? args[0] : "plugins.wsmeasure.user");
		Method request = plugin.getMethod("userRequest", String.class, String.class, String.class);
		Method submit = plugin.getMethod("userSubmit", String.class, String.class, HashMap.class);
		plugin.getMethod("startup").invoke(null);
		System.out.println("SERVER STARTED");

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		String line;
		while ((line = in.readLine()) != null) {
			line = line.trim();
			if (line.length() == 0) continue;
			if (line.equals("quit")) System.exit(0);
			String[] words = line.split("\\s+", 3);
			try {
				if (words[0].equals("submit")) {
					HashMap<String, String> fields = new HashMap<String, String>();
					if (words.length > 2) for (String pair : words[2].split("&")) {
						String[] nv = pair.split("=", 2);
						fields.put(URLDecoder.decode(nv[0], "UTF-8"), nv.length > 1 ? URLDecoder.decode(nv[1], "UTF-8") : "");
					}
					submit.invoke(null, "console", words.length > 1 ? words[1] : "", fields);
					System.out.println("SUBMITTED");
				} else {
					String[] req = line.split("\\s+", 2);
					System.out.println("ANSWER " + request.invoke(null, "console", req[0], req.length > 1 ? req[1] : ""));
				}
			} catch (InvocationTargetException e) {
				System.out.println("FAILED " + e.getCause());
			}
		}
		// Without a console the server goes on running until it is stopped.
		Thread.currentThread().join();
	}
}
