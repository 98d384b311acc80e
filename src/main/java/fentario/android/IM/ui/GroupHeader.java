/*
 * Renders one expandable group header row: an indicator image pinned left, a type icon pinned
 * right, and a bold title constrained between them. UpdateBy fills the row from an IGroupHeader,
 * picking the indicator from the expanded state, the title alignment from the RTL setting, and a
 * state-dependent background from the group type. Type 2 gets a dark gradient with white text;
 * other types get a light gradient. The header passed to UpdateBy is kept, and performClick and
 * OnGroupStateChanged read it later, so UpdateBy must run before either is used. The gradient
 * drawables are built lazily and cached per instance.
 */
package fentario.android.IM.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextPaint;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fentario.android.IM.data.IGroupHeader;
import fentario.android.IM.data.IGroupStateListener;
import fentario.android.IM.data.RequestsHeader;
import fentario.android.common.Util;
import fentario.android.config.ConfigProxy;
import fentario.android.constant.UIC;

public class GroupHeader extends RelativeLayout implements IGroupStateListener {
	/**
	 * Consecutive ids give each child a distinct id, which the title's RIGHT_OF and LEFT_OF rules
	 * reference.
	 */
	private static final int ID_INDICATOR = 0xff0101;
	private static final int ID_TITLE = 0xff0101 + 1;
	private static final int ID_TYPEICON = 0xff0101 + 2;

	/**
	 * Static defaults that every constructor overwrites from UIC, so all instances share the value
	 * read last.
	 */
	private static int DEF_HPADDING = 5;
	private static int DEF_VPADDING = 8;

	private ImageView fIndView = null;
	private TextView fTitleView = null;
	private ImageView fTypeIconView = null;
	private IGroupHeader fHeader = null;
	private Drawable fLightBG_normal = null;
	private Drawable fDarkBG_normal = null;
	private Drawable fBG_Focused = null;

	public GroupHeader(Context context) {
		super(context);
		DEF_HPADDING = UIC.GetDefGPChildPadding();
		DEF_VPADDING = UIC.GetDefGPHeaderPadding();

		fIndView = new ImageView(context);
		fIndView.setId(ID_INDICATOR);
		fIndView.setPadding(0, 0, 0, 0);

		fTitleView = new TextView(context);
		fTitleView.setId(ID_TITLE);
		fTitleView.setPadding(0, DEF_VPADDING, DEF_HPADDING, DEF_VPADDING);
		// Bold is simulated on the paint rather than set through a typeface.
		fTitleView.getPaint().setFakeBoldText(true);


		fTypeIconView = new ImageView(context);
		fTypeIconView.setId(ID_TYPEICON);
		fTypeIconView.setPadding(0, 0, 0, 0);

		RelativeLayout.LayoutParams lpInd = new RelativeLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lpInd.setMargins(DEF_HPADDING, DEF_VPADDING, DEF_HPADDING, DEF_VPADDING);
		lpInd.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lpInd.addRule(RelativeLayout.CENTER_VERTICAL);
		addView(fIndView, lpInd);

		RelativeLayout.LayoutParams lpTypeIcon = new RelativeLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lpTypeIcon.setMargins(DEF_HPADDING, DEF_VPADDING, DEF_HPADDING, DEF_VPADDING);
		lpTypeIcon.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lpTypeIcon.addRule(RelativeLayout.CENTER_VERTICAL);
		addView(fTypeIconView, lpTypeIcon);

		// The title is bounded by the indicator on one side and the type icon on the other, so
		// long text cannot overlap either image.
		RelativeLayout.LayoutParams lpTitle = new RelativeLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lpTitle.addRule(RelativeLayout.RIGHT_OF, ID_INDICATOR);
		lpTitle.addRule(RelativeLayout.LEFT_OF, ID_TYPEICON);
		lpTitle.addRule(RelativeLayout.CENTER_VERTICAL);
		addView(fTitleView, lpTitle);
	}

	/**
	 * Only drops the header reference; the child views keep their old content until UpdateBy
	 * overwrites it.
	 */
	private void reset() {
		if (fHeader != null) {
			// clear header
			fHeader = null;
		}
	}

	/**
	 * hdr is dereferenced straight away, so it must be non-null.
	 */
	public void UpdateBy(IGroupHeader hdr) {
		reset();

		if (hdr.GetIsExpanded()) {
			fIndView.setImageDrawable(hdr.GetIndExpanded());

		} else {
			fIndView.setImageDrawable(hdr.GetIndCollapsed());
		}
		
		if (ConfigProxy.RTL()) { //for RTL, align right
			// Gravity is changed only when it differs, so a reused row that is already aligned is
			// left untouched.
			if (fTitleView.getGravity() != Gravity.RIGHT) {
				fTitleView.setGravity(Gravity.RIGHT);
			}
		}
		else { //for LTR, by default align left
			if (fTitleView.getGravity() != Gravity.LEFT) {
				fTitleView.setGravity(Gravity.LEFT);
			}
		}
		
		fTitleView.setText(hdr.GetDisplay());

		TextPaint tp = fTitleView.getPaint();
		// The size is written to the paint in raw pixels, and only when it differs from the
		// current size.
		if (tp.getTextSize() != UIC.NORMAL_FONT) {
			tp.setTextSize(UIC.NORMAL_FONT);
		}
		
		fTypeIconView.setImageBitmap(hdr.GetTypeIcon());
		// The filter must be cleared explicitly, because a reused row could otherwise keep the
		// grayscale filter from a previous header.
		if (hdr.IsGrayTypeIcon()) {
			fTypeIconView.setColorFilter(Util.GetGrayScaleFilter());
		} else {
			fTypeIconView.clearColorFilter();
		}

		Drawable gd = null;
		// group type 2 is the requests header
		if (hdr.GetGroupType() != 2) {
			// The first matching state wins: a row that is both pressed and selected shows black,
			// a selected-only row shows white, and any other row shows black.
			fTitleView.setTextColor(new ColorStateList(new int[][] {
					new int[] { android.R.attr.state_pressed },
					new int[] { android.R.attr.state_selected }, new int[] {} },
					new int[] { Color.BLACK, Color.WHITE, Color.BLACK }));

			// Selected and pressed share the focused gradient, and the not-selected entry catches
			// every remaining state, so each state combination finds a drawable.
			StateListDrawable sd = new StateListDrawable();
			sd.addState(new int[]{android.R.attr.state_selected}
			, getDrawable(true, true));
			sd.addState(new int[]{android.R.attr.state_pressed}
			, getDrawable(true, true));
			sd.addState(new int[]{-android.R.attr.state_selected}
			, getDrawable(true, false));
			gd = sd;

		} else {
			// The requests header uses white text in every state over the darker gradient.
			fTitleView.setTextColor(Color.WHITE);

			StateListDrawable sd = new StateListDrawable();
			sd.addState(new int[]{android.R.attr.state_selected}
			, getDrawable(false, true));
			sd.addState(new int[]{android.R.attr.state_pressed}
			, getDrawable(false, true));
			sd.addState(new int[]{-android.R.attr.state_selected}
			, getDrawable(false, false));
			gd = sd;
		}

		// A new StateListDrawable is built on each update, but the gradients inside it are the
		// cached instances from getDrawable.
		setBackgroundDrawable(gd);
		fHeader = hdr;
	}

	/**
	 * When selected is true, the regular flag is ignored and the one shared focused gradient is
	 * returned. Otherwise regular picks white-to-light-gray and non-regular picks light-to-mid
	 * gray. Each gradient is created once per GroupHeader.
	 */
	private Drawable getDrawable(boolean regular, boolean selected) {
		Drawable rValue = null;

		if (selected) {
			if (fBG_Focused == null) {
				fBG_Focused = new GradientDrawable(
						GradientDrawable.Orientation.TOP_BOTTOM,
						new int[] {
							UIC.ColorScheme2.FOCUSED_BG_START
							, UIC.ColorScheme2.FOCUSED_BG_END }
				);

			}

			rValue = fBG_Focused;

		} else {
			if (regular) {
				if (fLightBG_normal == null) {
					// Gray-White
					fLightBG_normal = new GradientDrawable (
							GradientDrawable.Orientation.TOP_BOTTOM,
							new int[] { Color.WHITE, Color.rgb(0xD5, 0xD5, 0xD5)}
					);
					
				}

				rValue = fLightBG_normal;

			} else {
				if (fDarkBG_normal == null) {
					// Gray-Dark
					fDarkBG_normal = new GradientDrawable (
							GradientDrawable.Orientation.TOP_BOTTOM,
							new int[] { Color.rgb(0xD9, 0xD9, 0xD9) , Color.rgb(0x7F, 0x7F, 0x7F)}
					);
					
				}

				rValue = fDarkBG_normal;
			}
		}

		return rValue;
	}

	/**
	 * For a type 2 header, the click goes to RequestsHeader.OnClick and true is returned without
	 * calling super, so ordinary click listeners do not fire for it.
	 */
	@Override
	public boolean performClick() {
		boolean rValue = true;
		
		if (fHeader != null && fHeader.GetGroupType() == 2) {
			((RequestsHeader) fHeader).OnClick();
		}
		else {
			rValue = super.performClick();
		}
		
		return rValue;
	}

	/**
	 * Swaps only the indicator image, using the header stored by the last UpdateBy.
	 */
	@Override
	public void OnGroupStateChanged(boolean expanded) {
		if (expanded) {
			fIndView.setImageDrawable(fHeader.GetIndExpanded());

		} else {
			fIndView.setImageDrawable(fHeader.GetIndCollapsed());
		}
	}
}
