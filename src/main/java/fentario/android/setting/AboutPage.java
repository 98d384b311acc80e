/*
 * Builds a static About screen showing a logo, a divider, the app name, and a version line and
 * build line split from one version string. All views are created once in the constructor inside a
 * white vertical LinearLayout that this ScrollView wraps. The IPage methods mostly return empty
 * defaults; clear() removes that content, and nothing else rebuilds it.
 */
package fentario.android.setting;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import fentario.android.FentarioApp;
import fentario.android.R;
import fentario.android.constant.UIC;
import fentario.android.framework.IPage;
import fentario.android.menu.MoMenuItem;
import fentario.android.sys.MetaData;
import fentario.android.sys.TSLProxy;

public class AboutPage extends ScrollView implements IPage {

	
	public AboutPage(Context context) {
		super(context);
		// Spacing is scaled by screen density and truncated to whole pixels. For example, density
		// 1.5 gives 7.5, which becomes 7 px.
		final int MARGIN = (int)(UIC.DENSITY * 5);
		
		// content llc
		LinearLayout llc = new LinearLayout(context);
		// A ScrollView takes a single direct child, so every row goes into this vertical
		// container, which is then added once at the end.
		llc.setOrientation(LinearLayout.VERTICAL);
		llc.setBackgroundColor(Color.WHITE);
		
		{// logo
			ImageView imgLogo = new ImageView(context);
			imgLogo.setImageResource(R.drawable.about_logo);
			imgLogo.setScaleType(ImageView.ScaleType.CENTER);
			
			LinearLayout.LayoutParams lpLogo = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// The logo gets double left and bottom spacing, so it sits further from the edge and
			// from the divider below it than the text rows do.
			lpLogo.setMargins(MARGIN + MARGIN, MARGIN, MARGIN, MARGIN + MARGIN);
			llc.addView(imgLogo, lpLogo);
		}
		
		{// divisor
			ImageView imgDivider = new ImageView(context);
			imgDivider.setImageResource(R.drawable.divider_horizontal);
			
			LinearLayout.LayoutParams lpDivider = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			llc.addView(imgDivider, lpDivider);
		}
		
		{// client name
			TextView txtName = new TextView(context);
			txtName.setTextColor(Color.BLACK);
			txtName.getPaint().setTextSize(UIC.NORMAL_FONT);
			txtName.setGravity(Gravity.CENTER_HORIZONTAL);
			txtName.setText(FentarioApp.appName);
			
			LinearLayout.LayoutParams lpName = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lpName.setMargins(MARGIN, MARGIN, MARGIN, 0);
			llc.addView(txtName, lpName);
		}
		
		{// version
			// The version name is split at its last dot into a display version and a build number.
			// For example, "2.1.340" shows "Version: 2.1" and "Build: 340".
			String fullVer = MetaData.getVersionName();
			int dotIndex = fullVer.lastIndexOf('.');
			
			TextView txtVersion = new TextView(context);
			txtVersion.setTextColor(Color.BLACK);
			txtVersion.getPaint().setTextSize(UIC.SMALL_FONT);
			txtVersion.setGravity(Gravity.CENTER_HORIZONTAL);
			// The translated format string must keep its %s placeholder, because the version text
			// is substituted after translation.
			txtVersion.setText(String.format(TSLProxy.trans("Version: %s"), fullVer.substring(0, dotIndex)));
			
			LinearLayout.LayoutParams lpVersion = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lpVersion.setMargins(MARGIN, MARGIN, MARGIN, 0);
			llc.addView(txtVersion, lpVersion);
		
			TextView txtBuild = new TextView(context);
			txtBuild.setTextColor(Color.BLACK);
			txtBuild.getPaint().setTextSize(UIC.SMALL_FONT);
			txtBuild.setGravity(Gravity.CENTER_HORIZONTAL);
			// dotIndex+1 skips the dot itself, so the build line holds only the characters after
			// it.
			txtBuild.setText(String.format(TSLProxy.trans("Build: %s"), fullVer.substring(dotIndex+1)));
			
			LinearLayout.LayoutParams lpBuild = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// Only the build line has a bottom margin, which closes the text block under the
			// divider.
			lpBuild.setMargins(MARGIN, 0, MARGIN, MARGIN);
			llc.addView(txtBuild, lpBuild);
		}
		
		addView(llc);
	}

	@Override
	public void RequestInitFocus() {
	}

	@Override
	public void clear() {
		// Content is built only in the constructor, so after clear() this instance stays empty for
		// good.
		removeAllViews();
	}

	@Override
	public void OnAttached() {
	}

	@Override
	public ArrayList<MoMenuItem> getMenu() {
		// A null menu means this page offers no options menu entries.
		return null;
	}

	@Override
	public int getPageFlag() {
		return 0;
	}

	@Override
	public String getTitle() {
		return TSLProxy.trans("About");
	}

	@Override
	public boolean performMenu(int menuId) {
		return false;
	}

	@Override
	public boolean rightMenu() {
		return false;
	}

	@Override
	public void setPageFlag(int flags) {
	}

}
