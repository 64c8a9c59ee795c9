/*
 * Adds pull-to-refresh to a list by watching its touches. The constructor puts a hidden header at
 * index 0, and onFinishInflate finds the first AbsListView child and installs this view as its
 * touch listener. onTouch moves status through DONE, PULL, RELEASE and REFRESHING according to how
 * far the finger travels from where the list was at its top. startRefreshing runs onRefresh off
 * the main thread, and finishRefreshing posts hideHeader back to it. All status and header changes
 * therefore happen on the main thread.
 */
package com.lorsanor.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telbevel.yuanyuan.R;

/**
 * Pull to refresh around a list or grid (its AbsListView child, given in XML). Pulling down while
 * the list is at its top shows the header (pull_to_refresh); letting go after a long enough pull
 * runs the listener's onRefresh on a worker thread, and the header stays until finishRefreshing.
 */
public class RefreshableView extends LinearLayout implements View.OnTouchListener {

	/** Header hidden. */
	static final int STATUS_DONE = 0;
	/** Pulling, not yet far enough to refresh. */
	static final int STATUS_PULL = 1;
	/** Pulled far enough: letting go refreshes. */
	static final int STATUS_RELEASE = 2;
	/**
	 * Refresh running; onTouch passes every event to the list until hideHeader resets status.
	 */
	static final int STATUS_REFRESHING = 3;

	/** How far, in dp, the finger must pull down for a refresh. */
	static final int PULL_DISTANCE_DP = 60;

	public interface PullToRefreshListener {
		/** Runs on a worker thread; call finishRefreshing() when done. */
		void onRefresh();
	}

	private PullToRefreshListener mListener;
	private View header;
	private ProgressBar progressBar;
	private TextView description;
	private AbsListView listView;
	/**
	 * PULL_DISTANCE_DP in pixels; for example, 60 dp at density 2.0 gives 120.
	 */
	private int pullDistance;
	/**
	 * Movement below this is treated as a tap or scroll, not a pull.
	 */
	private int touchSlop;
	/** Where the pull started; -1 while the list was not at its top. */
	private float yDown = -1;
	private int status = STATUS_DONE;
	/**
	 * Bound to the main looper so that finishRefreshing works when called from the onRefresh
	 * thread.
	 */
	private final Handler uiHandler = new Handler(Looper.getMainLooper());

	public RefreshableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		header = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh, this, false);
		progressBar = (ProgressBar) header.findViewById(R.id.progress_bar);
		description = (TextView) header.findViewById(R.id.description);
		header.setVisibility(View.GONE);
		// the XML children are added after this, below the header
		addView(header, 0);
		pullDistance = (int) (PULL_DISTANCE_DP * context.getResources().getDisplayMetrics().density);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Only the first AbsListView child is used; with none, no touch listener is installed
		// here.
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof AbsListView) {
				listView = (AbsListView) getChildAt(i);
				listView.setOnTouchListener(this);
				break;
			}
		}
	}

	/**
	 * @param id the caller's number for this list; one view serves one list, so it only names it
	 */
	public void setOnRefreshListener(PullToRefreshListener listener, int id) {
		mListener = listener;
	}

	/**
	 * Hides the header; may be called from any thread.
	 */
	public void finishRefreshing() {
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				hideHeader();
			}
		});
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false lets the list handle the gesture normally while a refresh runs.
		if (status == STATUS_REFRESHING) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Raw screen coordinates keep the distance right after the header appears and pushes
			// the list down.
			yDown = atTop() ? event.getRawY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			if (yDown < 0) {
				// the list reached its top during this gesture: a pull counts from here
				if (atTop()) {
					yDown = event.getRawY();
				}
				break;
			}
			float distance = event.getRawY() - yDown;
			// While the header is hidden, a pull must first exceed the slop; for example, with a
			// slop of 16 px, a 10 px move still scrolls the list.
			if (status == STATUS_DONE && distance <= touchSlop) {
				break;
			}
			// Moving back to or above the start point cancels the pull and lets the list scroll
			// again.
			if (distance <= 0) {
				hideHeader();
				break;
			}
			if (status == STATUS_DONE) {
				// the pull starts: the list drops the press, so letting go opens no item
				MotionEvent cancel = MotionEvent.obtain(event);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				listView.onTouchEvent(cancel);
				cancel.recycle();
			}
			// For example, with pullDistance 120, a 90 px pull shows PULL and a 130 px pull shows
			// RELEASE; returning true keeps the list from scrolling under the finger.
			showHeader(distance >= pullDistance ? STATUS_RELEASE : STATUS_PULL);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Cleared so that the next gesture starts by testing atTop again.
			yDown = -1;
			if (status == STATUS_RELEASE) {
				startRefreshing();
				return true;
			}
			if (status == STATUS_PULL) {
				hideHeader();
				return true;
			}
			break;
		default:
			break;
		}
		return false;
	}

	/**
	 * True when the list shows its first item at the top, or is empty.
	 */
	private boolean atTop() {
		if (listView == null) {
			return false;
		}
		// An empty list counts as being at its top, so it can still be refreshed.
		if (listView.getChildCount() == 0) {
			return true;
		}
		// Position 0 alone is not enough, because its top may be scrolled partly above the
		// padding.
		return listView.getFirstVisiblePosition() == 0
				&& listView.getChildAt(0).getTop() >= listView.getPaddingTop();
	}

	private void showHeader(int newStatus) {
		status = newStatus;
		progressBar.setVisibility(View.GONE);
		description.setText(newStatus == STATUS_RELEASE ? "释放立即刷新" : "下拉可以刷新");
		header.setVisibility(View.VISIBLE);
	}

	private void hideHeader() {
		status = STATUS_DONE;
		progressBar.setVisibility(View.GONE);
		description.setText("下拉可以刷新");
		header.setVisibility(View.GONE);
	}

	private void startRefreshing() {
		status = STATUS_REFRESHING;
		progressBar.setVisibility(View.VISIBLE);
		description.setText("正在刷新...");
		header.setVisibility(View.VISIBLE);
		// Copied once, so a listener replaced during the refresh does not change which one runs.
		final PullToRefreshListener listener = mListener;
		// Without a listener nothing would call finishRefreshing, so the header is hidden at once.
		if (listener == null) {
			hideHeader();
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				listener.onRefresh();
			}
		}).start();
	}
}
