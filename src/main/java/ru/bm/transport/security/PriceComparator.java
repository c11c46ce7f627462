/*
 * Orders JSON offers by priceMin. optDouble gives NaN for a missing or unparsable price, and
 * Double.compare sorts NaN last.
 */
package ru.bm.transport.security;

import java.util.Comparator;

import org.json.JSONObject;

/**
 * Сортировка предложений по цене (priceMin, "150.00") по возрастанию.
 */
public final class PriceComparator implements Comparator<JSONObject>
{
	@Override
	public final int compare(JSONObject first, JSONObject second)
	{
		return Double.compare(first.optDouble("priceMin"), second.optDouble("priceMin"));
	}
}
