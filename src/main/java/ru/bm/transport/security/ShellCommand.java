/*
 * Each constant holds the argument list that ProcessBuilder runs, with the program name first.
 */
package ru.bm.transport.security;

/**
 * Команды оболочки для ShellRunner.
 */
public enum ShellCommand
{
	// Поиск бинарника su: печатает путь, если он найден
	check_su_binary(new String[] { "which", "su" });

	final String[] command;

	ShellCommand(String[] command)
	{
		this.command = command;
	}
}
