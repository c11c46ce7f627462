package ru.bm.transport.security;

import android.widget.TextView;

/**
 * Сведения о нажатии на ссылку: найденные под пальцем объекты разметки и текстовое поле.
 */
public final class SpanClickInfo
{
	// Массив объектов разметки (Object[])
	private final Object span;
	private final TextView textView;

	SpanClickInfo(Object span, TextView textView)
	{
		this.span = span;
		this.textView = textView;
	}

	public final Object getSpan()
	{
		return span;
	}

	public final TextView getTextView()
	{
		return textView;
	}
}
