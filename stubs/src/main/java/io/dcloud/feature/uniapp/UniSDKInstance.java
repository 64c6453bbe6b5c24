// Plain stand-in of the uni-app runtime (the host that loads the module): only what the module uses.
package io.dcloud.feature.uniapp;

import android.content.Context;

import java.util.Map;
import java.util.function.BiConsumer;

/**
 * The page a module runs in: its Activity, and the listener that receives global events.
 */
public class UniSDKInstance {
    private final Context context;
    private final BiConsumer<String, Map<String, Object>> page;

    public UniSDKInstance(Context context, BiConsumer<String, Map<String, Object>> page) {
        this.context = context;
        this.page = page;
    }

    public Context getContext() {
        return context;
    }

    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        page.accept(eventName, params);
    }
}
