/*
 * Lists BLE devices, showing a single placeholder row when there are none, and lets the user
 * rename a device keyed by its MAC address. Items live in this class's own list. The add, set,
 * clear, count and item methods are overridden so that reads and writes all use that list. Display
 * names come from the DeviceNameManager singleton. A local device-name-changed broadcast triggers
 * a refresh. The receiver is registered in the constructor, so the owner must call
 * unregisterReceiver when done.
 */
package com.renrolix.hypervibe2.adapters.listView;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrolix.hypervibe2.R;
import com.renrolix.hypervibe2.dialogs.BaseDialogBuilder;
import com.renrolix.hypervibe2.model.BleItem;
import com.renrolix.hypervibe2.utils.Constants;
import com.renrolix.hypervibe2.utils.platform.DeviceNameManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class BleDevicesAdapter extends BaseListViewAdapter<BleItem, BleDevicesAdapter.ViewHolder> {
    /**
     * Backing list for every override below; only add rejects duplicates, while setItems and
     * addAll copy whatever they are given.
     */
    private List<BleItem> items = new ArrayList<>();
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Any matching broadcast just rebinds the rows, so renamed devices show their new names.
     */
    private BroadcastReceiver deviceNameReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            notifyDataSetChanged();
        }
    };

    @StringRes private int placeholderTextId;
    private DeviceNameManager deviceNameManager;

    /**
     * Pixel size of dialog_horizontal_margin, used as left and right padding around the rename
     * field.
     */
    private int dialogTitlePadding;

    public BleDevicesAdapter(Context context, @StringRes int placeholderTextId) {
        super(context, R.layout.item_ble_device);
        this.placeholderTextId = placeholderTextId;
        deviceNameManager = DeviceNameManager.getInstance();
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
        localBroadcastManager.registerReceiver(deviceNameReceiver, new IntentFilter(Constants.INTENT_DEVICE_NAME_CHANGED));
        dialogTitlePadding = context.getResources().getDimensionPixelSize(R.dimen.dialog_horizontal_margin);
    }

    /**
     * Stops the "dev_name" updates; the screen calls it when it is destroyed.
     */
    public void unregisterReceiver() {
        localBroadcastManager.unregisterReceiver(deviceNameReceiver);
    }

    /**
     * Null is ignored and keeps the current list; an empty collection clears it, which brings back
     * the placeholder row.
     */
    @Override
    public void setItems(Collection<BleItem> devices) {
        if (devices != null) {
            items.clear();
            items.addAll(devices);
            notifyDataSetChanged();
        }
    }

    @Override
    public void addAll(Collection<? extends BleItem> collection) {
        if (collection != null) {
            items.addAll(collection);
            notifyDataSetChanged();
        }
    }

    /**
     * Duplicates are detected with contains, so by BleItem equality; null and duplicates are
     * dropped without a refresh.
     */
    @Override
    public void add(BleItem object) {
        if (object != null && !items.contains(object)) {
            items.add(object);
            notifyDataSetChanged();
        }
    }

    /**
     * Reports one row when empty so the placeholder is drawn. Example: 0 items gives 1 row, and 3
     * items give 3.
     */
    @Override
    public int getCount() {
        return items.size() == 0 ? 1 : items.size();
    }

    @Override
    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * The placeholder row cannot be selected.
     */
    @Override
    public boolean isEnabled(int position) {
        return super.isEnabled(position) && !(items.size() == 0);
    }

    /**
     * Returns null for the placeholder row and for any position past the list.
     */
    @Nullable
    @Override
    public BleItem getItem(int position) {
        return position < items.size() ? items.get(position) : null;
    }

    @Override
    protected ViewHolder createViewHolder(View view) {
        return new ViewHolder(view);
    }

    @Override
    protected void bindViewHolder(final ViewHolder holder, int position) {
        // Placeholder case: icon and edit button go INVISIBLE, keeping their space, while the
        // address goes GONE. The device branch sets all three back to VISIBLE because a recycled
        // view may come from a placeholder row.
        if (items.size() == 0) {
            holder.btImage.setVisibility(View.INVISIBLE);
            holder.editBtn.setVisibility(View.INVISIBLE);
            holder.address.setVisibility(View.GONE);
            holder.name.setText(placeholderTextId);
        } else {
            final BleItem device = getItem(position);
            holder.btImage.setVisibility(View.VISIBLE);
            holder.editBtn.setVisibility(View.VISIBLE);
            holder.address.setVisibility(View.VISIBLE);
            // The row shows getFullName, while the edit field starts from getName.
            String name = deviceNameManager.getFullName(device.getMacAddress());
            holder.name.setText(name);
            holder.address.setText(device.getMacAddress());
            holder.editBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final EditText input = new EditText(getContext());
                    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                    String name = deviceNameManager.getName(device.getMacAddress());
                    input.setText(name);
                    // Puts the cursor at the end of the current name.
                    input.setSelection(name.length());
                    input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(15) });
                    // show returns the dialog, whose window is set to keep the soft keyboard
                    // visible for typing.
                    new BaseDialogBuilder(getContext(), R.string.alert_message_enter_new_name_for_platform)
                            .setView(input, dialogTitlePadding, 0, dialogTitlePadding, 0)
                            .setPositiveButton(R.string.alert_btn_apply, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Stores the name, then updates this row's text directly
                                    // instead of waiting for a list refresh.
                                    deviceNameManager.addName(device.getMacAddress(), input.getText().toString());
                                    holder.name.setText(deviceNameManager.getFullName(device.getMacAddress()));
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(R.string.alert_btn_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            });
        }
    }

    protected class ViewHolder extends BaseListViewAdapter.ViewHolder {
        ImageView btImage;
        ImageView editBtn;
        TextView name, address;

        public ViewHolder(View v) {
            super();
            btImage = (ImageView) v.findViewById(R.id.btImage);
            editBtn = (ImageView) v.findViewById(R.id.editBtn);
            name = (TextView) v.findViewById(R.id.name);
            address = (TextView) v.findViewById(R.id.address);
        }
    }
}
