/*
 * Rejects an edit when the text it would produce can no longer match the pattern set by
 * setPattern. Until a pattern is set, every edit passes.
 */
package ru.bm.transport.security;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Фильтр ввода по шаблону: пропускает текст, который совпадает с шаблоном
 * или ещё может с ним совпасть при дальнейшем вводе.
 */
public final class PatternInputFilter implements InputFilter
{
	// Шаблон
	Pattern pattern = null;

	public final void setPattern(String regex)
	{
		pattern = Pattern.compile(regex);
	}

	@Override
	public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
	{
		// Удаление не проверяем
		if (pattern == null || end <= start)
			return null;

		// The candidate text is the part before the edit, then the inserted text, then the part
		// after the replaced range.
		String def = dest.subSequence(0, dstart).toString();
		String added = source.subSequence(start, end).toString();
		String after = dest.subSequence(dend, dest.length()).toString();

		// Example with \d{3}: "12" fails matches but hits the end, so it is kept. "1a" fails at
		// the letter with hitEnd false, so "" is returned and the insertion is dropped.
		Matcher matcher = pattern.matcher(def + added + after);
		// Совпадение целиком или начало совпадения (ввод кончился раньше шаблона)
		if (matcher.matches() || matcher.hitEnd())
			return null;

		return "";
	}
}
