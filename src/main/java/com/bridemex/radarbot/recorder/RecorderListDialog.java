/*
 * A dialog listing the saved records held by RecorderFragment.current. A tap sends action 1 to the
 * listener and a long press sends action 2. The listener's return value decides whether the dialog
 * closes, and the adapter is refreshed after each call. The adapter reads the list on every
 * access, so rows follow whatever the listener changes. Without a listener, any tap just closes
 * the dialog.
 */
package com.bridemex.radarbot.recorder;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.radar.germany.R;

import java.util.ArrayList;

/**
 * Muestra el dialogo con la lista de historiales guardados
 */
public class RecorderListDialog extends DialogFragment
        implements AdapterView.OnItemClickListener,
                    AdapterView.OnItemLongClickListener {

    /**
     * Created in onCreateDialog; the click handlers notify it after the listener runs.
     */
    RecordAdapter adapter;
    ListView listView;
    /**
     * Null until setListener is called; while null, taps close the dialog without any action.
     */
    private RecordActionListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated without a parent because the AlertDialog hosts it as its custom view.
        View list = inflater.inflate(R.layout.recorder_list_dialog, null, false);

        listView = (ListView) list.findViewById(R.id.list);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        listView.setAdapter(adapter = new RecordAdapter());

        return new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.load_record))
                .setView(list)
                .create();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        boolean closeDialog = true;
        if (listener != null) {
            closeDialog = listener.onRecordAction(this, i, 1);
            // Refreshed so the rows reflect any change the listener made to the record list before
            // the dialog may stay open.
            adapter.notifyDataSetChanged();
        }
        if (closeDialog) {
            dismiss();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        boolean closeDialog = true;
        if (listener != null) {
            closeDialog = listener.onRecordAction(this, i, 2);
            adapter.notifyDataSetChanged();
        }
        if (closeDialog) {
            dismiss();
        }
        // Returning true consumes the long press, so no row click follows it.
        return true;
    }

    private class RecordAdapter extends BaseAdapter {

        /**
         * Read on every call rather than kept, so count and rows always match the fragment's
         * current list; RecorderFragment.current must be set while the dialog is shown.
         */
        ArrayList<Record> getRecords() { return RecorderFragment.current.records; }

        @Override
        public int getCount() {
            return getRecords().size();
        }

        @Override
        public Object getItem(int i) {
            return getRecords().get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as its id, matching the pos passed to the listener.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Recycled rows are reused and only their text is reset.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                view = inflater.inflate(R.layout.record_cell, viewGroup, false);
            }
            Record record = getRecords().get(i);
            TextView text = (TextView) view.findViewById(R.id.text);
            text.setText(record.getDisplayName());
            return view;
        }
    }

    public interface RecordActionListener {
        // action: 1 = row clicked, 2 = row long-clicked; returns true to close the dialog
        boolean onRecordAction(RecorderListDialog dlg, int pos, int action);
    }

    /**
     * Must be called before the user taps a row, or the action is lost and the dialog closes.
     */
    public void setListener(RecordActionListener listener) {
        this.listener = listener;
    }
}
