/*
 * Shows each model name string in the name view of the carstyleitem row; RowAdapter inflates and
 * reuses the rows.
 */
package com.bradetra.anjia.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.bradetra.anjia.R;

import java.util.List;

/**
 * Rows of a brand's car models.
 */
public class CarStyleAdapter extends RowAdapter<String> {
	public CarStyleAdapter(Context context, List<String> list) {
		super(context, list, R.layout.carstyleitem);
	}

	@Override
	protected void bind(View row, String item, int position) {
		((TextView) row.findViewById(R.id.name)).setText(item);
	}
}
