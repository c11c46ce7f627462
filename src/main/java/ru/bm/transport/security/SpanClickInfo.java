/*
 * Carries the Object[] of spans that LinkTouchMovementMethod found under the finger; callers of
 * getSpan cast it back.
 */
package ru.bm.transport.security;

/**
 * Сведения о нажатии на ссылку: найденные под пальцем объекты разметки.
 */
public final class SpanClickInfo
{
	// Массив объектов разметки (Object[])
	private final Object span;

	SpanClickInfo(Object span)
	{
		this.span = span;
	}

	public final Object getSpan()
	{
		return span;
	}
}
