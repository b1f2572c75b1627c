/*
 * Shows a dialog that lists ActivatedDevice entries, each row holding manufacturer and model,
 * activation date and a deactivate button. Tapping a button hands that row's device to the hosting
 * activity's ActivatedDeviceListener. The creator must set devices and put an int string resource
 * under "title" in the arguments before showing the dialog, because onCreateView reads both.
 * onAttach binds the listener, and the adapter's click handler reads that field. The adapter keeps
 * the same list object it was given, so rows are drawn from that shared list.
 */
package alfanum.co.rs.alfanumtts.gui;

import alfanum.co.rs.alfanumtts.mne.R;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import device.ActivatedDevice;

import java.util.ArrayList;

public class ActivatedDevicesDialog extends DialogFragment  {

    /**
     * Empty by default; the creator replaces it with its own list before showing, as
     * SettingsActivity does.
     */
    public ArrayList<ActivatedDevice> devices = new ArrayList<>();
    public ActivatedDeviceListener listener;
    public ListView deviceListView;

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The context is cast to Activity and then to the listener, and if either cast fails,
            // the ClassCastException below names the context.
            listener = (ActivatedDeviceListener) (Activity) context;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString() + " must implement ActivatedDeviceListener");
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View dialogView = inflater.inflate(R.layout.activated_devices_dialog, container, true);

        deviceListView = dialogView.findViewById(R.id.activated_devices_list);

        DeviceListAdapter deviceListAdapter = new DeviceListAdapter(getContext(), devices);
        deviceListView.setAdapter(deviceListAdapter);

        // The arguments must hold an int under "title"; Bundle.getInt returns 0 when the key is
        // missing.
        getDialog().setTitle(getArguments().getInt("title"));

        return dialogView;
    }

    public final class DeviceListAdapter extends ArrayAdapter {

        public ArrayList<ActivatedDevice> devices = new ArrayList<>();

        public DeviceListAdapter(Context context, ArrayList<ActivatedDevice> devices) {
            super(context, android.R.layout.simple_list_item_1, devices);

            this.devices = devices;
        }

        @Override
        public final int getCount() {
            // Count, item lookup and id all come from the same devices list, and a row's id is
            // simply its position.
            return devices.size();
        }

        @Override
        public final Object getItem(int position) {
            return devices.get(position);
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(
                final int position,
                View convertView,
                final ViewGroup parent
        ) {
            final View view;
            DeviceViewHolder holder;

            final ActivatedDevice deviceItem = devices.get(position);
            LayoutInflater mInflater;

            // A null convertView means there is no recycled row, so a new row is inflated and its
            // child views are cached in a holder stored as the view's tag. Recycled rows reuse
            // that holder instead of looking the views up again.
            if (convertView == null) {
                holder = new DeviceViewHolder();
                mInflater = LayoutInflater.from(getContext());

                view = mInflater.inflate(R.layout.activated_device_list_item, parent, false);

                holder.modelView = view.findViewById(R.id.model);
                holder.dateView = view.findViewById(R.id.date);
                holder.deactivateButton = view.findViewById(R.id.deactivateDeviceButton);

                view.setTag(holder);
            } else {
                view = convertView;
                holder = (DeviceViewHolder) view.getTag();
            }

            holder.modelView.setText(deviceItem.manufacturer + " " + deviceItem.model);
            holder.dateView.setText(deviceItem.activationDate);
            // Set on every bind, so a reused row's button names its new position.
            holder.deactivateButton.setTag(Integer.valueOf(position));
            holder.deactivateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // The position is read back from the button's tag at click time; for example,
                    // a button tagged 2 passes devices.get(2) to the listener.
                    listener.onDeactivate(devices.get((Integer) v.getTag()));
                }
            });

            return view;
        }
    }

    /**
     * Implemented by the hosting activity, which receives the device whose row button was tapped.
     */
    public interface ActivatedDeviceListener {
        void onDeactivate(ActivatedDevice device);
    }

    /**
     * Caches a row's three child views so that a recycled row skips findViewById.
     */
    public static final class DeviceViewHolder {
        public TextView modelView;
        public TextView dateView;
        public ImageButton deactivateButton;
    }
}
