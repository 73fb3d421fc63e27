/*
 * Callback with two outcomes, each handed the Attachment the result refers to.
 */
package com.garderia.invitekaro;

import com.garderia.invitekaro.model.Attachment;

public interface ResultCallback {
    void onSuccess(Attachment attachment);
    void onFailure(Attachment attachment);
}
