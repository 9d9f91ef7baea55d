/*
 * Base activity for RecyclerView lists, which have no item-click callback of their own. Each child
 * gets a click listener when attached and loses it when detached, and a click forwards its
 * position and id to onItemSelected. setAdapter also observes the adapter, so a data change
 * updates which of the list, empty text and loading views is visible.
 */
package net.parentlink.common;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

// A list with an empty text and a loading view; a tapped row reaches onItemSelected.
public abstract class PLRecyclerViewActivity extends PLActivity {
	private RecyclerView list;
	private TextView emptyText;
	private View loading;

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recycler_view);
		list = findViewById(R.id.list);
		emptyText = findViewById(R.id.empty);
		loading = findViewById(R.id.loading);
		list.setLayoutManager(new LinearLayoutManager(this));
		list.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
			@Override public void onChildViewAttachedToWindow(View view) {
				view.setOnClickListener(v -> {
					final RecyclerView.ViewHolder holder = list.getChildViewHolder(v);
					// getAdapterPosition can be NO_POSITION (-1) while the adapter is updating;
					// subclasses receive it unchanged.
					onItemSelected(list, holder, holder.getAdapterPosition(), holder.getItemId());
				});
			}

			@Override public void onChildViewDetachedFromWindow(View view) {
				// A reattached view gets a fresh listener, so detached views hold none.
				view.setOnClickListener(null);
			}
		});
	}

	public abstract void onItemSelected(RecyclerView parentView, RecyclerView.ViewHolder v, int index, long id);

	public void setEmptyText(int resId) {
		emptyText.setText(resId);
	}

	/**
	 * Must be called before showLoading, which reads the adapter's item count.
	 */
	public void setAdapter(RecyclerView.Adapter<?> adapter) {
		list.setAdapter(adapter);
		adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
			@Override public void onChanged() {
				// Keeps the current loading state but re-evaluates emptiness, e.g. an adapter that
				// drops to zero items while not loading brings up the empty text.
				showLoading(loading.getVisibility() == View.VISIBLE);
			}
		});
	}

	public void showLoading(boolean show) {
		loading.setVisibility(show ? View.VISIBLE : View.GONE);
		// The empty text shows only when loading is off and the adapter has no items. The list
		// itself hides while loading.
		final boolean empty = !show && list.getAdapter().getItemCount() == 0;
		emptyText.setVisibility(empty ? View.VISIBLE : View.GONE);
		list.setVisibility(show ? View.GONE : View.VISIBLE);
	}
}
