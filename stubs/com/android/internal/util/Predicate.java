// Stand-in for Android's hidden com.android.internal.util.Predicate (not in the public SDK jar).
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
