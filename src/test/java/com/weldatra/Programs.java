package com.weldatra;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * What the program tests share: running a program's main (in this JVM or in a child JVM),
 * the databases of stubs/services and the page folder of the web stand-in.
 */
public class Programs {
	public static final String WEB = "src/test/resources/web";

	/** Runs main in this JVM and returns what it printed. */
	public static String run(Class<?> mainClass, String... args) throws Exception {
		// System.out is global. Output from other threads during the call is captured too, and
		// anything printed after main returns goes to the restored stream.
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			Method main = mainClass.getMethod("main", String[].class);
			// A main that calls System.exit ends this JVM as well; runChild runs it in its own. A
			// main that throws arrives wrapped in InvocationTargetException.
			main.invoke(null, (Object) args);
		} finally {
			// Restored even when main throws, so later tests print normally.
			System.setOut(old);
		}
		String printed = out.toString("UTF-8");
		// Echoed so the captured output still shows in the test log.
		old.print(printed);
		return printed;
	}

	/**
	 * Runs main in a child JVM, as stubs/run does, until it prints a line holding untilLine
	 * (or ends); then stops it and returns what it printed.
	 */
	public static String runChild(String untilLine, long timeoutSeconds, String mainClass, String... args) throws Exception {
		return runChildIn(null, untilLine, timeoutSeconds, mainClass, args);
	}

	/** As runChild, with dir as the working folder (for a program that opens fixed relative paths), if not null. */
	public static String runChildIn(File dir, String untilLine, long timeoutSeconds, String mainClass, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + "/bin/java");
		cmd.add("-Dfile.encoding=UTF-8");
		// jdk.net.hosts.file makes the child resolve host names through stubs/hosts.
		cmd.add("-Djdk.net.hosts.file=" + new File("stubs/hosts").getAbsolutePath());
		// Made absolute because the child may run in another folder (dir). The classpath entries
		// below are made absolute for the same reason.
		cmd.add("-Dsqlserver.dir=" + new File(System.getProperty("sqlserver.dir", "target/sqlserver")).getAbsolutePath());
		cmd.add("-Dsqlserver.schema=" + new File(System.getProperty("sqlserver.schema", "src/main/sql/sqlserver")).getAbsolutePath());
		cmd.add("-cp");
		StringBuilder cp = new StringBuilder();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			cp.append(cp.length() > 0 ? File.pathSeparator : "").append(new File(entry).getAbsolutePath());
		}
		cmd.add(cp.toString());
		cmd.add(mainClass);
		for (String arg : args) cmd.add(arg);
		// stderr is merged into stdout, so the one reader drains both and the child cannot block
		// on a full error pipe.
		final Process process = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		// StringBuffer, as the reader thread appends while this thread reads.
		final StringBuffer printed = new StringBuffer();
		final String marker = untilLine;
		// Reads on its own thread so the join below can time out. The reader stops at the first
		// line holding the marker, or at end of output.
		Thread reader = new Thread() {
			public void run() {
				try {
					BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
					String line;
					while ((line = in.readLine()) != null) {
						System.out.println(line);
						printed.append(line).append('\n');
						if (marker != null && line.contains(marker)) break;
					}
				} catch (Exception e) {
				}
			}
		};
		reader.start();
		// A timeout of 0 waits without limit, as Thread.join(0) does.
		reader.join(timeoutSeconds * 1000);
		// The child is stopped whether it printed the marker, ended, or timed out. The returned
		// text does not tell which.
		process.destroy();
		process.waitFor(10, TimeUnit.SECONDS);
		return printed.toString();
	}

	/**
	 * Each call opens a new connection. sql and rows close the one they are given.
	 */
	public static Connection mysql(String database) throws Exception {
		Class.forName("com.mysql.jdbc.Driver");
		return DriverManager.getConnection("jdbc:mysql://localhost/" + database
				+ "?useUnicode=true&characterEncoding=UTF-8", "root", "");
	}

	public static Connection sqlserver(String database) throws Exception {
		Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
		return DriverManager.getConnection("jdbc:sqlserver://localhost:1433;databaseName=" + database, "sa", "");
	}

	/** Runs each statement on the connection, then closes it. */
	public static void sql(Connection con, String... statements) throws Exception {
		try {
			Statement stmt = con.createStatement();
			// Stops at the first failing statement; the rest do not run, and the connection is
			// closed anyway.
			for (String sql : statements) stmt.execute(sql);
			stmt.close();
		} finally {
			con.close();
		}
	}

	/** The rows of a query, one a line, their columns joined by '|'; then closes the connection. */
	public static String rows(Connection con, String query) throws Exception {
		try {
			ResultSet rs = con.createStatement().executeQuery(query);
			StringBuilder rows = new StringBuilder();
			while (rs.next()) {
				// A NULL column appears as the text "null", e.g. "gone|daumblog|null|D".
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) rows.append(i > 1 ? "|" : "").append(rs.getString(i));
				rows.append('\n');
			}
			return rows.toString();
		} finally {
			con.close();
		}
	}

	/** Writes a file (a page of the web stand-in, a config, an input) and its folders. */
	public static File write(String path, String content) throws Exception {
		return write(path, content.getBytes("UTF-8"));
	}

	public static File write(String path, byte[] content) throws Exception {
		File file = new File(path);
		// A bare file name has no parent folder to create.
		if (file.getParentFile() != null) file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		out.write(content);
		out.close();
		return file;
	}

	/** A page of the web stand-in: host, then path with its query as the URL has it. */
	public static File page(String host, String pathAndQuery, String content) throws Exception {
		// The query is part of the file path: page("blog.naver.com", "sampleuser", ...) writes
		// web/blog.naver.com/sampleuser.
		return write(WEB + "/" + host + "/" + pathAndQuery, content);
	}
}
