/*
 * Fills a result builder with the failure that an exception stands for: an error type chosen by
 * the exception's class, plus the exception's message and details. Callers pass their builder and
 * continue with the builder returned by the last setter.
 */
package de.priritor.atlasuser.impl;

import com.atlassian.crowd.exception.UserNotFoundException;

import de.priritor.atlasuser.api.ExceptionInfo;
import de.priritor.atlasuser.api.exception.AtlasUserNotUniqueException;
import de.priritor.atlasuser.api.exception.AtlasUserValidationFailedException;
import de.priritor.atlasuser.api.exception.DirectoryNotFoundException;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.impl.user.AtlasUserResultBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns an exception caught during an operation into the failure of its result.
 */
public final class ExceptionToResultBuilderMapper {

    private static final Logger logger = LoggerFactory.getLogger(ExceptionToResultBuilderMapper.class);

    /**
     * Holds only a static method, so no instances are made.
     */
    private ExceptionToResultBuilderMapper() {
    }

    public static AtlasUserResultBuilder map(AtlasUserResultBuilder resultBuilder, Exception e) {
        AtlasUserResult.ErrorType errorType;
        // Crowd's UserNotFoundException and the api's DirectoryNotFoundException both count as not
        // found; instanceof also matches their subclasses.
        if (e instanceof UserNotFoundException || e instanceof DirectoryNotFoundException) {
            errorType = AtlasUserResult.ErrorType.NOT_FOUND;
        } else if (e instanceof AtlasUserNotUniqueException) {
            errorType = AtlasUserResult.ErrorType.NOT_UNIQUE;
        } else if (e instanceof AtlasUserValidationFailedException) {
            errorType = AtlasUserResult.ErrorType.VALIDATION_FAILED;
        } else {
            errorType = AtlasUserResult.ErrorType.OPERATION_FAILED;
            logger.warn("Operation failed: {}", e.toString());
        }
        // the stack trace only helps where something really broke
        ExceptionInfo exceptionInfo = ExceptionInfo.from(e, errorType == AtlasUserResult.ErrorType.OPERATION_FAILED);
        // The error string repeats the info's message, so callers that read only errorString see
        // the same text.
        return resultBuilder.errorType(errorType).errorString(exceptionInfo.getMessage()).exceptionInfo(exceptionInfo);
    }
}
