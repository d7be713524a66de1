/*
 * Creates one temporary install folder per JVM and writes a registry file there that names the
 * folder as the install path and holds the ports, login UUID, admin account and version values. It
 * then sets rps.native.home and loads the native library. Later calls return the same folder, and
 * file() resolves the program's paths against it.
 */
package com.ca.arcflash.rps;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.UUID;

/**
 * One install folder per test JVM, laid out as bin/start-rps.sh lays it out: the native
 * stand-in's home (rps.native.home) with its registry file, which points the install path here.
 * Call {@link #init()} before the first call into the program.
 */
public final class RPSTestHome {
	public static final String ROOT = "SOFTWARE\\RPS";
	/**
	 * Random per JVM, so each test run registers under a fresh UUID.
	 */
	public static final String LOGIN_UUID = UUID.randomUUID().toString();
	public static final String ADMIN_USER = "administrator";
	public static final String ADMIN_PASSWORD = "secret";
	private static File home;

	private RPSTestHome() {
	}

	public static synchronized File init() {
		// With the method synchronized, this check makes the folder creation, registry writing and
		// library load happen once, even when several test classes call in at the same time.
		if (home != null)
			return home;
		try {
			home = Files.createTempDirectory("rps-home").toFile();
			PrintWriter reg = new PrintWriter(new File(home, "registry.txt"), "UTF-8");
			// Each line takes the form key|name|value, with the key's parts joined by backslashes
			// under ROOT.
			reg.println(ROOT + "\\InstallPath|Path|" + home.getPath() + "/");
			reg.println(ROOT + "\\WebService|Port|8014");
			reg.println(ROOT + "\\WebService|URL|http://localhost:8014/");
			reg.println(ROOT + "|GUID|" + LOGIN_UUID);
			// The system property rps.test.transport overrides the port, and 18610 is used
			// otherwise.
			reg.println(ROOT + "\\RPSReplication|ReplicationTransportPort|" + System.getProperty("rps.test.transport", "18610"));
			reg.println(ROOT + "|AdminUser|" + ADMIN_USER);
			reg.println(ROOT + "|AdminPassword|" + ADMIN_PASSWORD);
			for (String v : new String[] { "Major|7", "Minor|0", "Build|1", "UpdateVersionNumber|0" })
				reg.println(ROOT + "\\Version|" + v); // this build's version, read by peers
			reg.close();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		// The registry is written first, then this property is set, and only then is the library
		// loaded.
		System.setProperty("rps.native.home", home.getPath());
		System.loadLibrary("RPSNativeFacade");
		return home;
	}

	/** A file under the install folder, named as the program names it (backslashes and all). */
	public static File file(String nameUnderHome) {
		return new File(init(), nameUnderHome);
	}
}
