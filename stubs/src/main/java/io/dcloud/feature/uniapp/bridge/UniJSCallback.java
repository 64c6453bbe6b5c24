// Plain stand-in of the uni-app runtime (the host that loads the module): only what the module uses.
package io.dcloud.feature.uniapp.bridge;

/**
 * The page's callback passed as a module method's last argument.
 */
public interface UniJSCallback {
    void invoke(Object data);
}
