/*
 * Holds a side-menu entry's title and icon resource id, fixed at construction.
 */
package ru.bm.transport.result;

/**
 * Пункт бокового меню: заголовок и иконка. Счётчик не показывается.
 */
public final class SideMenuItem
{
	// Заголовок
	private String title;
	// Идентификатор ресурса иконки
	private int icon;
	// Показывать ли счётчик
	private boolean counterVisible = false;
	// Текст счётчика
	private String counter = "0";

	public SideMenuItem(String title, int icon)
	{
		this.title = title;
		this.icon = icon;
	}

	public final String getTitle()
	{
		return title;
	}

	public final int getIcon()
	{
		return icon;
	}

	/**
	 * No member changes counterVisible, so this always returns false, and getCounter always
	 * returns "0".
	 */
	public final boolean isCounterVisible()
	{
		return counterVisible;
	}

	public final String getCounter()
	{
		return counter;
	}
}
