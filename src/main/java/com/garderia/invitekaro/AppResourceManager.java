/*
 * Keeps one process-wide instance that lazily builds a TemplateLoader with a memory-based byte
 * budget and a MediaRepository, and loads the bundled default font. Every access goes through
 * getInstance, which refreshes the stored context and loads the font first, so the getters below
 * can rely on both.
 */
package com.garderia.invitekaro;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

public class AppResourceManager {

    private Context context;
    private TemplateLoader memoryCache;
    private MediaRepository resourcePool;
    private Typeface[] fonts;
    private static final AppResourceManager instance = new AppResourceManager();

    public static AppResourceManager getInstance(Context context) {
        // The application context is stored instead of the caller's, so the shared instance does
        // not hold on to an activity; it is replaced on each call.
        instance.context = context.getApplicationContext();
        loadFonts(instance);
        return instance;
    }

    private static void loadFonts(AppResourceManager instance){
        if(instance.fonts == null) {
            AssetManager assetManager = instance.context.getAssets();
            instance.fonts = new Typeface[1];
            instance.fonts[0] = Typeface.createFromAsset(assetManager, "fonts/BlondeScript-Regular.ttf");
        }
    }

    public TemplateLoader getMemoryCache() {
        if(memoryCache == null) {
            ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
            // Example: a memory class of 256 gives 256 * 1024 * 128 = 33554432 bytes.
            int heapSize = am.getMemoryClass() * 1024 * 128; // one eighth of the memory class, in bytes
            memoryCache = new TemplateLoader(heapSize, context);
        }
        return memoryCache;
    }

    public MediaRepository getResourcePool() {
        if(resourcePool == null) {
            resourcePool = new MediaRepository();
        }
        return resourcePool;
    }

    /**
     * Only slot 0 is filled, so 0 is the only index that returns a font.
     */
    public Typeface getFont(int index) {
        return fonts[index];
    }

    /**
     * Tries fonts/<name>.ttf, then the upper-case .TTF extension, and returns the default font if
     * both fail; a null name also gets the default, because the NullPointerException from trim is
     * caught.
     */
    public Typeface loadFontByName(String fontName) {
        AssetManager assetManager = instance.context.getAssets();
        Typeface font = null;
        try {
            font = Typeface.createFromAsset(assetManager, "fonts/"+fontName.trim()+".ttf");
        }catch(Exception e) {
            try {
                font = Typeface.createFromAsset(assetManager, "fonts/"+fontName.trim()+".TTF");
            }catch(Exception ex) {
                font = fonts[0];
            }
        }
        return font;
    }

}
