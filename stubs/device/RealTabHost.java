/*
 * Part of the phone stand-in: Robolectric's own TabHost shadow replaces the framework's tab
 * switching. This shadow has no methods, so the real TabHost code runs, as on a phone. Named in
 * robolectric.properties.
 */
package device;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
}
