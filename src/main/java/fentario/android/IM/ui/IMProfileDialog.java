/*
 * Builds an AlertDialog that shows an IM contact's profile. The custom title holds the avatar, the
 * nick or the name, and an optional tagline. The white body lists the contact's translated ID
 * line, a divider, and the owning account, which is resolved through IMAccountAdapter from the
 * contact's parent id. getDialog returns the dialog without showing it.
 */
package fentario.android.IM.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fentario.android.IM.data.AccountPrincipal;
import fentario.android.IM.data.IMAccountAdapter;
import fentario.android.IM.data.IMPrincipal;
import fentario.android.MainActivity;
import fentario.android.R;
import fentario.android.common.Util;
import fentario.android.constant.UIC;
import fentario.android.sys.TSLProxy;

public class IMProfileDialog {

	private IMProfileDialog(IMPrincipal contact) {
		fIMContact = contact;
	}

	private IMPrincipal fIMContact = null;

	protected final void clear() {
	}

	/**
	 * A null ctx falls back to MainActivity.i(), so callers without a context still get a dialog.
	 */
	public static AlertDialog getDialog(IMPrincipal p, Context ctx) {
		if (ctx == null) {
			ctx = MainActivity.i();
		}
		new IMProfileDialog(p);
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

		LinearLayout lTitleView = new LinearLayout(ctx);
		lTitleView.setOrientation(LinearLayout.HORIZONTAL);
		lTitleView.setGravity(android.view.Gravity.CENTER_VERTICAL);
		lTitleView.setPadding(5, 5, 5, 5);
		ImageView _avatar = new ImageView(ctx);
		_avatar.setImageBitmap(p.getAvatar());
		lTitleView.addView(_avatar);
		LinearLayout lTitleText = new LinearLayout(ctx);
		lTitleText.setOrientation(LinearLayout.VERTICAL);
		TextView _nameAndId = new TextView(ctx);
		_nameAndId.setPadding(5, 0, 0, 0);
		_nameAndId.getPaint().setTextSize(UIC.DEFAULT_TEXT_SIZE);
		_nameAndId.setTextColor(Color.WHITE);
		_nameAndId.setSingleLine();
		// The name is kept on one line and truncated with an ellipsis at the end.
		_nameAndId.setEllipsize(TextUtils.TruncateAt.END);
		// A non-empty nick takes precedence; otherwise the account name is shown.
		if (Util.isEmpty(p.nick))
			_nameAndId.setText(p.getName());
		else
			_nameAndId.setText(p.nick);
		lTitleText.addView(_nameAndId);
		// The tagline row is added only when it is non-empty, so the title has one or two text
		// lines.
		if (!Util.isEmpty(p.getTagline())) {
			TextView _tagline = new TextView(ctx);
			_tagline.setPadding(5, 0, 0, 0);
			_tagline.getPaint().setTextSize(UIC.DEFAULT_TEXT_SIZE);
			_tagline.setTextColor(Color.LTGRAY);
			_tagline.setText(p.getTagline());
			lTitleText.addView(_tagline);
		}
		lTitleView.addView(lTitleText);
		builder.setCustomTitle(lTitleView);

		final Drawable _devider = ctx.getResources().getDrawable(R.drawable.divider_horizontal);

		LinearLayout lContent = new LinearLayout(ctx);
		lContent.setOrientation(LinearLayout.VERTICAL);
		lContent.setBackgroundColor(Color.WHITE);

		TextView _actId = new TextView(ctx);
		_actId.setPadding(5, 5, 5, 5);
		_actId.getPaint().setTextSize(UIC.DEFAULT_TEXT_SIZE);
		// Only the label is translated; the contact name is appended as is.
		_actId.setText(TSLProxy.trans("ID: ") + p.getName());
		lContent.addView(_actId);

		ImageView _dv = new ImageView(ctx);
		_dv.setImageDrawable(_devider);
		lContent.addView(_dv);

		// The owning account is looked up by the contact's parent id, and its name fills the
		// second body row.
		final AccountPrincipal act = IMAccountAdapter.i().getAccount(p.getParentId());
		TextView _belongsTo = new TextView(ctx);
		_belongsTo.setPadding(5, 5, 5, 5);
		_belongsTo.getPaint().setTextSize(UIC.DEFAULT_TEXT_SIZE);
		_belongsTo.setText(TSLProxy.trans("My account: ") + act.getName());
		lContent.addView(_belongsTo);

		builder.setView(lContent);

		return builder.create();
	}
}
