/*
 * Lets the user pick a sort attribute (name, size or time) and a direction, then reports the
 * choice to the target fragment. The current attribute and direction come from the arguments, are
 * replaced by saved state after recreation, and are changed by row taps inside a ListView. Each
 * tap redraws the list so the arrow shows the current direction on the selected row. OK sends the
 * pair to SortDialogCallbacks; Cancel or back reports a cancel.
 */
package net.bradalin.android.app.browser.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.files.Sorter;
import net.bradalin.android.foundation.util.BradalinDialogFragment;
import net.bradalin.app.R;

public class SortDialogFragment extends BradalinDialogFragment<BradalinApp> {

    public final static String TAG = SortDialogFragment.class.getName();
    public final static String ARG_ATTR = TAG + ".ARG_ATTR";
    public final static String ARG_DIR = TAG + ".ARG_DIR";

    /**
     * Index-aligned with choiceNames: position i pairs a Sorter attribute value with its label
     * string resource.
     */
    String[] choiceValues = {Sorter.SORT_ATTRIBUTE_NAME, Sorter.SORT_ATTRIBUTE_SIZE, Sorter.SORT_ATTRIBUTE_TIME};
    int[] choiceNames = {R.string.sort_name, R.string.sort_size, R.string.sort_time};

    /**
     * Current selection: attr is one of choiceValues and dir is a Sorter direction constant; both
     * change as rows are tapped.
     */
    String attr;
    int dir;

    SortAdapter adapter;

    SortDialogCallbacks callbacks;

    protected class SortAdapter extends BaseAdapter {

        public SortAdapter() {
        }

        @Override
        public int getCount() {
            return choiceValues.length;
        }

        @Override
        public Object getItem(int position) {
            return choiceValues[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = getActivity().getLayoutInflater().inflate(R.layout.item_sort, parent, false);
            }

            bindView(view, position);

            return view;
        }

        private void bindView(View view, int position) {
            TextView text = (TextView) view.findViewById(R.id.sort_attribute);
            ImageView icon = (ImageView) view.findViewById(R.id.sort_dir);

            text.setText(getActivity().getResources().getString(choiceNames[position]));

            // Only the row matching the selected attribute shows an arrow, up for DIR_ASCENDING
            // and down otherwise; other rows use INVISIBLE so every row keeps the same layout
            // width.
            if (attr.equals(choiceValues[position])) {
                if (dir == Sorter.DIR_ASCENDING) {
                    icon.setImageResource(R.drawable.ic_action_arrow_upward);
                } else {
                    icon.setImageResource(R.drawable.ic_action_arrow_downward);
                }
                icon.setVisibility(View.VISIBLE);
            } else {
                icon.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Sets the caller as target fragment, which onAttachDo uses as the only callbacks source.
     */
    public static SortDialogFragment create(String attr, int dir, Fragment target) {
        Bundle args = new Bundle();
        args.putString(ARG_ATTR, attr);
        args.putInt(ARG_DIR, dir);
        SortDialogFragment rv = new SortDialogFragment();
        rv.setArguments(args);
        rv.setTargetFragment(target, 0);
        return rv;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults are "name" ascending when no arguments are given.
        attr = getArguments().getString(ARG_ATTR, Sorter.SORT_ATTRIBUTE_NAME);
        dir = getArguments().getInt(ARG_DIR, Sorter.DIR_ASCENDING);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Saved state overrides the argument values so a selection made before recreation
        // survives.
        if (savedInstanceState != null) {
            attr = savedInstanceState.getString(ARG_ATTR, attr);
            dir = savedInstanceState.getInt(ARG_DIR, dir);
        }

        return dialog();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(ARG_ATTR, attr);
        outState.putInt(ARG_DIR, dir);
    }

    /**
     * Only the target fragment is checked; without one that implements SortDialogCallbacks, OK and
     * cancel report nothing.
     */
    @Override
    public void onAttachDo(Context context) {
        if (getTargetFragment() instanceof SortDialogCallbacks) {
            callbacks = (SortDialogCallbacks) getTargetFragment();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (callbacks != null) {
            callbacks.onSortDialogCancel();
        }
        dialog.dismiss();
    }

    private Dialog dialog() {
        adapter = new SortAdapter();

        ListView listView = (ListView) getActivity().getLayoutInflater().inflate(R.layout.frag_sort_list, null);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
                // Tapping the selected attribute flips direction: a positive dir becomes
                // DIR_DESCENDING, anything else DIR_ASCENDING. Picking a new attribute resets the
                // direction, descending for time and ascending for name or size.
                if (attr.equals(choiceValues[which])) {
                    if (dir > 0) {
                        dir = Sorter.DIR_DESCENDING;
                    } else {
                        dir = Sorter.DIR_ASCENDING;
                    }
                } else {
                    attr = choiceValues[which];
                    if (choiceValues[which].equals(Sorter.SORT_ATTRIBUTE_TIME)) {
                        dir = Sorter.DIR_DESCENDING;
                    } else {
                        dir = Sorter.DIR_ASCENDING;
                    }
                }

                // Redraws the rows so the arrow moves to the new selection or flips.
                adapter.notifyDataSetChanged();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder
                .setTitle(R.string.sort_title)
                .setPositiveButton(R.string.sort_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (callbacks != null) {
                            callbacks.onSortDialogOk(attr, dir);
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.sort_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // cancel() rather than dismiss() so onCancel runs and sends
                        // onSortDialogCancel.
                        dialog.cancel();
                    }
                })
                .setView(listView);

        return builder.create();
    }

    /**
     * onSortDialogOk gets the attribute value and direction as they stand when OK is pressed.
     */
    public interface SortDialogCallbacks {
        void onSortDialogOk(String attr, int dir);

        void onSortDialogCancel();
    }
}
