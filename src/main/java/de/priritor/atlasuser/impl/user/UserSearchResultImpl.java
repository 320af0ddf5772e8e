/*
 * Holds search hits as lightweight entries and loads each user from the adapter only when the
 * iterator or retrievePage reaches it. Package code first appends entries with addAll, then orders
 * them with sort according to SortBy, after which callers iterate or fetch pages. Each loaded
 * position yields the user, an empty Optional when the user is no longer found, or an exception
 * when the read fails. The cancelled flag is only stored and reported here.
 */
package de.priritor.atlasuser.impl.user;

import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedException;
import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedRuntimeException;
import de.priritor.atlasuser.api.exception.AtlasUserRuntimeException;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.api.user.SortBy;
import de.priritor.atlasuser.api.user.UserSearchResult;
import de.priritor.atlasuser.impl.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserSearchResultImpl
		implements UserSearchResult
{
	private static final Logger logger = LoggerFactory.getLogger(UserSearchResultImpl.class);
	private final AtlasUserAdapter atlasUserAdapter;
	private final List<UserSearchResultEntry> entries;
	/**
	 * Both comparators are static and shared by all instances; the constructor flag selects
	 * ascending or descending order.
	 */
	private final static UserSearchResultEntry.UserSearchResultEntryComparator descendingComparator = new UserSearchResultEntry.UserSearchResultEntryComparator(
			false);
	private final static UserSearchResultEntry.UserSearchResultEntryComparator ascendingComparator = new UserSearchResultEntry.UserSearchResultEntryComparator(
			true);
	private boolean cancelled = false;
	private final SortBy sortBy;

	UserSearchResultImpl(AtlasUserAdapter atlasUserAdapter, SortBy sortBy)
	{
		this.atlasUserAdapter = atlasUserAdapter;
		this.entries = new ArrayList<>();
		this.sortBy = sortBy;
	}

	/**
	 * Null is ignored. Entries are appended without removing duplicates.
	 */
	void addAll(Collection<UserSearchResultEntry> otherEntries)
	{
		if (otherEntries != null) {
			this.entries.addAll(otherEntries);
		}
	}

	/**
	 * Start indexes past the end give an empty list. The end index is clipped to the size: with 10
	 * entries, start 8 and pageSize 5 gives end 10 and two results. A start equal to the size also
	 * gives an empty page. A negative start makes subList throw IndexOutOfBoundsException.
	 */
	@Nonnull
	@Override
	public List<Optional<AtlasUser>> retrievePage(int startIndex, int pageSize)
			throws AtlasUserOperationFailedException
	{
		if (this.size() < startIndex) {
			return Collections.emptyList();
		}
		int endIndex;
		if (startIndex + pageSize > this.size()) {
			endIndex = this.size();
		}
		else {
			endIndex = startIndex + pageSize;
		}
		List<UserSearchResultEntry> entriesForPage = entries.subList(startIndex, endIndex);
		UserSearchResultIterator resultIterator = new UserSearchResultIterator(entriesForPage.iterator(),
				atlasUserAdapter);
		List<Optional<AtlasUser>> result = new ArrayList<>();
		while (resultIterator.hasNext()) {
			try {
				result.add(resultIterator.next());
			}
			catch (AtlasUserOperationFailedRuntimeException e) {
				// The iterator must signal failures unchecked, so this rethrows the wrapped cause
				// as the checked exception the method declares. Other runtime exceptions pass
				// through unchanged.
				throw e.getCause();
			}
		}
		return result;
	}

	/**
	 * Must run after all entries are added to take effect. ArrayList sorting is stable, so entries
	 * that compare equal keep their insertion order.
	 */
	void sort()
	{
		if (this.sortBy.isAscending()) {
			this.entries.sort(ascendingComparator);
		}
		else {
			this.entries.sort(descendingComparator);
		}
	}

	@Override
	public int size()
	{
		return this.entries.size();
	}

	/**
	 * Only sets the flag; nothing in this class reads it besides isCancelled.
	 */
	void cancel()
	{
		this.cancelled = true;
	}

	@Override
	public boolean isCancelled()
	{
		return this.cancelled;
	}

	@Nonnull
	@Override
	public Iterator<Optional<AtlasUser>> iterator()
	{
		// Iterates the live entry list. ArrayList iterators are fail-fast, so adding entries
		// during iteration makes the next call throw ConcurrentModificationException.
		return new UserSearchResultIterator(this.entries.iterator(), this.atlasUserAdapter);
	}

	public static class UserSearchResultIterator
			implements Iterator<Optional<AtlasUser>>
	{

		private final Iterator<UserSearchResultEntry> searchResultEntryIterator;

		private final AtlasUserAdapter atlasUserAdapter;

		private UserSearchResultIterator(Iterator<UserSearchResultEntry> searchResultEntryIterator,
				AtlasUserAdapter atlasUserAdapter)
		{
			this.searchResultEntryIterator = searchResultEntryIterator;
			this.atlasUserAdapter = atlasUserAdapter;
		}

		@Override
		public boolean hasNext()
		{
			return this.searchResultEntryIterator.hasNext();
		}

		@Override
		public Optional<AtlasUser> next()
		{
			UserSearchResultEntry currentEntry = this.searchResultEntryIterator.next();
			// Each next call performs one adapter read, identified by the entry's username and
			// directory id.
			AtlasUserResult readResult = this.atlasUserAdapter.readFirstUniqueUser(
					AtlasUserReference.create("ATTR_NAME", currentEntry.getUsername(), currentEntry.getDirectoryId()));
			if (readResult.isSuccess()) {
				// On success, returns the Optional for the resulting user from the read result.
				return Optional.of(readResult.getResultingUser())
						.orElseThrow(() -> new AtlasUserRuntimeException(new AtlasUserOperationFailedException(
								"Resulting user not present in result with success")));
			}
			else if (readResult.isNotFound()) {
				// A missing user gives an empty Optional instead of being skipped, so output
				// positions stay aligned with entry positions.
				return Optional.empty();
			}
			else {
				if (logger.isErrorEnabled()) {
					logger.error("Reading user failed: {}", Utils.asJson(readResult));
				}
				// Iterator.next cannot throw checked exceptions, so the failure is wrapped in the
				// runtime exception that retrievePage unwraps.
				throw new AtlasUserOperationFailedRuntimeException(
						new AtlasUserOperationFailedException("Reading user failed!"));
			}
		}
	}
}
