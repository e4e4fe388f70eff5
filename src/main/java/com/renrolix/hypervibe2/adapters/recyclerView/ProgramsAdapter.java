/*
 * Program rows for the main list: adds a background tinted by the program's category and a
 * favourite star toggle. Tapping the star without a stored user token opens a login dialog; with a
 * token it sends the flipped state through WebService behind a progress dialog. Only on success
 * does it flip its local state, the icon and the program object.
 */
package com.renrolix.hypervibe2.adapters.recyclerView;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import com.renrolix.hypervibe2.R;
import com.renrolix.hypervibe2.dialogs.LoginDialogBuilder;
import com.renrolix.hypervibe2.dialogs.TitledProgressDialog;
import com.renrolix.hypervibe2.model.database.Category;
import com.renrolix.hypervibe2.model.database.Program;
import com.renrolix.hypervibe2.network.ApiErrorListener;
import com.renrolix.hypervibe2.network.ApiResponseListener;
import com.renrolix.hypervibe2.network.WebService;
import com.renrolix.hypervibe2.network.responses.EmptyResponse;
import com.renrolix.hypervibe2.utils.HideMenuUtils;
import com.renrolix.hypervibe2.utils.Prefs_;

public class ProgramsAdapter extends BaseProgramsAdapter<ProgramsAdapter.ViewHolder> {
	public ProgramsAdapter(Activity context) {
		super(context, R.layout.item_program);
	}

	@Override
	protected ViewHolder createViewHolder(View view) {
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		super.onBindViewHolder(holder, position);

		Program item = getItem(position);

		setColor(holder, position);
		// A null favourite state hides the button but keeps its space. The click handler is then
		// left unchanged from any earlier bind.
		if (item.isFavourite() == null) {
			holder.favouriteBtn.setVisibility(View.INVISIBLE);
		} else {
			holder.favouriteBtn.setVisibility(View.VISIBLE);

			bindFavouriteButton(holder, item);
		}
	}

	private void bindFavouriteButton(final ViewHolder holder, final Program item) {

		// HideMenuUtils decides whether the star shows at all; when hidden it is GONE, overriding
		// the VISIBLE set by the caller.
		boolean hideElement = new HideMenuUtils().hideElement();
		holder.favouriteBtn.setVisibility(hideElement ? View.GONE : View.VISIBLE);

		if (!hideElement) {
			setFavouriteIcon(holder.favouriteBtn, item.isFavourite());

			holder.favouriteBtn.setOnClickListener(new View.OnClickListener() {

				// Captured at bind time and kept in the listener, so repeated taps toggle from the
				// last state the server accepted.
				private long programId = item.getId();
				private boolean favourite = item.isFavourite();

				@Override
				public void onClick(View v) {
					String userToken = Prefs_.getInstance_(context)
							.getUserToken();
					if (userToken == null) {
						new LoginDialogBuilder(context, R.string.error_logged_off_make_favourite).show();
					} else {
						int message;
						if (favourite) {
							message = R.string.progress_dialog_message_unmaking_favourite;
						} else {
							message = R.string.progress_dialog_message_making_favourite;
						}

						// Requests the opposite of the current state; on failure the icon and
						// model stay unchanged.
						WebService.setFavourite(programId, !favourite, new ApiResponseListener<EmptyResponse>() {
							@Override protected void onSuccess(EmptyResponse response) {
								favourite = !favourite;
								setFavouriteIcon(holder.favouriteBtn, favourite);
								item.setFavourite(favourite);
							}
						}, new ApiErrorListener(context), new TitledProgressDialog(context, message));
					}
				}
			});
		}
	}

	private void setColor(ViewHolder holder, int position) {
		Program item = getItem(position);
		Category category = item.getCategory();
		if (category != null) {
			int color = category.getColor();
			// Keeps the category hue at alpha 88 out of 255, roughly a third opaque.
			color = Color.argb(88, Color.red(color), Color.green(color), Color.blue(color));
			holder.root.setBackgroundColor(color);
		} else {
			// Reset for rows without a category so a recycled view does not keep an earlier tint.
			holder.root.setBackgroundColor(Color.TRANSPARENT);
		}
	}

	/**
	 * Filled star for true, outline for false; the Boolean is unboxed, so it is only passed after
	 * the null check in onBindViewHolder or from the listener's boolean.
	 */
	private void setFavouriteIcon(ImageView favouriteBtn, Boolean favourite) {
		favouriteBtn.setImageResource(favourite ? R.drawable.ic_star_black_48dp
				: R.drawable.ic_star_border_black_48dp);
	}

	protected class ViewHolder extends BaseProgramsAdapter.ViewHolder {

		ImageView favouriteBtn;
		View root;

		public ViewHolder(View view) {
			super(view);

			root = view.findViewById(R.id.root);
			favouriteBtn = (ImageView) view.findViewById(R.id.favouriteBtn);
		}
	}
}
