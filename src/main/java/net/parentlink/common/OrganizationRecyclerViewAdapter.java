/*
 * Backs a RecyclerView of organization names and filters them by a case-insensitive substring.
 * organizations holds the full list loaded by setOrganizations, while rows holds what is shown.
 * resetFilter rebuilds rows unfiltered; the Filter computes rows off the UI thread, swaps them in
 * publishResults, then tells the Delegate. The Delegate is the RecyclerView's context, so the
 * hosting activity must implement it.
 */
package net.parentlink.common;

import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.j256.ormlite.stmt.PreparedQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.parentlink.common.model.Organization;
import net.parentlink.common.util.RecyclerViewRow;

public class OrganizationRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
	public enum RowType { ORGANIZATION }

	// The list's activity, found through the RecyclerView it is attached to.
	public interface Delegate {
		void onFilterUpdated();

		void organizationsLoaded(@Nullable List<Organization> organizations);
	}

	private List<Organization> organizations = new ArrayList<>();
	private List<RecyclerViewRow<RowType>> rows = new ArrayList<>();
	/**
	 * True from the start of performFiltering until its results are published.
	 */
	private boolean filtering;
	private Delegate delegate;

	@Override public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		// Throws ClassCastException if the RecyclerView's context does not implement Delegate.
		delegate = (Delegate) recyclerView.getContext();
	}

	public boolean isEmpty() {
		return rows.isEmpty();
	}

	public boolean isCurrentlyFiltering() {
		return filtering;
	}

	public RecyclerViewRow<RowType> getRow(int index) {
		return rows.get(index);
	}

	// All organizations, or only those the query selects.
	public void setOrganizations(PreparedQuery<Organization> query) {
		// A null query loads every organization; otherwise only the rows the prepared query
		// returns.
		organizations = DatabaseUtil.executeBlock(db -> query == null ? db.getOrganizations().queryForAll() : db.getOrganizations().query(query));
		resetFilter();
	}

	public void resetFilter() {
		// The empty query matches every name, so this shows the full list.
		rows = rowsOf(organizations, "");
		notifyDataSetChanged();
	}

	private static List<RecyclerViewRow<RowType>> rowsOf(List<Organization> organizations, String query) {
		final List<RecyclerViewRow<RowType>> rows = new ArrayList<>();
		for (Organization org : organizations) {
			// Both sides are lower-cased in the default locale, e.g. the query "ELM" matches "Oak
			// and Elm".
			if (org.getName().toLowerCase(Locale.getDefault()).contains(query.toLowerCase(Locale.getDefault()))) {
				rows.add(new RecyclerViewRow<>(RowType.ORGANIZATION, org));
			}
		}
		return rows;
	}

	@Override public Filter getFilter() {
		return new Filter() {
			@Override protected FilterResults performFiltering(CharSequence query) {
				filtering = true;
				final FilterResults results = new FilterResults();
				// A null query is treated as empty, which keeps every organization.
				results.values = rowsOf(organizations, query == null ? "" : query.toString());
				return results;
			}

			@SuppressWarnings("unchecked")
			@Override protected void publishResults(CharSequence query, FilterResults results) {
				// rows is replaced rather than edited, so readers see the whole old list or the
				// whole new one.
				rows = (List<RecyclerViewRow<RowType>>) results.values;
				filtering = false;
				notifyDataSetChanged();
				delegate.onFilterUpdated();
			}
		};
	}

	@Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
		// The anonymous subclass exists because RecyclerView.ViewHolder is abstract. The item view
		// is the inflated TextView itself.
		return new RecyclerView.ViewHolder(view) {
		};
	}

	@Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		((TextView) holder.itemView).setText(((Organization) rows.get(position).data).getName());
	}

	@Override public int getItemCount() {
		return rows.size();
	}
}
