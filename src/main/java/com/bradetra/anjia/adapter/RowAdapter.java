/*
 * Implements BaseAdapter over a list. The count and items come from the list, and the id is the
 * position. getView inflates the subclass's layout only when no recycled row is given, then calls
 * bind, so bind must set every view it uses. The list is held rather than copied, so changes to it
 * need notifyDataSetChanged to show.
 */
package com.bradetra.anjia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Base of the list adapters: one row layout per item, bound by the subclass.
 */
public abstract class RowAdapter<T> extends BaseAdapter {
	protected final List<T> list;
	private final LayoutInflater inflater;
	private final int layout;

	protected RowAdapter(Context context, List<T> list, int layout) {
		this.inflater = LayoutInflater.from(context);
		this.list = list;
		this.layout = layout;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// With attachToRoot false, the list adds the row itself; parent only supplies the
			// layout params.
			convertView = inflater.inflate(layout, parent, false);
		}
		bind(convertView, list.get(position), position);
		return convertView;
	}

	protected abstract void bind(View row, T item, int position);
}
