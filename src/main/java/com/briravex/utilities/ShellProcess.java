package com.briravex.utilities;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * A shell process of the device, kept open from connect to disconnect, that runs commands one
 * after another.
 */
public class ShellProcess {
	public enum RootMode { ROOT_NOT_NEEDED }

	private static final String END_MARKER = "--end-of-command--";

	private Process iProcess = null;
	private Writer iInput;
	private BufferedReader iStandardOutput;
	private BufferedReader iErrorOutput;

	public ShellProcess(Context context, RootMode mode) {}

	public boolean connect() {
		try {
			iProcess = new ProcessBuilder("sh").start();
			iInput = new OutputStreamWriter(iProcess.getOutputStream());
			iStandardOutput = new BufferedReader(new InputStreamReader(iProcess.getInputStream()));
			iErrorOutput = new BufferedReader(new InputStreamReader(iProcess.getErrorStream()));
			return true;
		} catch (Exception e) {
			LogUtilities.show(this, e);
			iProcess = null;
			return false;
		}
	}

	public void disconnect() {
		if (iProcess != null) iProcess.destroy();
		iProcess = null;
	}

	/**
	 * Null while the shell is not connected.
	 */
	public ShellProcessExecutor getShellProcessExecutor() { return (iProcess != null) ? new ShellProcessExecutor() : null; }

	/**
	 * Reads one output up to the marker that the shell echoes after each command, which ends the
	 * last line of an output that has no newline at its end. Returns the output and what follows
	 * the marker on its line.
	 */
	private static String[] read(BufferedReader reader) throws IOException {
		StringBuilder output = new StringBuilder();
		String line;
		int marker = -1;
		while (((line = reader.readLine()) != null) && ((marker = line.indexOf(END_MARKER)) < 0)) output.append((output.length() > 0) ? "\n" : "").append(line);
		if (marker > 0) output.append((output.length() > 0) ? "\n" : "").append(line, 0, marker);
		return new String[] { output.toString(), (line == null) ? null : line.substring(marker + END_MARKER.length()) };
	}

	public class ShellProcessExecutor {
		private String iStandardOutputText = null;
		private String iErrorOutputText = null;

		/**
		 * True when the command exits with 0. Its outputs are kept until the next command; an
		 * empty error output reads as null.
		 */
		public boolean execute(String command) {
			try {
				iInput.write(String.format("%s\necho %s$?\necho %s >&2\n", command, END_MARKER, END_MARKER));
				iInput.flush();
				String[] standardOutput = read(iStandardOutput), errorOutput = read(iErrorOutput);
				iStandardOutputText = standardOutput[0];
				iErrorOutputText = errorOutput[0].isEmpty() ? null : errorOutput[0];
				return "0".equals(standardOutput[1]);
			} catch (Exception e) {
				LogUtilities.show(this, e);
				return false;
			}
		}

		public String getErrorOutput() { return iErrorOutputText; }

		public String getStandardOutput() { return iStandardOutputText; }
	}
}
