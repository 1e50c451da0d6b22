/*
 * Shows each province's name in the name view of the areaitem row; RowAdapter inflates and reuses
 * the rows.
 */
package com.bradetra.anjia.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.bradetra.anjia.R;
import com.bradetra.anjia.model.ProvinceModel;

import java.util.List;

/**
 * Rows of the province list.
 */
public class AreaAdapter extends RowAdapter<ProvinceModel> {
	public AreaAdapter(Context context, List<ProvinceModel> list) {
		super(context, list, R.layout.areaitem);
	}

	@Override
	protected void bind(View row, ProvinceModel item, int position) {
		((TextView) row.findViewById(R.id.name)).setText(item.getName());
	}
}
