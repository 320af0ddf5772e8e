/* Stand-in for the Jira 7 generation's fugue (com.atlassian.fugue): a result that is either an error (left) or a value (right). */
package com.atlassian.fugue;

import java.util.NoSuchElementException;
import java.util.function.Function;

/**
 * No equals or hashCode is defined, so two equal results compare by identity, unlike fugue's
 * Either, whose left and right values compare by value.
 */
public final class Either<L, R> {
    private final L left;
    private final R right;
    private final boolean isRight;

    private Either(L left, R right, boolean isRight) {
        this.left = left;
        this.right = right;
        this.isRight = isRight;
    }

    public static <L, R> Either<L, R> left(L value) {
        return new Either<>(value, null, false);
    }

    public static <L, R> Either<L, R> right(R value) {
        return new Either<>(null, value, true);
    }

    public boolean isLeft() {
        return !isRight;
    }

    public boolean isRight() {
        return isRight;
    }

    public LeftProjection left() {
        return new LeftProjection();
    }

    public RightProjection right() {
        return new RightProjection();
    }

    @Override
    public String toString() {
        return isRight ? "Right(" + right + ")" : "Left(" + left + ")";
    }

    public final class LeftProjection {
        /** maps the left value, keeping a right one */
        public <X> Either<X, R> map(Function<? super L, X> function) {
            return isRight ? Either.right(right) : Either.left(function.apply(left));
        }
    }

    public final class RightProjection {
        public R get() {
            if (!isRight) {
                throw new NoSuchElementException("Either is left: " + left);
            }
            return right;
        }
    }
}
