/*
 * Holds exactly one of two values, a Left or a Right, and folds either case into one result type
 * through either().
 */
package net.bradalin.android.foundation.util;

public class Either<A, B> {
    private Either() {
    }

    public interface Map<S, D> {
        D apply(S s);
    }

    public static class Left<A, B> extends Either<A, B> {
        private A a;

        public Left(A a) {
            this.a = a;
        }

        @Override
        public A left() {
            return a;
        }
    }

    public static class Right<A, B> extends Either<A, B> {
        private B b;

        public Right(B b) {
            this.b = b;
        }

        @Override
        public B right() {
            return b;
        }
    }

    /**
     * The base accessors return null, so left() on a Right and right() on a Left give null instead
     * of failing.
     */
    public A left() {
        return null;
    }

    public B right() {
        return null;
    }

    /**
     * Dispatch uses the runtime class: f receives the Left's value and g the Right's.
     */
    public <C> C either(Map<A, C> f, Map<B, C> g) {
        if (this instanceof Left) {
            return f.apply(this.left());
        } else {
            return g.apply(this.right());
        }
    }

    @Override
    public String toString() {
        if(this instanceof Left) {
            return this.left().toString();
        } else {
            return this.right().toString();
        }
    }
}
