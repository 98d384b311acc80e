/*
 * Builds the General Settings list in code as grouped rows: Notifications (audio alert, vibrate),
 * Display (font size, image quality and, when several languages exist, language) and System
 * (always-on and auto-login, each behind an option flag). Checkbox rows write their value to
 * ConfigProxy and save at once when toggled. Display rows open a chooser dialog through
 * MainActivity when clicked. After a choice, outside code calls OnSettingsChanged with a
 * value-view id, found through the static gInstance, to refresh the shown value and, for font
 * size, re-apply sizes. clear() empties the page and drops gInstance.
 */
package fentario.android.setting;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import fentario.android.MainActivity;
import fentario.android.config.ConfigProxy;
import fentario.android.config.OptionFlag;
import fentario.android.constant.Language;
import fentario.android.constant.UIC;
import fentario.android.framework.IPage;
import fentario.android.menu.MoMenuItem;
import fentario.android.sys.TSLProxy;

/**
 * The page acts as its own checkbox listener and row click listener, dispatching on view ids.
 */
public class GeneralSettingsPage extends LinearLayout implements IPage, CompoundButton.OnCheckedChangeListener, View.OnClickListener {
	
	// Global
	public static final int ID_AUTO_LOGIN			= 0x0EFF040F;
	/**
	 * The public ids let outside code find these views through findViewById on gInstance.
	 */
	public static final int ID_ALWAYS_ON			= 0x0EFF0410;
	
	private static final int ID_SOUND				= 0x0EFF0401;
	private static final int ID_VIBRATION			= 0x0EFF0402;
	private static final int ID_FONT_SIZE			= 0x0EFF0403;
	private static final int ID_IMAGE_QUALITY		= 0x0EFF0404;
	/**
	 * OnSettingsChanged is called with these value-view ids to say which setting changed.
	 */
	public static final int ID_FONT_SIZE_VALUE		= 0x0EFF0405;
	public static final int ID_IMAGE_QUALITY_VALUE	= 0x0EFF0406;
	
	// cat
	private static final int ID_CAT_DISPLAY			= 0x0EFF0408;
	private static final int ID_CAT_NOTIFY			= 0x0EFF0407;
	public static final int ID_CAT_SYSTEM			= 0x0EFF040E;

	private static final int ID_FONT_SIZE_NAME		= 0x0EFF0409;
	private static final int ID_IMAGE_QUALITY_NAME	= 0x0EFF040A;
	
	private static final int ID_LANGUAGE			= 0x0EFF040B;
	private static final int ID_LANGUAGE_NAME		= 0x0EFF040C;
	public static final int ID_LANGUAGE_VALUE		= 0x0EFF040D;


	/**
	 * Rows are added in display order, so their order here is the on-screen order.
	 */
	public GeneralSettingsPage(Context context) {
		super(context);
		
		this.setOrientation(LinearLayout.VERTICAL);
		this.setBackgroundColor(Color.WHITE);
		// Spacing is density-scaled and truncated; for example, density 2.0 gives 10 px.
		final int MARGIN = (int)(UIC.DENSITY * 5);
		

		// Category headers set a top margin, while checkbox rows pass isBottomMargin=true on the
		// last item of a group to close it.
		addCategoryView(context, ID_CAT_NOTIFY, TSLProxy.trans("Notifications"), MARGIN);
		// sound
		addCheckableView(context, ID_SOUND, TSLProxy.trans("Audio Alert"), ConfigProxy.isAllowAudioAlert(), MARGIN, false);
		
		// vibration
		addCheckableView(context, ID_VIBRATION, TSLProxy.trans("Vibrate"), ConfigProxy.isAllowVibrate(), MARGIN, true);
		
		addCategoryView(context, ID_CAT_DISPLAY, TSLProxy.trans("Display"), MARGIN);
		// display font size
		
		this.addView(genDSPView(context, MARGIN, ID_FONT_SIZE, ID_FONT_SIZE_NAME, ID_FONT_SIZE_VALUE, TSLProxy.trans("Font Size"), 
					Language.getFontString()));
		// image quality
		this.addView(genDSPView(context, MARGIN, ID_IMAGE_QUALITY, ID_IMAGE_QUALITY_NAME, ID_IMAGE_QUALITY_VALUE, TSLProxy.trans("Image Quality"),
					ConfigProxy.getImageQuality()));
		
		// language
		if (Language.getSupportedLangs().length > 1)
			this.addView(genDSPView(context, MARGIN, ID_LANGUAGE, ID_LANGUAGE_NAME, ID_LANGUAGE_VALUE, TSLProxy.trans("Language"),
					Language.getLanStr(ConfigProxy.lang)));	
		
		// SYS CAT
		addCategoryView(context, ID_CAT_SYSTEM, TSLProxy.trans("System"), MARGIN);
		
		// Optional rows exist only when their flag is on, so later lookups of these ids must check
		// the same flags.
		if (OptionFlag.IsC2DMEnabled()) {
			addCheckableView(context, ID_ALWAYS_ON, TSLProxy.trans("Always On"), ConfigProxy.gIsPushEnabled, MARGIN, false);
		}
		
		if (OptionFlag.IsSettingAutologinEnabled()) {
			addCheckableView(context, ID_AUTO_LOGIN, TSLProxy.trans("Auto Login"), ConfigProxy.autoLogin, MARGIN, true);
		}
				
		// The static reference is published only after every row exists, so callers never see a
		// half-built page.
		gInstance = this;
	}
	
	/**
	 * Only one page instance at a time is tracked; building a new page replaces the reference.
	 */
	public static GeneralSettingsPage gInstance = null;

	@Override
	public void RequestInitFocus() {
		// Initial focus goes to the audio alert checkbox, the first focusable row; the null check
		// covers a page already cleared.
		View target= this.findViewById(ID_SOUND);
		if (target != null)
			target.requestFocus(View.FOCUS_DOWN);
	}

	@Override
	public void clear() {
		// After clear(), the null check in RequestInitFocus finds nothing, and lookups through
		// gInstance are no longer possible.
		this.removeAllViews();
		
		if (gInstance != null)
			gInstance = null;
	}

	@Override
	public void OnAttached() {
	}

	@Override
	public ArrayList<MoMenuItem> getMenu() {
		return null;
	}

	@Override
	public int getPageFlag() {
		return 0;
	}

	@Override
	public String getTitle() {
		return TSLProxy.trans("General Settings");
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
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Each toggle is saved right away, so no separate apply step exists.
		int id = buttonView.getId();
		if (ID_SOUND == id) {
			ConfigProxy.setAllowAudioAlert(isChecked);
			ConfigProxy.save();
		} else if (ID_VIBRATION == id) {
			ConfigProxy.setAllowVibrate(isChecked);
			ConfigProxy.save();
		} else if (ID_AUTO_LOGIN == id) {
			ConfigProxy.autoLogin = isChecked;
			ConfigProxy.save();
		} else if (ID_ALWAYS_ON == id) {
			ConfigProxy.SetPushEnabled(isChecked);
			ConfigProxy.save();
		}
		
	}
	
	/**
	 * Category headers are plain TextViews tinted with the group background. Their id lets
	 * OnSettingsChanged resize their text later.
	 */
	private void addCategoryView(Context context, int id, String txt, int margin){
		final TextView catView = new TextView(context);
		catView.setBackgroundColor(UIC.ColorScheme2.MOBLOCK_GROUPSTART_BG);
		catView.setTextColor(Color.BLACK);
		catView.getPaint().setTextSize(UIC.NORMAL_FONT);
		catView.setPadding(margin, 0, margin, 0);
		// In right-to-left mode the header text is pushed to the right edge.
		if (ConfigProxy.RTL())
			catView.setGravity(Gravity.RIGHT);
		catView.setText(txt);
		catView.setId(id);
		
		LayoutParams lpCD = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		lpCD.setMargins(0, margin, 0, 0);
		this.addView(catView, lpCD);
	} 

	
	/**
	 * The margin flag gives the last checkbox in a group bottom spacing, separating it from the
	 * next header.
	 */
	private void addCheckableView(Context context, int id, String txt, boolean isChecked, int margin, boolean isBottomMargin) {
		final CheckBox ckb = new CheckBox(context);
		ckb.setId(id);
		ckb.setTextColor(Color.BLACK);
		ckb.getPaint().setTextSize(UIC.NORMAL_FONT);
		if (ConfigProxy.RTL())
			ckb.setGravity(Gravity.RIGHT);
		ckb.setText(txt);
		ckb.setChecked(isChecked);
		ckb.setFocusable(true);
		// The listener is attached after setChecked, so showing the stored value does not trigger
		// a save.
		ckb.setOnCheckedChangeListener(this);
		
		LayoutParams lpVibra = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		lpVibra.setMargins(margin, 0, margin, isBottomMargin ? margin : 0);
		this.addView(ckb, lpVibra);
	}
	
	/**
	 * Builds a clickable row with the name at one side and the current value at the other. The row
	 * gets its own id for click dispatch, and each text view gets an id for later updates.
	 */
	private View genDSPView(Context context, int margin, int id, int nameId, int valueID, String name, String value) {
		final RelativeLayout rl = new RelativeLayout(context);
		rl.setId(id);
		rl.setFocusable(true);
		// rl focusable and onClick and background
		StateListDrawable sd = new StateListDrawable();
		// The highlight drawable covers only the focused and pressed states; in any other state
		// the row has no background.
		sd.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(UIC.ColorScheme2.FOCUSED));
		sd.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(UIC.ColorScheme2.FOCUSED));
		rl.setBackgroundDrawable(sd);
		
		final TextView txtName = new TextView(context);
		txtName.setId(nameId);
		txtName.setTextColor(Color.BLACK);
		// These labels use TextView.setTextSize, while headers and checkboxes set the paint size.
		// OnSettingsChanged repeats the same call for each kind of view.
		txtName.setTextSize(UIC.NORMAL_FONT);
		txtName.setText(name);
		
		final TextView txtValue = new TextView(context);
		txtValue.setId(valueID);
		txtValue.setTextColor(UIC.ColorScheme2.MOBLOCK_RIGHT_TEXT);
		txtValue.setTextSize(UIC.NORMAL_FONT);
		txtValue.setText(value);
		
		RelativeLayout.LayoutParams lpName = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams lpValue = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpName.setMargins(margin, margin, margin, 0);
		lpValue.setMargins(margin, margin, margin, 0);
		// In right-to-left mode the name and value swap sides.
		if (ConfigProxy.RTL()) {
			lpName.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lpValue.addRule(RelativeLayout.ALIGN_PARENT_LEFT);		
		} else {
			lpName.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lpValue.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);			
		}
		rl.addView(txtName, lpName);
		rl.addView(txtValue, lpValue);
		
		rl.setOnClickListener(this);
		
		return rl;
	}
	
	/**
	 * Only the font size and image quality value ids change anything; other ids, or an id not
	 * found on the page, leave the page as it is.
	 */
	public void OnSettingsChanged(int valueId) {
		final View target = this.findViewById(valueId);
		if (target != null) {
			// A font size change relabels the value and then re-applies UIC.NORMAL_FONT to every
			// text row, because each row copied the size when it was built.
			if (ID_FONT_SIZE_VALUE == valueId && target instanceof TextView) {
				((TextView) target).setText(Language.getFontString());
				
				((TextView) this.findViewById(ID_CAT_NOTIFY)).getPaint().setTextSize(UIC.NORMAL_FONT);
				
				((CheckBox) this.findViewById(ID_SOUND)).getPaint().setTextSize(UIC.NORMAL_FONT);
				((CheckBox) this.findViewById(ID_VIBRATION)).getPaint().setTextSize(UIC.NORMAL_FONT);
						
				((TextView) this.findViewById(ID_CAT_DISPLAY)).getPaint().setTextSize(UIC.NORMAL_FONT);

				((TextView) this.findViewById(ID_FONT_SIZE_NAME)).setTextSize(UIC.NORMAL_FONT);
				((TextView) this.findViewById(ID_IMAGE_QUALITY_NAME)).setTextSize(UIC.NORMAL_FONT);
				
				((TextView) this.findViewById(ID_FONT_SIZE_VALUE)).setTextSize(UIC.NORMAL_FONT);
				((TextView) this.findViewById(ID_IMAGE_QUALITY_VALUE)).setTextSize(UIC.NORMAL_FONT);
				
				((TextView) this.findViewById(ID_CAT_SYSTEM)).getPaint().setTextSize(UIC.NORMAL_FONT);
				// The same flags as in the constructor decide whether these checkboxes exist, so
				// their lookups are not made when the row was never added.
				if (OptionFlag.IsSettingAutologinEnabled()) {
					((CheckBox) this.findViewById(ID_AUTO_LOGIN)).getPaint().setTextSize(UIC.NORMAL_FONT);
				}
				if (OptionFlag.IsC2DMEnabled()) {
					((CheckBox) this.findViewById(ID_ALWAYS_ON)).getPaint().setTextSize(UIC.NORMAL_FONT);
				}
				
				// The language row is present only when more than one language is supported, so
				// its views are null-checked instead.
				final View langName = this.findViewById(ID_LANGUAGE_NAME);
				if (langName != null) 
					((TextView)langName).setTextSize(UIC.NORMAL_FONT);
				
				final View langValue = this.findViewById(ID_LANGUAGE_VALUE);
				if (langValue != null) 
					((TextView)langValue).setTextSize(UIC.NORMAL_FONT);
				
			}  else if (ID_IMAGE_QUALITY_VALUE == valueId && target instanceof TextView) {
				((TextView) target).setText(ConfigProxy.getImageQuality());
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		// Clicks come from the display rows; each row id opens its own dialog through the main
		// activity.
		int id = v.getId();
		// open the matching chooser dialog
		if (ID_FONT_SIZE == id) {
			MainActivity.i().showDialog(-16777205);
		} else if (ID_IMAGE_QUALITY == id) {
			MainActivity.i().showDialog(-16777207);
		} else if (ID_LANGUAGE == id) {
			MainActivity.i().showDialog(-16777206);
		}
	}
}
