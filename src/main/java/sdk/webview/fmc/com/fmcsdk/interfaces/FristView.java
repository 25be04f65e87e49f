/*
 * Marker view interface that adds nothing to BaseView beyond its own type.
 */
package sdk.webview.fmc.com.fmcsdk.interfaces;

import sdk.webview.fmc.com.fmcsdk.base.BaseView;

public interface FristView extends BaseView {
}
