/*
 * Holds an immutable snapshot of one user from allUsersWithState: the name and whether the user is
 * SAML-marked or an admin. Jackson maps the three JSON properties through the constructor.
 */
package com.priritor.samlsso.toolbox.user;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nonnull;

@JsonAutoDetect
public class UserWithState {
	@Nonnull private final String username;
	/**
	 * Set from isSAMLUser, so either the Crowd or the legacy marker makes it true.
	 */
	private final boolean isSAMLCreated;
	private final boolean isAdmin;

	@JsonCreator
	public UserWithState(@Nonnull @JsonProperty("username") String username, @JsonProperty("isSAMLCreated") boolean isSAMLCreated, @JsonProperty("isAdmin") boolean isAdmin) {
		this.username = username;
		this.isSAMLCreated = isSAMLCreated;
		this.isAdmin = isAdmin;
	}

	@Nonnull
	public String getUsername() {
		return this.username;
	}

	public boolean isSAMLCreated() {
		return isSAMLCreated;
	}

	public boolean isAdmin() {
		return isAdmin;
	}
}
