/*
 * Holds search criteria with final fields. The collections are kept exactly as passed in, so a
 * null from a getter means the criterion was not set. Two derived checks tell callers whether any
 * activity criterion is set and whether there is at least one attribute filter.
 */
package de.priritor.atlasuser.impl.user;

import de.priritor.atlasuser.api.user.AttributeFilter;
import de.priritor.atlasuser.api.user.SearchFilter;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

public class SearchFilterImpl implements SearchFilter
{
	private final long directoryId;
	private final Boolean activityState;
	private final String baseAttributesContain;
	private final Set<String> inGroups;
	private final Set<String> notInGroups;
	private final Set<String> applicationAccess;
	private final Set<String> includedUsernames;
	private final Set<String> excludedUsernames;
	private final List<AttributeFilter> attributeFilters;
	private final Boolean lastKnownActivityPresent;
	private final Long lastKnownActivityBefore;
	private final Long lastKnownActivityOnOrAfter;

	/**
	 * Stores the arguments as given, without copying or checking them. Every argument may be null
	 * except the primitive directoryId.
	 */
	public SearchFilterImpl(long directoryId, Boolean activityState, String baseAttributesContain, Set<String> inGroups,
			Set<String> notInGroups, Set<String> applicationAccess, Set<String> includedUsernames,
			Set<String> excludedUsernames, List<AttributeFilter> attributeFilters, Boolean lastKnownActivityPresent,
			Long lastKnownActivityBefore, Long lastKnownActivityOnOrAfter)
	{
		this.directoryId = directoryId;
		this.activityState = activityState;
		this.baseAttributesContain = baseAttributesContain;
		this.inGroups = inGroups;
		this.notInGroups = notInGroups;
		this.applicationAccess = applicationAccess;
		this.includedUsernames = includedUsernames;
		this.excludedUsernames = excludedUsernames;
		this.attributeFilters = attributeFilters;
		this.lastKnownActivityPresent = lastKnownActivityPresent;
		this.lastKnownActivityBefore = lastKnownActivityBefore;
		this.lastKnownActivityOnOrAfter = lastKnownActivityOnOrAfter;
	}

	@Override
	public long getDirectoryId()
	{
		return directoryId;
	}

	/**
	 * May be null. hasAttributeFilter checks for both null and empty.
	 */
	@Override
	public List<AttributeFilter> getAttributeFilters()
	{
		return attributeFilters;
	}

	@Nullable
	@Override
	public Boolean getActivityState()
	{
		return activityState;
	}

	@Nullable
	@Override
	public String getBaseAttributesContain()
	{
		return baseAttributesContain;
	}

	/**
	 * Null when never set, which is distinct from an empty set.
	 */
	@Override
	public Set<String> getInGroups()
	{
		return inGroups;
	}

	@Override
	public Set<String> getNotInGroups()
	{
		return notInGroups;
	}

	@Override
	public Set<String> getApplicationAccess()
	{
		return applicationAccess;
	}

	@Override
	public Set<String> getIncludedUsernames()
	{
		return this.includedUsernames;
	}

	@Override
	public Set<String> getExcludedUsernames()
	{
		return this.excludedUsernames;
	}

	@Nullable
	@Override
	public Boolean getLastKnownActivityPresent()
	{
		return lastKnownActivityPresent;
	}

	@Nullable
	@Override
	public Long getLastKnownActivityBefore()
	{
		return lastKnownActivityBefore;
	}

	@Nullable
	@Override
	public Long getLastKnownActivityOnOrAfter()
	{
		return lastKnownActivityOnOrAfter;
	}

	/**
	 * True when any of the three activity values is non-null. Only presence is tested, so
	 * lastKnownActivityPresent set to FALSE alone still gives true.
	 */
	@Override
	public boolean hasLastKnownActivity()
	{
		return lastKnownActivityPresent != null || lastKnownActivityBefore != null
				|| lastKnownActivityOnOrAfter != null;
	}

	/**
	 * An empty list counts the same as null and gives false.
	 */
	@Override
	public boolean hasAttributeFilter()
	{
		return attributeFilters != null && !attributeFilters.isEmpty();
	}
}
