/*
 * Holds the outcome of one user operation as an immutable value that Jackson can write and read
 * back: the reference, operation, success flag, the input, initial and resulting user snapshots,
 * error type, messages, exception details and an optional nested result. A fresh result is built
 * through the package-private constructor, which stamps the current time and derives the modified
 * flag from the operation. The JSON creator instead restores both values as stored. Both
 * constructors compute the diff from the initial and resulting users through Utils.diff. The
 * static from method turns any AtlasUserResult into this type, converting the nested result
 * recursively.
 */
package de.priritor.atlasuser.impl.user;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.priritor.atlasuser.api.ExceptionInfo;
import de.priritor.atlasuser.api.exception.AtlasUserRuntimeException;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.impl.ExceptionInfoImpl;
import de.priritor.atlasuser.impl.Utils;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Jackson reads and writes the fields directly and ignores getters, so a field's name is its JSON
 * key. Null fields, such as absent users, messages or exception details, are left out of the
 * output.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE)
public class ImmutableAtlasUserResult
		implements AtlasUserResult
{
	private final AtlasUserReference reference;
	private final boolean success;
	private final boolean modified;
	private final long timestamp;
	private final Operation operation;
	private final AtlasUser inputUser;
	private final AtlasUser initialUser;
	private final AtlasUser resultingUser;
	private final JsonNode diff;
	private final ErrorType errorType;
	private final List<String> messages;
	private final ExceptionInfo exceptionInfo;
	/**
	 * Second result attached to this one; it has the same type, so it is written and read as a
	 * nested object of the same shape.
	 */
	private final ImmutableAtlasUserResult removeInOtherResult;
	/**
	 * Used only by fromJson. An ObjectMapper is thread-safe once configured, so one static
	 * instance serves every call.
	 */
	private static final ObjectMapper objectMapper = new ObjectMapper();

	/**
	 * Returns null for null input and the same instance when it is already immutable. Otherwise it
	 * copies each value from the interface getters, unwrapping Optionals to null and converting
	 * the nested result recursively. The copy gets a fresh timestamp, and modified is recomputed
	 * from the operation rather than taken from the source.
	 */
	static ImmutableAtlasUserResult from(AtlasUserResult other)
	{
		if (other == null) {
			return null;
		}
		else if (other instanceof ImmutableAtlasUserResult) {
			return (ImmutableAtlasUserResult) other;
		}
		else {
			return new ImmutableAtlasUserResult(other.getReference(), other.isSuccess(), other.getOperation(),
					other.getInputUser().orElse(null), other.getInitialUser().orElse(null),
					other.getResultingUser().orElse(null), other.getErrorType(), other.getMessages().orElse(null),
					other.getExceptionInfo().orElse(null), from(other.getRemoveInOtherResult().orElse(null)));
		}
	}

	ImmutableAtlasUserResult(@Nonnull AtlasUserReference reference, boolean success, @Nonnull Operation operation,
			@Nullable AtlasUser inputUser, @Nullable AtlasUser initialUser, @Nullable AtlasUser resultingUser,
			@Nonnull ErrorType errorType, @Nullable List<String> messages, @Nullable ExceptionInfo exceptionInfo,
			@Nullable ImmutableAtlasUserResult removeInOtherResult)
	{
		this.reference = reference;
		this.success = success;
		this.inputUser = inputUser;
		this.initialUser = initialUser;
		this.resultingUser = resultingUser;
		this.operation = operation;
		this.errorType = errorType;
		this.messages = messages;
		this.exceptionInfo = exceptionInfo;
		this.removeInOtherResult = removeInOtherResult;
		// Construction time in epoch milliseconds, so a copy made by from is stamped later than
		// its source.
		this.timestamp = System.currentTimeMillis();
		// Only ADDED, DELETED and UPDATED set modified. Every other Operation yields false, and
		// the success flag plays no part.
		this.modified = operation == Operation.ADDED || operation == Operation.DELETED || operation == Operation.UPDATED;
		// Runs after both user fields are assigned, since the diff is computed from them; getDiff
		// turns a null diff into an empty Optional.
		this.diff = Utils.diff(this.initialUser, this.resultingUser);
	}

	/**
	 * Entry point for Jackson. The parameters use the concrete immutable classes so that Jackson
	 * can instantiate them. Unlike the other constructor, modified and timestamp are taken from
	 * the JSON as stored.
	 */
	@JsonCreator
	public ImmutableAtlasUserResult(@JsonProperty("reference") @Nonnull ImmutableAtlasUserReference reference,
			@JsonProperty("success") boolean success, @JsonProperty("operation") @Nonnull Operation operation,
			@JsonProperty("inputUser") @Nullable ImmutableAtlasUser inputUser,
			@JsonProperty("initialUser") @Nullable ImmutableAtlasUser initialUser,
			@JsonProperty("resultingUser") @Nullable ImmutableAtlasUser resultingUser,
			@JsonProperty("errorType") @Nonnull ErrorType errorType,
			@JsonProperty("messages") @Nullable List<String> messages,
			@JsonProperty("exceptionInfo") @Nullable ExceptionInfoImpl exceptionInfo,
			@JsonProperty("modified") boolean modified, @JsonProperty("timestamp") long timestamp,
			@JsonProperty("removeInOtherResult") @Nullable ImmutableAtlasUserResult removeInOtherResult)
	{
		this.operation = operation;
		this.errorType = errorType;
		this.reference = reference;
		this.success = success;
		this.inputUser = inputUser;
		this.initialUser = initialUser;
		this.resultingUser = resultingUser;
		this.messages = messages;
		this.exceptionInfo = exceptionInfo;
		this.modified = modified;
		this.timestamp = timestamp;
		this.removeInOtherResult = removeInOtherResult;
		// The diff is not a creator parameter; it is recomputed from the restored initial and
		// resulting users.
		this.diff = Utils.diff(this.initialUser, this.resultingUser);
	}

	/**
	 * Any IOException from parsing, including malformed JSON, is rethrown wrapped in the unchecked
	 * AtlasUserRuntimeException.
	 */
	public static ImmutableAtlasUserResult fromJson(String json)
	{
		try {
			return objectMapper.readValue(json, ImmutableAtlasUserResult.class);
		}
		catch (IOException e) {
			throw new AtlasUserRuntimeException(e);
		}
	}

	@Nonnull
	@Override
	public AtlasUserReference getReference()
	{
		return reference;
	}

	@Nonnull
	@Override
	public Operation getOperation()
	{
		return operation;
	}

	/**
	 * This and the other Optional getters wrap a nullable field, so an empty Optional means the
	 * field was null.
	 */
	@Nonnull
	@Override
	public Optional<AtlasUser> getInputUser()
	{
		return Optional.ofNullable(inputUser);
	}

	@Nonnull
	@Override
	public Optional<AtlasUser> getInitialUser()
	{
		return Optional.ofNullable(initialUser);
	}

	@Nonnull
	@Override
	public Optional<AtlasUser> getResultingUser()
	{
		return Optional.ofNullable(resultingUser);
	}

	@Nonnull
	@Override
	public Optional<ExceptionInfo> getExceptionInfo()
	{
		return Optional.ofNullable(exceptionInfo);
	}

	@Nonnull
	@Override
	public Optional<List<String>> getMessages()
	{
		return Optional.ofNullable(messages);
	}

	@Nonnull
	@Override
	public ErrorType getErrorType()
	{
		return errorType;
	}

	@Nonnull
	@Override
	public Optional<AtlasUserResult> getRemoveInOtherResult()
	{
		return Optional.ofNullable(removeInOtherResult);
	}

	@Override
	public boolean isSuccess()
	{
		return success;
	}

	@Override
	public boolean isModified()
	{
		return modified;
	}

	/**
	 * Derived only from errorType. JsonIgnore keeps it out of the JSON even though it is not
	 * stored in a field.
	 */
	@JsonIgnore
	@Override
	public boolean isNotFound()
	{
		return errorType == ErrorType.NOT_FOUND;
	}

	@Override
	public long getTimestamp()
	{
		return timestamp;
	}

	@Nonnull
	@Override
	public Optional<JsonNode> getDiff()
	{
		return Optional.ofNullable(diff);
	}

}
