package ru.bm.transport.result;

/**
 * Пункт бокового меню: заголовок и иконка. Счётчик (код) не показывается.
 */
public final class SideMenuItem
{
	// Заголовок
	private String value;
	// Идентификатор ресурса иконки
	private int number;
	// Показывать ли счётчик
	private boolean flag = false;
	// Текст счётчика
	private String code = "0";

	public SideMenuItem(String value, int number)
	{
		this.value = value;
		this.number = number;
	}

	public final String getValue()
	{
		return value;
	}

	public final int getNumber()
	{
		return number;
	}

	public final boolean getFlag()
	{
		return flag;
	}

	public final String getCode()
	{
		return code;
	}
}
