/*
 * Shows each city's name, using the same areaitem layout as the province list so both lists look
 * alike.
 */
package com.bradetra.anjia.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.bradetra.anjia.R;
import com.bradetra.anjia.model.CityModel;

import java.util.List;

/**
 * Rows of a province's city list.
 */
public class CityAdapter extends RowAdapter<CityModel> {
	public CityAdapter(Context context, List<CityModel> list) {
		super(context, list, R.layout.areaitem);
	}

	@Override
	protected void bind(View row, CityModel item, int position) {
		((TextView) row.findViewById(R.id.name)).setText(item.getName());
	}
}
