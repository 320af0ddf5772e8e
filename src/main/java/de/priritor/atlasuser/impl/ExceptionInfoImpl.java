/*
 * Captures an exception as plain strings (class name, message and an optional stack trace) that
 * Jackson can write and read back, with null fields left out of the JSON.
 */
package de.priritor.atlasuser.impl;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.priritor.atlasuser.api.ExceptionInfo;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.annotation.Nullable;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ExceptionInfoImpl implements ExceptionInfo {

    private final String exceptionClass;
    private final String message;
    private final String stackTrace;

    /**
     * Jackson builds instances through this constructor from the three named properties.
     */
    @JsonCreator
    public ExceptionInfoImpl(@JsonProperty("exceptionClass") String exceptionClass, @JsonProperty("message") String message,
            @JsonProperty("stackTrace") @Nullable String stackTrace) {
        this.exceptionClass = exceptionClass;
        this.message = message;
        this.stackTrace = stackTrace;
    }

    public static ExceptionInfoImpl from(Exception e, boolean withStackTrace) {
        // Stays null unless requested, so the NON_NULL setting leaves the field out of the JSON.
        String stackTrace = null;
        if (withStackTrace) {
            StringWriter writer = new StringWriter();
            e.printStackTrace(new PrintWriter(writer));
            stackTrace = writer.toString();
        }
        // The message is never null: an IllegalStateException without a message gets the message
        // "IllegalStateException".
        String message = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
        return new ExceptionInfoImpl(e.getClass().getName(), message, stackTrace);
    }

    public String getExceptionClass() {
        return exceptionClass;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Nullable
    public String getStackTrace() {
        return stackTrace;
    }
}
