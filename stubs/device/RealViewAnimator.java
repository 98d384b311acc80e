/*
 * Part of the phone stand-in: Robolectric's own ViewAnimator shadow keeps an index that a real
 * phone wraps (setDisplayedChild past the last child shows the first). This shadow has no methods,
 * so the framework's real ViewAnimator code runs, as on a phone. Named in robolectric.properties.
 */
package device;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(ViewAnimator.class)
public class RealViewAnimator extends ShadowViewGroup {
}
