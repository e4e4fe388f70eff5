/*
 * Program rows for a store, where a price button shows one of three states: purchased and
 * disabled, restore when bought on another account, or the price to buy. Taps are forwarded to an
 * optional PriceBtnClickListener together with the program and the button itself.
 */
package com.renrolix.hypervibe2.adapters.recyclerView;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.renrolix.hypervibe2.R;
import com.renrolix.hypervibe2.model.database.Program;

public class StoreProgramsAdapter extends BaseProgramsAdapter<StoreProgramsAdapter.ViewHolder> {
	private PriceBtnClickListener priceBtnClickListener;

	public StoreProgramsAdapter(Context context) {
		super(context, R.layout.item_program_store);
	}

	@Override
	protected ViewHolder createViewHolder(View view) {
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, int position) {
		super.onBindViewHolder(holder, position);

		final Program item = getItem(position);

		// Checked first, so a program that is both purchased and bought on another account shows
		// as purchased.
		if (item.isPurchased()) {
			// The click listener is not replaced here; a disabled button does not dispatch taps to
			// one left from an earlier bind.
			holder.priceBtn.setEnabled(false);
			holder.priceBtn.setText(R.string.label_purchased);

		} else if (item.isPurchasedForAnotherAccount()) {
			holder.priceBtn.setEnabled(true);
			holder.priceBtn.setText(R.string.label_restore);
			holder.priceBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener is read at tap time, so it may be set after rows are bound.
					if (priceBtnClickListener != null) {
						priceBtnClickListener.onRestoreClick(item, holder.priceBtn);
					}
				}
			});

		} else {
			holder.priceBtn.setEnabled(true);
			// Shows the raw price value with no currency formatting.
			holder.priceBtn.setText(String.valueOf(item.getPrice()));
			holder.priceBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (priceBtnClickListener != null) {
						priceBtnClickListener.onPurchaseClick(item, holder.priceBtn);
					}
				}
			});
		}
	}

	public void setPriceBtnClickListener(PriceBtnClickListener priceBtnClickListener) {
		this.priceBtnClickListener = priceBtnClickListener;
	}

	public interface PriceBtnClickListener {
		void onPurchaseClick(Program program, Button btn);

		void onRestoreClick(Program program, Button btn);
	}

	protected class ViewHolder extends BaseProgramsAdapter.ViewHolder {

		Button priceBtn;

		public ViewHolder(View view) {
			super(view);
			priceBtn = (Button) view.findViewById(R.id.priceBtn);
		}
	}
}
