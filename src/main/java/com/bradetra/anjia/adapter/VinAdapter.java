/*
 * Shows each style's name and its selected state. A tap sends a message with what=1 and
 * arg1=position to the handler, whose owner changes the selection.
 */
package com.bradetra.anjia.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.bradetra.anjia.R;
import com.bradetra.anjia.model.CarStyleModel;

import java.util.List;

/**
 * Rows of the car styles found for a VIN. Tapping a row posts message 1 with the row's position.
 */
public class VinAdapter extends RowAdapter<CarStyleModel> {
	private final Handler handler;

	public VinAdapter(Context context, List<CarStyleModel> list, Handler handler) {
		super(context, list, R.layout.vinitem);
		this.handler = handler;
	}

	@Override
	protected void bind(View row, CarStyleModel item, final int position) {
		((TextView) row.findViewById(R.id.stylename)).setText(item.getXSMC());
		((CheckBox) row.findViewById(R.id.check)).setChecked(item.isSelected());
		// The listener is set again on each bind, so a reused row reports its current position and
		// not an old one.
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handler.obtainMessage(1, position, 0).sendToTarget();
			}
		});
	}
}
