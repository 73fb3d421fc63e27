/*
 * Callback interface with one method that receives a boolean loading state.
 */
package com.garderia.invitekaro;

public interface LoadingListener {
    void setLoading(boolean loading);
}
