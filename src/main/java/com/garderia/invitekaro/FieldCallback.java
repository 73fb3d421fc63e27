/*
 * Callback through which a field watcher sets a view's visibility or reports an error.
 */
package com.garderia.invitekaro;

public interface FieldCallback {
    void setVisibility(int visibility);
    void showError(String error);
}
