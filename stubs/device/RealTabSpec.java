/*
 * Part of the phone stand-in: with RealTabHost, the real TabHost.TabSpec code runs instead of
 * Robolectric's shadow, as on a phone. Named in robolectric.properties.
 */
package device;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

@Implements(TabHost.TabSpec.class)
public class RealTabSpec {
}
