/*
 * Abstract attribute filter that matches one string value. Its constructor is private, so only the
 * nested classes can extend it. test walks the attribute names in order and stops at the first
 * name whose value set is non-empty. It then compares only the first element that set's iterator
 * returns, for example names mail, email with map {mail: {}, email: {x}} compares x. It returns
 * false when no name has a value.
 */
package de.priritor.atlasuser.impl.user;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class StringAttributeFilter
		extends AbstractAttributeFilter
{
	private final String compareToValue;

	private StringAttributeFilter(String compareToValue, @Nonnull String... attributeNames)
	{
		super(attributeNames);
		this.compareToValue = compareToValue;
	}

	@Override
	public List<String> getAttributeNames()
	{
		return this.attributeNames;
	}

	protected abstract boolean test(@Nullable String attributeValue, String compareToValue);

	@Override
	public boolean test(Map<String, Set<String>> valueMap)
	{
		for (String key : this.getAttributeNames()) {
			Set<String> values = valueMap.get(key);
			if (values != null && values.isEmpty() == false) {
				return this.test(values.iterator().next(), this.compareToValue);
			}
		}
		return false;
	}

	public static class EqualsStringAttributeFilter
			extends StringAttributeFilter
	{

		public EqualsStringAttributeFilter(String compareToValue, @Nonnull String... attributeNames)
		{
			super(compareToValue, attributeNames);
		}

		@Override
		public boolean test(@Nullable String attributeValue, String compareToValue)
		{
			if (attributeValue == null) {
				return false;
			}
			// Case-sensitive exact comparison; a null attribute value never matches.
			return attributeValue.equals(compareToValue);
		}

	}

}
