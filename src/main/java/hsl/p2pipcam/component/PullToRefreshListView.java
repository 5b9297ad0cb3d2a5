/*
 * Turns a downward drag that starts while the header row is visible into a refresh: on release
 * past the threshold it shows the refreshing text and calls onRefresh, and it stays in that state
 * until onRefreshComplete hides the text. Every touch and scroll-state change is also passed to
 * the listener, and none of this happens until a listener is set.
 */
package hsl.p2pipcam.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import hsl.humax.R;

/**
 * A ListView that, pulled down from its top past a threshold and released, shows a
 * "Refreshing" header and calls onRefresh() until onRefreshComplete().
 */
public class PullToRefreshListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnRefreshListener {
		void onRefresh();

		void onListViewTouch();

		void onScrollStateChanged(AbsListView view, int scrollState);
	}

	/**
	 * Pixels of touch Y between down and up; a drag from 5 to 300 is 295 and refreshes, one of
	 * exactly 80 does not.
	 */
	private static final int PULL_THRESHOLD = 80;

	private OnRefreshListener onRefreshListener;
	private TextView refreshView;
	/**
	 * -1 means no drag is tracked.
	 */
	private float startY = -1;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LinearLayout header = new LinearLayout(context);
		refreshView = new TextView(context);
		refreshView.setText(R.string.refreshing);
		refreshView.setPadding(0, 20, 0, 20);
		refreshView.setVisibility(View.GONE);
		header.addView(refreshView);
		// The non-selectable header takes position 0, so adapter rows sit one position lower in
		// the list.
		addHeaderView(header, null, false);
		setOnScrollListener(this);
	}

	public void setonRefreshListener(OnRefreshListener onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
	}

	public void onRefreshComplete() {
		refreshView.setVisibility(View.GONE);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (onRefreshListener != null) {
			onRefreshListener.onListViewTouch();
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				startY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
				break;
			case MotionEvent.ACTION_UP:
				// The visibility check keeps a pull during a running refresh from calling
				// onRefresh again.
				if (startY >= 0 && ev.getY() - startY > PULL_THRESHOLD
						&& refreshView.getVisibility() != View.VISIBLE) {
					refreshView.setVisibility(View.VISIBLE);
					onRefreshListener.onRefresh();
				}
				startY = -1;
				break;
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (onRefreshListener != null) {
			onRefreshListener.onScrollStateChanged(view, scrollState);
		}
	}

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}
}
