/*
 * Callback pair that receives either a template loader or a raw JSON object.
 */
package com.garderia.invitekaro;

import org.json.JSONObject;

public interface ResponseListener
{
    void onResult(TemplateLoader result);
    void onJsonResult(JSONObject result);
}
