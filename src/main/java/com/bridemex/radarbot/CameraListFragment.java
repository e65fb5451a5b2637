/*
 * Lets the user drill down from states to roads to the cameras on one road, each level being a new
 * instance of this fragment pushed on the host NavigationFragment. A factory method stores the
 * mode and the chosen names in the arguments, onCreate reads them back, and onResume fills items
 * from CameraRepository for that mode. A private adapter turns items into SimpleCell rows for the
 * two name levels and CameraCell rows for cameras. Camera rows start image loads with a callback
 * that refreshes the list, and their reload buttons restart a load.
 */
package com.bridemex.radarbot;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.radar.germany.R;
import com.bridemex.radarbot.camera.Camera;
import com.bridemex.radarbot.camera.CameraRepository;
import com.bridemex.http.StringUtils;

import java.util.ArrayList;

public class CameraListFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    /**
     * These three values are the levels of one drill-down. The mode decides what items holds,
     * which header text shows and which cell class getView builds.
     */
    public static final int MODE_STATE_LIST = 0;
    public static final int MODE_ROAD_LIST = 1;
    public static final int MODE_CAMERA_LIST = 2;

    ListView list;
    CameraListAdapter adapter;

    /**
     * This is a raw list whose element type depends on mode: String names in the state and road
     * modes, and Camera objects in the camera mode. getView and onItemClick cast the elements to
     * match.
     */
    ArrayList items;
    int mode;
    String state;   // stored when mode = MODE_ROAD_LIST
    String road;    // stored when mode = MODE_CAMERA_LIST

    public static CameraListFragment newStateList() {
        CameraListFragment fragment = new CameraListFragment();
        Bundle args = new Bundle();
        args.putInt("PARAM_MODE", MODE_STATE_LIST);
        // Mode and names travel in this Bundle and are read back in onCreate() under the same keys.
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The state is kept in the road-level instance so that onItemClick can pass it down together
     * with the road the user picks.
     */
    public static CameraListFragment newRoadList(String state) {
        CameraListFragment fragment = new CameraListFragment();
        Bundle args = new Bundle();
        args.putInt("PARAM_MODE", MODE_ROAD_LIST);
        args.putString("PARAM_STATE", state);
        fragment.setArguments(args);
        return fragment;
    }

    public static CameraListFragment newCameraList(String state, String road) {
        CameraListFragment fragment = new CameraListFragment();
        Bundle args = new Bundle();
        args.putInt("PARAM_MODE", MODE_CAMERA_LIST);
        args.putString("PARAM_STATE", state);
        args.putString("PARAM_ROAD", road);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.cameras_list, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        // onCreate has already run, so mode is read from the arguments before the header is
        // chosen.
        super.onViewCreated(rootView, savedInstanceState);
        list = (ListView) rootView.findViewById(R.id.list);
        adapter = new CameraListAdapter();
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);

        TextView header = (TextView) rootView.findViewById(R.id.headerText);
        switch (mode) {
            case MODE_STATE_LIST:
                header.setText(R.string.select_state_title);
                break;
            case MODE_ROAD_LIST:
                header.setText(R.string.select_road_title);
                break;
            // MODE_CAMERA_LIST lands here, so the camera level shows no header.
            default:
                header.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // This relies on arguments set by one of the three factory methods. A key that was never
        // put reads as null, so state and road stay null at the levels that do not store them.
        mode = args.getInt("PARAM_MODE");
        state = args.getString("PARAM_STATE");
        road = args.getString("PARAM_ROAD");
    }

    @Override
    public void onResume() {
        super.onResume();
        // items is replaced on every onResume() call, so the list picks up fresh repository data.
        switch (mode) {
            case MODE_STATE_LIST:
                items = CameraRepository.getStates();
                break;
            case MODE_ROAD_LIST:
                items = CameraRepository.getRoads(state);
                break;
            case MODE_CAMERA_LIST:
                items = CameraRepository.getCameras(state, road);
                break;
        }
        // The adapter already exists because onViewCreated runs before onResume. getCount reads
        // the new items when the list redraws.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the state and road levels navigate. A click on a camera row matches no case and
        // does nothing.
        switch (mode) {
            case MODE_STATE_LIST: {
                String state = (String) items.get(position);
                getHostFragment().pushFragment(CameraListFragment.newRoadList(state));
                break;
            }
            case MODE_ROAD_LIST: {
                String road = (String) items.get(position);
                // this.state is the field holding the state this road list was opened for, so the
                // camera list gets both the state and the clicked road.
                getHostFragment().pushFragment(CameraListFragment.newCameraList(this.state, road));
                break;
            }
        }
    }

    private class CameraListAdapter extends BaseAdapter implements View.OnClickListener {
        LayoutInflater inflater = LayoutInflater.from(getContext());

        @Override
        public int getCount() {
            // items is null until the first onResume, and the list shows zero rows until then.
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id, since the items carry no id of their own.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fragment never changes its mode, so a recycled convertView is always the same cell
            // class that the casts below expect.
            if (mode == MODE_STATE_LIST || mode == MODE_ROAD_LIST) {
                SimpleCell cell = (SimpleCell) ((convertView != null) ? convertView : new SimpleCell(getContext()));
                String name = (String) items.get(position);
                cell.setIcon((mode == MODE_STATE_LIST) ? R.drawable.state_icon : R.drawable.road_icon);
                cell.setLabel(name);
                convertView = cell;
            } else {
                CameraCell cell = (CameraCell) ((convertView != null) ? convertView : new CameraCell(getContext()));
                Camera camera = (Camera) items.get(position);
                cell.bindCamera(camera);
                if (camera.image != null) {
                    cell.getLoadingIndicator().setVisibility(View.INVISIBLE);
                } else {
                    cell.getLoadingIndicator().setVisibility(View.VISIBLE);
                    // camera.load reports back through this callback. The refresh runs getView
                    // again for visible rows, which now sees camera.image set and hides the
                    // indicator.
                    camera.load(new Camera.ImageCallback() {
                        @Override
                        public void onImageLoaded(Camera camera) {
                            CameraListAdapter.this.notifyDataSetChanged();
                        }
                    });
                }
                // The tag holds the cell, so onClick reaches whichever camera the cell shows at
                // click time, even after the row has been recycled for another camera.
                cell.getReloadButton().setTag(cell);
                cell.getReloadButton().setOnClickListener(this);
                convertView = cell;
            }
            return convertView;
        }

        @Override
        public void onClick(View view) {
            CameraCell cell = (CameraCell) view.getTag();
            final Camera camera = cell.getCamera();
            // The isLoading check stops repeated taps from starting another reload while one is
            // still running.
            if (!camera.isLoading()) {
                cell.getLoadingIndicator().setVisibility(View.VISIBLE);
                camera.reload(new Camera.ImageCallback() {
                    @Override
                    public void onImageLoaded(Camera camera) {
                        CameraListAdapter.this.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    /**
     * Row for one camera. Each child view is looked up with findViewById on first use and then
     * cached in its field.
     */
    private class CameraCell extends LinearLayout {
        private ImageButton reloadButton;
        private TextView nameView;
        private ImageView cameraImage;
        private ProgressBar loadingIndicator;

        Camera camera;

        public CameraCell(Context context) {
            super(context);
            Log.d("CAM", "new CameraCell");
            LayoutInflater inflater = LayoutInflater.from(context);
            inflater.inflate(R.layout.camera_cell, this, true);
        }

        public ImageButton getReloadButton() {
            if (reloadButton == null) {
                reloadButton = (ImageButton) findViewById(R.id.reloadButton);
            }
            return reloadButton;
        }

        public TextView getNameView() {
            if (nameView == null) {
                nameView = (TextView) findViewById(R.id.nameText);
            }
            return nameView;
        }

        public ImageView getCameraImage() {
            if (cameraImage == null) {
                cameraImage = (ImageView) findViewById(R.id.cameraImage);
            }
            return cameraImage;
        }

        public ProgressBar getLoadingIndicator() {
            if (loadingIndicator == null) {
                loadingIndicator = (ProgressBar) findViewById(R.id.loadingIndicator);
            }
            return loadingIndicator;
        }

        public Camera getCamera() {
            return camera;
        }

        public void bindCamera(Camera camera) {
            // When a recycled cell is bound to a different camera, the previous camera is
            // released. Binding the same camera again keeps it.
            if (camera != this.camera && this.camera != null) {
                this.camera.release();
            }

            this.camera = camera;
            getNameView().setText(StringUtils.format("%s - %s", camera.road, camera.name));
            // camera.image is null until a load finishes, and setting a null bitmap clears the
            // image left over from a recycled row.
            getCameraImage().setImageBitmap(camera.image);
        }
    }

    /**
     * Icon-and-label row used at the state and road levels. Its views are cached the same lazy way
     * as in CameraCell.
     */
    private class SimpleCell extends LinearLayout {
        private TextView textView;
        private ImageView iconView;

        public SimpleCell(Context context) {
            super(context);
            LayoutInflater inflater = LayoutInflater.from(context);
            inflater.inflate(R.layout.simple_cell, this, true);
        }

        public void setIcon(int resId) {
            if (iconView == null) {
                iconView = (ImageView) findViewById(R.id.icon);
            }
            iconView.setImageResource(resId);
        }

        public void setLabel(String label) {
            if (textView == null) {
                textView = (TextView) findViewById(R.id.text);
            }
            textView.setText(label);
        }
    }
}
