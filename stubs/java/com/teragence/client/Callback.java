// Stand-in for com.teragence.client (the Teragence client library, not served): the result callback the use cases take.
package com.teragence.client;

public interface Callback<T> {
    void onResult(T result);
}
