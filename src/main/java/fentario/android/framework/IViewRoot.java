/*
 * Contract for a root that exposes its current SmartView page.
 */
package fentario.android.framework;

import fentario.android.smartview.SmartView;

public interface IViewRoot {
	SmartView getCurSVPage();
}
