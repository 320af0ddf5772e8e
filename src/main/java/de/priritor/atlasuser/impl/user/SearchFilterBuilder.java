/*
 * Fluent builder for search criteria. Each setter overwrites its earlier value and returns the
 * builder. build passes every current value to SearchFilterImpl. Criteria that were never set stay
 * null, except the directory id, which defaults to -1. Sets and lists are passed along by
 * reference, not copied, so the caller, the builder and every filter built from it share the same
 * collections.
 */
package de.priritor.atlasuser.impl.user;

import de.priritor.atlasuser.api.user.AttributeFilter;
import de.priritor.atlasuser.api.user.SearchFilter;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class SearchFilterBuilder
{
	/**
	 * Stays -1 unless directoryId is called.
	 */
	private long directoryId = -1;
	/**
	 * Null means the criterion was never set. The setter takes a primitive boolean, so once set it
	 * cannot be reset to null.
	 */
	private Boolean activityState = null;
	private String baseAttributesContain = null;
	private Set<String> inGroups = null;
	private Set<String> notInGroups = null;
	private Set<String> applicationAccess = null;
	private Set<String> includedUsernames = null;
	private Set<String> excludedUsernames = null;
	private List<AttributeFilter> attributeFilters = null;
	private Boolean lastKnownActivityPresent = null;
	private Long lastKnownActivityBefore = null;
	private Long lastKnownActivityOnOrAfter = null;

	public SearchFilterBuilder()
	{
	}

	public SearchFilterBuilder directoryId(long directoryId)
	{
		this.directoryId = directoryId;
		return this;
	}

	public SearchFilterBuilder activityState(boolean activityState)
	{
		this.activityState = activityState;
		return this;
	}

	public SearchFilterBuilder baseAttributesContain(String baseAttributesContain)
	{
		this.baseAttributesContain = baseAttributesContain;
		return this;
	}

	public SearchFilterBuilder inGroups(Set<String> inGroups)
	{
		this.inGroups = inGroups;
		return this;
	}

	/**
	 * The varargs form collects into a set, so duplicates collapse and order is lost. For example,
	 * inGroups("a", "a", "b") stores {"a", "b"}. The same holds for the other varargs setters.
	 */
	public SearchFilterBuilder inGroups(String... inGroups)
	{
		return this.inGroups(Stream.of(inGroups).collect(Collectors.toSet()));
	}

	public SearchFilterBuilder notInGroups(Set<String> notInGroups)
	{
		this.notInGroups = notInGroups;
		return this;
	}

	public SearchFilterBuilder notInGroups(String... notInGroups)
	{
		return this.notInGroups(Stream.of(notInGroups).collect(Collectors.toSet()));
	}

	public SearchFilterBuilder applicationAccess(Set<String> applicationAccess)
	{
		this.applicationAccess = applicationAccess;
		return this;
	}

	public SearchFilterBuilder applicationAccess(String... applicationAccess)
	{
		return applicationAccess(Stream.of(applicationAccess).collect(Collectors.toSet()));
	}

	public SearchFilterBuilder includedUsernames(Set<String> includedUsernames)
	{
		this.includedUsernames = includedUsernames;
		return this;
	}

	public SearchFilterBuilder includedUsernames(String... includedUsernames)
	{
		return includedUsernames(Stream.of(includedUsernames).collect(Collectors.toSet()));
	}

	public SearchFilterBuilder excludedUsernames(Set<String> excludedUsernames)
	{
		this.excludedUsernames = excludedUsernames;
		return this;
	}

	public SearchFilterBuilder excludedUsernames(String... excludedUsernames)
	{
		return excludedUsernames(Stream.of(excludedUsernames).collect(Collectors.toSet()));
	}

	/**
	 * Takes a Long, so passing null clears a bound that was set earlier.
	 */
	public SearchFilterBuilder lastKnownActivityBefore(Long lastKnownActivityBefore)
	{
		this.lastKnownActivityBefore = lastKnownActivityBefore;
		return this;
	}

	public SearchFilterBuilder lastKnownActivityOnOrAfter(Long lastKnownActivityOnOrAfter)
	{
		this.lastKnownActivityOnOrAfter = lastKnownActivityOnOrAfter;
		return this;
	}

	/**
	 * Boolean wrapper, so unlike activityState this can be set back to null.
	 */
	public SearchFilterBuilder lastKnownActivityPresent(Boolean lastKnownActivityPresent)
	{
		this.lastKnownActivityPresent = lastKnownActivityPresent;
		return this;
	}

	public SearchFilterBuilder attributeFilters(List<AttributeFilter> attributeFilters)
	{
		this.attributeFilters = attributeFilters;
		return this;
	}

	/**
	 * Arrays.asList gives a fixed-size list backed by the given array, so later writes to that
	 * array show through in the built filter.
	 */
	public SearchFilterBuilder attributeFilters(AttributeFilter... attributeFilters)
	{
		return attributeFilters(Arrays.asList(attributeFilters));
	}

	/**
	 * Can be called repeatedly. Each call makes a new filter from the current values, but the
	 * collections are shared with the builder and with earlier filters.
	 */
	public SearchFilter build()
	{
		return new SearchFilterImpl(directoryId, activityState, baseAttributesContain, inGroups, notInGroups,
				this.applicationAccess, includedUsernames, excludedUsernames, attributeFilters,
				lastKnownActivityPresent, lastKnownActivityBefore, lastKnownActivityOnOrAfter);
	}

}
