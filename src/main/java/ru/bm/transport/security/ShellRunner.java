/*
 * Runs a ShellCommand's argument list as a process and returns its standard output, trimmed.
 */
package ru.bm.transport.security;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Выполняет команду оболочки и возвращает её вывод.
 */
public final class ShellRunner
{
	/**
	 * Returns the command's output, or null when it fails or prints nothing.
	 */
	public final String runCommand(ShellCommand shellCommand)
	{
		Process process = null;
		try
		{
			process = new ProcessBuilder(shellCommand.command).start();
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			StringBuilder output = new StringBuilder();
			String line;
			// Standard output is read to its end before waitFor, so the process is not left
			// blocked on a full pipe.
			while ((line = reader.readLine()) != null)
				output.append(line).append('\n');
			reader.close();
			// A non-zero exit code or blank output both give null. trim also drops the final
			// newline added by the loop.
			if (process.waitFor() != 0 || output.toString().trim().length() <= 0)
				return null;
			return output.toString().trim();
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			if (process != null)
				process.destroy();
		}
	}
}
