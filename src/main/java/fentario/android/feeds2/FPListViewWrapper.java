/*
 * Hosts a ListView under a hidden header and lets the user drag the list down from its top to
 * reveal the header. Dragging farther than the header's height and then releasing starts a
 * refresh. dispatchTouchEvent watches each gesture and drives the four-state fMode field, and
 * scrollPDV lays out the header and list by hand during the drag, while onMeasure and onLayout
 * place children only in the idle and refreshing modes. Releasing in FULL calls enterRefreshing
 * and the IOnRefreshListener. Callers end refreshing with onRefreshComplete, which, like
 * setOnRefreshing, is posted as a UITask and applied in handleUITask.
 */
package fentario.android.feeds2;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import fentario.android.R;
import fentario.android.StaticReg;
import fentario.android.common.UIUtil;
import fentario.android.constant.UIC;
import fentario.android.framework.IUiTaskHandler;
import fentario.android.framework.UITask;
import fentario.android.log.MoLog;
import fentario.android.sys.TSLProxy;

/**
 * The wrapper of a ListView, which provides a "pull down to refresh"
 * function.
 */
public class FPListViewWrapper extends ViewGroup implements IUiTaskHandler {

	private static final String LOG_TAG = "[FPLV]";
	/**
	 * Task codes posted through UITask and matched in handleUITask.
	 */
	private static final int MSG_ENTER_REFERSHING = 0xEF000101;
	private static final int MSG_END_REFRESHING = 0xEF000102;

	/**
	 * INVISIBLE is idle with the header hidden. PARTIAL has the header dragged in by less than its
	 * height. FULL is dragged past its height, so release refreshes. REFRESHING shows the header
	 * with the spinner until refreshing ends.
	 */
	private static final byte MODE_INVISIBLE = 0;
	private static final byte MODE_PARTIAL = 1;
	private static final byte MODE_FULL = 2;
	private static final byte MODE_REFRESHING = 3;

	private ListView fListView = null;
	private byte fMode = MODE_INVISIBLE;
	private String fStrPullToRefresh = null;
	private String fStrReleaseToRefresh = null;
	private String fStrRefreshing = null;
	private RotateAnimation mFlipAnimation = null;
	private RotateAnimation mReverseFlipAnimation = null;
	private RotateAnimation mCycleAnimation = null;

	private LinearLayout fPullDownView = null;
	private ImageView fPDImage = null;
	private TextView fPDText = null;
	private ProgressBar fPgb = null;

	/**
	 * Header height recorded by onMeasure while idle. It is the drag distance that separates
	 * PARTIAL from FULL, and the list offset while refreshing.
	 */
	private int fPDViewHeight = 0;
	private int fPDViewPadding = 0;

	/**
	 * Raw Y that the current pull is measured from. It is set on touch down and again when the
	 * pull starts, and cleared by resetPDV.
	 */
	private float fLastMotionY = 0;
	/**
	 * Set when a gesture starts during refreshing, so every move and the release of that gesture
	 * go straight to the list.
	 */
	private boolean fIgnoreThisCycle = false;
	// Whether the current touch sequence has been captured by the pull down
	private boolean fCaptured = false;

	private IOnRefreshListener fOnRefreshListener = null;

	/**
	 * Passes each item click to the clicked row's own performClick, so a row view's click handling
	 * runs when the list reports a click on it.
	 */
	private AdapterView.OnItemClickListener fOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
			if (v != null) {
				v.performClick();
			}
		}

	};

	public FPListViewWrapper(Context context, ListView lv) {
		super(context);
		fListView = lv;
		fStrPullToRefresh = TSLProxy.trans("Pull to refresh...");
		fStrReleaseToRefresh = TSLProxy.trans("Release to refresh...");
		fStrRefreshing = TSLProxy.trans("Loading...");

		// Arrow flip for passing the header height. Fill-after keeps the arrow turned until the
		// reverse flip or clearAnimation.
		mFlipAnimation = new RotateAnimation(0, -180,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		mFlipAnimation.setInterpolator(new LinearInterpolator());
		mFlipAnimation.setDuration(250);
		mFlipAnimation.setFillAfter(true);

		mReverseFlipAnimation = new RotateAnimation(-180, 0,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		mReverseFlipAnimation.setInterpolator(new LinearInterpolator());
		mReverseFlipAnimation.setDuration(250);
		mReverseFlipAnimation.setFillAfter(true);

		mCycleAnimation = new RotateAnimation(0, 330,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		mCycleAnimation.setInterpolator(new LinearInterpolator());
		mCycleAnimation.setDuration(1200);
		mCycleAnimation.setRepeatCount(Animation.INFINITE);

		fPullDownView = new LinearLayout(context);
		fPullDownView.setOrientation(LinearLayout.HORIZONTAL);
		fPullDownView.setGravity(Gravity.CENTER);
		fPullDownView.setBackgroundResource(R.drawable.pulling_bg);
		fPullDownView.setPadding(fPDViewPadding, fPDViewPadding,
				fPDViewPadding, fPDViewPadding);

		// Spinner shown only while refreshing. It starts GONE and swaps places with the arrow in
		// enterRefreshing and when refreshing ends.
		fPgb = new ProgressBar(StaticReg.appCtx, null,
				android.R.attr.progressBarStyleSmall);
		fPgb.setIndeterminate(true);
		fPgb.setIndeterminateDrawable(UIUtil.getLoadingAnimation());
		fPgb.setVisibility(View.GONE);
		fPullDownView.addView(fPgb);

		fPDImage = new ImageView(context);
		fPDImage.setImageResource(R.drawable.pull_down);
		int _pad = (int) (5f * UIC.DENSITY);
		fPDImage.setPadding(0, _pad, 0, _pad);
		fPullDownView.addView(fPDImage);

		fPDText = new TextView(context);
		fPDText.setTextColor(Color.GRAY);
		fPDText.setText(fStrPullToRefresh);
		fPDText.setPadding((int) (20f * UIC.DENSITY), 0, 0, 0);
		fPDText.getPaint().setTextSize(UIC.NORMAL_FONT);
		fPullDownView.addView(fPDText);

		// The header is added first and kept GONE while idle, so the list is the only visible
		// child until a pull starts.
		fPullDownView.setVisibility(View.GONE);
		LayoutParams lpPD = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		addView(fPullDownView, lpPD);

		addView(lv);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The header is measured at its natural height even while GONE, so fPDViewHeight is known
		// before the first pull. In PARTIAL and FULL it is not remeasured here, because scrollPDV
		// remeasures it when the mode changes.
		if (fMode == MODE_INVISIBLE) {
			fPullDownView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
					0, MeasureSpec.UNSPECIFIED));
			fPDViewHeight = fPullDownView.getMeasuredHeight();
		} else if (fMode == MODE_REFRESHING) {
			fPullDownView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
					0, MeasureSpec.UNSPECIFIED));
		}

		// The wrapper takes the list's measured size, so the header never adds to it, and in
		// REFRESHING the pushed-down list extends past the wrapper's bottom.
		fListView.measure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(fListView.getMeasuredWidth(),
				fListView.getMeasuredHeight());
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// In PARTIAL and FULL nothing is laid out here, which keeps the positions scrollPDV set
		// during the drag. In REFRESHING, with a header 60 tall and a wrapper 800 tall, the header
		// takes 0..60 and the list 60..860.
		if (fMode == MODE_INVISIBLE) {
			fListView.layout(0, 0, r - l, b - t);
		} else if (fMode == MODE_REFRESHING) {
			fPullDownView.layout(0, 0, r - l, fPDViewHeight);
			fListView.layout(0, fPDViewHeight, r - l, fPDViewHeight + b - t);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Item clicks are forwarded to the clicked item view through the
		// listener of the ListView.
		fListView.setOnItemClickListener(fOnItemClickListener);
	}

	@Override
	public void handleUITask(int task, Object param) {
		boolean s;
		switch (task) {
		case MSG_ENTER_REFERSHING:
			// Ignore if have captured the focus
			if (fCaptured || fMode == MODE_REFRESHING) {
				break;
			}
			s = false;
			if (param != null && param instanceof Boolean) {
				s = (Boolean) param;
			}
			enterRefreshing(s);
			break;
		case MSG_END_REFRESHING:
			if (fMode == MODE_REFRESHING) {
				// Restores the idle look: the header is hidden, the pull text is back, the arrow
				// is shown and unrotated, and the spinner is hidden.
				fMode = MODE_INVISIBLE;

				if (fPullDownView.getVisibility() == VISIBLE) {
					fPullDownView.setVisibility(GONE);
				}
				fPDText.setText(fStrPullToRefresh);
				if (fPgb.getVisibility() != GONE) {
					fPgb.setVisibility(GONE);
				}
				if (fPDImage.getVisibility() != VISIBLE) {
					fPDImage.setVisibility(VISIBLE);
				}
				fPDImage.clearAnimation();
				invalidate();
			}
			break;
		default:
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean consumed = false;
		int act = ev.getAction();

		// A touch down during refreshing marks the whole gesture to be ignored. Otherwise any
		// header left from an earlier gesture is reset and the start point recorded.
		if (act == MotionEvent.ACTION_DOWN) {
			if (fMode == MODE_REFRESHING) {
				fIgnoreThisCycle = true;
			} else {
				if (fMode != MODE_INVISIBLE) {
					resetPDV();
				}
				fLastMotionY = ev.getRawY();
			}
		} else if (act == MotionEvent.ACTION_MOVE) {
			// The do/while(false) block only lets break skip the rest of the move handling when
			// the gesture is ignored.
			do {
				if (fIgnoreThisCycle) {
					break;
				}
				// A pull starts only when the list shows its first item, the first row's top is
				// not above the list edge, and the finger has moved down. The start point moves to
				// here so that the delta counts from where the pull began.
				if (fMode == MODE_INVISIBLE
						&& fListView.getFirstVisiblePosition() == 0
						&& fListView.getChildCount() > 0
						&& fListView.getChildAt(0).getTop() >= 0) {
					if (ev.getRawY() > fLastMotionY) {
						fMode = MODE_PARTIAL;
						fLastMotionY = ev.getRawY();
						// Cancel the ongoing gesture of the ListView so that
						// the pressed item does not get clicked
						ev.setAction(MotionEvent.ACTION_CANCEL);
						super.dispatchTouchEvent(ev);
						consumed = true;
						fCaptured = true;
					}
				} else if (fMode == MODE_PARTIAL) {
					// If the list has scrolled away from its top during a partial pull, the pull
					// is dropped, but the event is still consumed.
					if (fListView.getFirstVisiblePosition() == 0
							&& fListView.getChildCount() > 0
							&& fListView.getChildAt(0).getTop() >= 0) {
						scrollPDV(ev.getRawY());
					} else {
						resetPDV();
					}
					consumed = true;
				} else if (fMode == MODE_FULL) {
					// In FULL the list position is not rechecked; the header follows the finger
					// until it is released or dragged back.
					scrollPDV(ev.getRawY());
					consumed = true;
				}
			} while (false);
		} else if (act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_CANCEL) {
			// UP and CANCEL end the gesture; other pointers touching or lifting do not.
			if (fIgnoreThisCycle) {
				fIgnoreThisCycle = false;
				fCaptured = false;
			} else {
				// Releasing past the header height starts refreshing and notifies the listener,
				// and any exception from the listener is logged rather than thrown out of touch
				// dispatch. Without a listener the mode stays FULL until the next touch down
				// resets it.
				if (fMode == MODE_FULL) {
					if (fOnRefreshListener != null) {
						enterRefreshing(true);
						try {
							fOnRefreshListener.OnManualRefresh();
						} catch (Throwable ex) {
							MoLog.i(LOG_TAG, "on pulled and released", ex);
						}
					}
					consumed = true;
				} else if (fMode == MODE_PARTIAL) {
					consumed = true;
					resetPDV();
				} else {
					// On an idle release the event is consumed only if this gesture had been
					// captured.
					resetPDV();
					consumed = fCaptured;
				}

				fCaptured = false;
			}
		}

		// Unconsumed events, including every touch down, reach the list through normal dispatch.
		return consumed || super.dispatchTouchEvent(ev);
	}

	/**
	 * Returns to idle. It hides the header, moves the list back to the top if a pull shifted it,
	 * and clears the start point. When leaving another mode it also restores the pull text, stops
	 * the arrow animation and remeasures the header.
	 */
	private void resetPDV() {
		if (fPullDownView.getVisibility() != GONE) {
			fPullDownView.setVisibility(GONE);
			fPullDownView.setPadding(fPDViewPadding, fPDViewPadding,
					fPDViewPadding, fPDViewPadding);
		}
		if (fListView.getTop() > 0) {
			fListView.layout(0, 0, fListView.getMeasuredWidth(),
					fListView.getMeasuredHeight());
		}

		fLastMotionY = 0;
		if (fMode != MODE_INVISIBLE) {
			fPDText.setText(fStrPullToRefresh);
			fPDImage.clearAnimation();

			measureChild(fPullDownView,
					MeasureSpec.makeMeasureSpec(getMeasuredWidth(),
							MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		}
		fMode = MODE_INVISIBLE;
		invalidate();
	}

	/**
	 * Places the header and list for a drag of cY minus the start point. With a header 60 tall, a
	 * delta of 100 gives FULL with a top padding of (100 - 60) / 2 = 20, the header at 0..80 and
	 * the list from 80. A delta of 30 gives PARTIAL, with the header at -30..30 sliding in from
	 * above and the list from 30. A delta of 0 or less resets.
	 */
	private void scrollPDV(float cY) {
		float delta = cY - fLastMotionY;
		if (delta > fPDViewHeight) {
			// The text change and the flip happen only on the first move into FULL, so the
			// animation is not restarted on every move. The header is remeasured because its text
			// changed.
			if (fMode != MODE_FULL) {
				fPDText.setText(fStrReleaseToRefresh);
				measureChild(this.fPullDownView,
						MeasureSpec.makeMeasureSpec(getMeasuredWidth(),
								MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				fPDImage.clearAnimation();
				fPDImage.startAnimation(mFlipAnimation);
			}

			fMode = MODE_FULL;

			if (fPullDownView.getVisibility() != VISIBLE) {
				fPullDownView.setVisibility(VISIBLE);
			}
			// Past the header height the header grows by only half the extra drag, so the list
			// moves more slowly than the finger.
			int topPadding = (int) ((delta - fPDViewHeight) / 2);
			fPullDownView.setPadding(fPDViewPadding, topPadding, fPDViewPadding,
					fPDViewPadding);

			fPullDownView
					.layout(0, 0, fPullDownView.getMeasuredWidth(),
							fPDViewHeight + topPadding);
			fListView.layout(0, fPDViewHeight + topPadding,
					fListView.getMeasuredWidth(), fListView.getMeasuredHeight());

			invalidate();
		} else if (delta > 0) {
			// Moving back under the header height from FULL flips the arrow back once and restores
			// the pull text.
			if (fMode == MODE_FULL) {
				fPDText.setText(fStrPullToRefresh);
				measureChild(this.fPullDownView,
						MeasureSpec.makeMeasureSpec(getMeasuredWidth(),
								MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

				fPDImage.clearAnimation();
				fPDImage.startAnimation(mReverseFlipAnimation);
			}

			fMode = MODE_PARTIAL;

			if (fPullDownView.getVisibility() != VISIBLE) {
				fPullDownView.setVisibility(VISIBLE);
			}

			fPullDownView.setPadding(fPDViewPadding, 0, fPDViewPadding,
					fPDViewPadding);

			fPullDownView
					.layout(0, (int) delta - fPDViewHeight,
							fPullDownView.getMeasuredWidth(), (int) delta);
			fListView.layout(0, (int) delta, fListView.getMeasuredWidth(),
					fListView.getMeasuredHeight());
			invalidate();
		} else {
			// delta <= 0
			resetPDV();
		}
	}

	/**
	 * Shows the refreshing state of the pull down view.
	 * 
	 * @param scrollTop
	 *            whether to scroll the list to its first item
	 */
	private void enterRefreshing(boolean scrollTop) {
		// The mode is set first, so onLayout puts the header above the list on the next layout
		// pass and a touch down ignores its gesture.
		fMode = MODE_REFRESHING;

		if (fPullDownView.getVisibility() != VISIBLE) {
			fPullDownView.setVisibility(VISIBLE);
		}
		fPullDownView.setPadding(fPDViewPadding, fPDViewPadding, fPDViewPadding,
				fPDViewPadding);
		fPDText.setText(fStrRefreshing);
		fPDImage.clearAnimation();

		if (fPDImage.getVisibility() != GONE) {
			fPDImage.setVisibility(GONE);
		}
		if (fPgb.getVisibility() != VISIBLE) {
			fPgb.setVisibility(VISIBLE);
		}

		invalidate();

		if (scrollTop) {
			fListView.setSelection(0);
		}
	}

	public void setAdapter(ListAdapter adapter) {
		fListView.setAdapter(adapter);
	}

	public void setOnScrollListener(AbsListView.OnScrollListener l) {
		fListView.setOnScrollListener(l);
	}

	public void setOnRefreshListener(IOnRefreshListener l) {
		fOnRefreshListener = l;
	}

	/**
	 * The change is posted as a UITask and applied in handleUITask, where it is dropped while a
	 * touch is captured or a refresh is already shown.
	 */
	public void setOnRefreshing(boolean scroll) {
		new UITask(this, MSG_ENTER_REFERSHING).Post(Boolean.valueOf(scroll));
	}

	/**
	 * Posted the same way. It has an effect only in REFRESHING mode.
	 */
	public void onRefreshComplete() {
		new UITask(this, MSG_END_REFRESHING).Post(null);
	}

	/**
	 * Scroll the list content to the top
	 */
	public void ScrollTop() {
		fListView.setSelection(0);
	}

	public interface IOnRefreshListener {
		/**
		 * Called when the user has pulled the list down and released it.
		 */
		public void OnManualRefresh();
	}
}
