/*
 * Application attribute adapter that does nothing: it reports no keys, resolves no username for
 * any key, and hands back the given builders untouched, so reading and updating users goes ahead
 * without application-specific attributes.
 */
package de.priritor.atlasuser.impl.user;

import com.atlassian.crowd.model.user.User;
import com.atlassian.plugin.spring.scanner.annotation.component.FecruComponent;

import de.priritor.atlasuser.api.user.AtlasUser;

import java.util.Collection;
import java.util.Collections;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@FecruComponent
public class NoopApplicationAttributeAdapter
		implements ApplicationAttributeAdapter
{

	@Override
	public Collection<String> getKeys()
	{
		return Collections.emptyList();
	}

	@Nullable
	@Override
	public String getUsernameForKey(@Nonnull String key)
	{
		// Returns null for every key, which matches the empty key list.
		return null;
	}

	@Override
	public AtlasUserBuilder readApplicationAttributes(User crowdUser, AtlasUserBuilder atlasUserBuilder)
	{
		return atlasUserBuilder;
	}

	@Override
	public AtlasUserResultBuilder updateApplicationAttributes(User crowdUser, AtlasUser atlasUser,
			AtlasUserResultBuilder resultBuilder)
	{
		return resultBuilder;
	}
}
