/*
 * Shows saved media projects as a grid of cards and opens editors for them. Startup ensures the
 * projects folder exists, parses every .ebotm file in it into the static mJsonList, and builds a
 * card list whose first card starts a new project; MediaAdapter draws that same list. Tapping a
 * card or loading a file through the Open button starts another activity for result, and on return
 * the cards are rebuilt from mJsonList without rereading the folder. The static ReadMediaEbot lets
 * other code wait briefly for a device reply through mediaStateChanged.
 */
package com.vallaro.armino.ebotblocklyandroidwebkit.media;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.vallaro.armino.ebotblocklyandroidwebkit.R;
import com.vallaro.armino.ebotblocklyandroidwebkit.WelcomeActivity;
import com.vallaro.armino.ebotblocklyandroidwebkit.common.Util;
import com.vallaro.armino.ebotblocklyandroidwebkit.saveopen.FileOperation;
import com.vallaro.armino.ebotblocklyandroidwebkit.saveopen.FileSelector;
import com.vallaro.armino.ebotblocklyandroidwebkit.saveopen.OnHandleFileListener;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaActivity extends AppCompatActivity {
    /**
     * Static, so it outlives this activity; the index sent to MediaSelectActivity is a position in
     * this list.
     */
    public static ArrayList<JSONObject> mJsonList = new ArrayList<>();
    public static String mediaResponse = Util.EMPTY;
    /**
     * ReadMediaEbot waits only while this is true and WelcomeActivity.wConnected is set.
     */
    public static boolean isMediaRunning = false;
    /**
     * Monitor for ReadMediaEbot: a writer that stores mediaResponse and calls notify on it ends
     * the wait early.
     */
    public static final Object mediaStateChanged = new Object();
    private Context context = this;
    private List<ProjectItem> mProjectList = new ArrayList<>();
    private MediaAdapter gridAdapter;
    /**
     * Request code for every activity started here; onActivityResult reacts only to it.
     */
    private final int MEDIA_IDENTIFIER = 125;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media);
        // Runs before readProjects so the folder exists when it is listed.
        createAppMediaFolder();
        Button btnOpen = findViewById(R.id.am_btn_open);
        GridView gvProjects = findViewById(R.id.am_gv_container);
        readProjects();
        btnOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FileSelector fileSelector = new FileSelector(context, FileOperation.LOAD, mLoadFileListener, Util.EBOT_MEDIA_EXTENSION);
                fileSelector.show();
            }
        });
        // The adapter holds mProjectList itself, so refilling that list and calling
        // notifyDataSetChanged updates the grid.
        gridAdapter = new MediaAdapter(context, mProjectList);
        gvProjects.setAdapter(gridAdapter);
        gvProjects.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A card keeps its project's place in mJsonList (plus one), which differs from its
                // place in the grid once a project without a name or icon got no card.
                onGridAction(mProjectList.get(position).getPosition());
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == MEDIA_IDENTIFIER) {
            // Runs whatever the result code, so a cancelled editor still rebuilds the cards.
            addCards();
            refreshAdapters();
        }
    }

    public void showMessage(final String message) {
        // Posting to the UI thread lets callers on any thread show a toast.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            Toast.makeText(context,message,Toast.LENGTH_SHORT).show();
            }
        });

    }

    OnHandleFileListener mLoadFileListener = new OnHandleFileListener() {
        @Override
        public void handleFile(String filePathName) {
            // A file that cannot be read or parsed gives null, and nothing opens.
            JSONObject jsonObject = readFromFile(filePathName);
            if (jsonObject != null) {
                Intent iMedia = new Intent(context, MediaEditActivity.class);
                iMedia.putExtra(Util.PROJECT_JSON, jsonObject.toString());
                startActivityForResult(iMedia, MEDIA_IDENTIFIER);
            }
        }
    };

    /**
     * Clears mediaResponse, waits up to 200 ms for a notify on mediaStateChanged, and returns
     * whatever mediaResponse then holds, empty if nothing arrived. When media is not running or
     * there is no connection it returns the last stored value without waiting.
     */
    public static String ReadMediaEbot() {
        if (isMediaRunning && WelcomeActivity.wConnected) {
            mediaResponse = Util.EMPTY;
            // Wait briefly for a response from the device
            synchronized (mediaStateChanged) {
                try {
                    // wait releases the monitor while waiting, so a writer can synchronize on it
                    // and notify.
                    mediaStateChanged.wait(200);
                } catch (InterruptedException e) {

                }
            }
        }

        return mediaResponse;
    }

    private void addCards() {
        mProjectList.clear();

        // The plus icon becomes Base64 PNG so the New Project card goes through the same decode
        // path in getView as project icons.
        Drawable drawable = ContextCompat.getDrawable(context, R.drawable.blue_plus);
        String iconString = Util.EMPTY;
        if (drawable != null) {
            iconString = Base64.encodeToString(Util.getByteArrayFromBitmap(((BitmapDrawable) drawable).getBitmap()), Base64.DEFAULT);
        }
        // Position 0 marks the New Project card for onGridAction.
        mProjectList.add(new ProjectItem(0, Util.NEW_PROJECT, iconString));
        for (int i = 0; i < mJsonList.size(); i++) {
            try {
                String name = mJsonList.get(i).getString(Util.NAME);
                // A project lacking name or icon throws here and gets no card, but later cards
                // keep i + 1; e.g. with three projects and the second missing its icon, the cards
                // carry positions 0, 1 and 3.
                String icon = mJsonList.get(i).getString(Util.ICON);
                mProjectList.add(new ProjectItem(i + 1, name, icon));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void refreshAdapters() {
        gridAdapter.notifyDataSetChanged();
    }

    private void readProjects() {
        // Clearing first avoids duplicates when the list is filled again.
        mJsonList.clear();
        File root = Environment.getExternalStorageDirectory();
        if (root.canRead()) {
            File file = new File(root.getAbsolutePath() + File.separator + Util.EBOT_FOLDER + File.separator + Util.MEDIA_PROJECT_FOLDER);
            File[] files = file.listFiles();
            if (files != null) {
                // Only plain files directly in the folder are read, in the order listFiles returns
                // them.
                for (File s : files) {
                    if (s.isFile()) {
                        if (s.getAbsolutePath().endsWith(Util.EBOT_MEDIA_EXTENSION)) {
                            JSONObject jsonObject = readFromFile(s.getAbsolutePath());
                            if (jsonObject != null) {
                                try {
                                    // Stores the file name inside the project JSON under FILE_NAME
                                    // so it travels with the project.
                                    jsonObject.put(Util.FILE_NAME, s.getName());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                mJsonList.add(jsonObject);
                            }
                        }
                    }
                }
            }
        }
        // Runs even when storage cannot be read, leaving only the New Project card.
        addCards();
    }

    private void createAppMediaFolder() {
        File root = Environment.getExternalStorageDirectory();
        if (root.canRead()) {
            File file = new File(root.getAbsolutePath() + File.separator + Util.EBOT_FOLDER + File.separator + Util.MEDIA_PROJECT_FOLDER);
            if (!file.exists()) {
                // mkdirs also creates the parent Ebot folder when it is missing.
                file.mkdirs();
            }
            // Hands the folder path to the media scanner so the system indexes it.
            scanFile(file.getAbsolutePath());
        } else {
            showMessage(getString(R.string.storage_access_denied));
        }
    }

    private void scanFile(final String path) {
        MediaScannerConnection.scanFile(
                context,
                new String[]{path},
                null,
                null);
    }

    private JSONObject readFromFile(String filePathName) {
        StringBuilder Content = new StringBuilder();
        try {
            File file = new File(filePathName);
            FileInputStream fIn = new FileInputStream(file);
            DataInputStream myInput = new DataInputStream(fIn);
            BufferedReader br = new BufferedReader(new InputStreamReader(myInput));
            String strLine;
            // Lines are joined without line breaks, which keeps JSON valid since line breaks are
            // only whitespace between tokens.
            while ((strLine = br.readLine()) != null) {
                Content.append(strLine);
            }
            myInput.close();
            return new JSONObject(Content.toString().trim());
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached on any read or parse failure.
        return null;
    }

    /**
     * Caches one card's views in the row's tag so recycled rows skip findViewById.
     */
    static class ViewHolder {
        ImageView imageInListView;
        TextView textInListView;
    }


    public class MediaAdapter extends BaseAdapter {
        private LayoutInflater layoutinflater;
        private List<ProjectItem> listProject;

        MediaAdapter(Context context, List<ProjectItem> pMasterList) {
            layoutinflater = LayoutInflater.from(context);
            listProject = pMasterList;
        }

        @Override
        public int getCount() {
            return listProject.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder listViewHolder;
            if (convertView == null) {
                listViewHolder = new ViewHolder();
                convertView = layoutinflater.inflate(R.layout.list_item_media_card, parent, false);
                listViewHolder.textInListView = convertView.findViewById(R.id.lim_tv_name);
                listViewHolder.imageInListView = convertView.findViewById(R.id.lim_iv_icon);
                convertView.setTag(listViewHolder);
            } else {
                listViewHolder = (ViewHolder) convertView.getTag();
            }
            listViewHolder.textInListView.setText(listProject.get(position).getName());
            // Decode failures and out-of-memory errors are swallowed so one bad icon still leaves
            // the card with its name.
            try {
                byte[] bytes = Base64.decode(listProject.get(position).getIcon(), Base64.DEFAULT);
                // The Base64 string holds encoded image bytes, decoded into a Bitmap before Glide
                // loads it.
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

                int loaderRes = R.drawable.media;
                int corner = 15;
                // Fits the image in the view, then rounds corners with a 15 px radius; the media
                // drawable shows while loading and on error.
                RequestOptions options = new RequestOptions()
                        .placeholder(loaderRes)
                        .error(loaderRes)
                        .transforms(new FitCenter(), new RoundedCorners(corner));
                // A tenth-size version shows first while the full one loads.
                Glide.with(context)
                        .load(bitmap)
                        .apply(options)
                        .thumbnail(0.1f)
                        .into(listViewHolder.imageInListView);
            } catch (Exception | OutOfMemoryError e) {
            }
            return convertView;
        }
    }

    /**
     * position is a card's stored value, not its grid place: 0 opens an empty editor, any other n
     * opens MediaSelectActivity with mJsonList index n - 1.
     */
    public void onGridAction(int position) {
        if (position == 0) {
            Intent iMedia = new Intent(context, MediaEditActivity.class);
            startActivityForResult(iMedia, MEDIA_IDENTIFIER);
        } else {
            if (mJsonList.size() > 0) {
                // The catch also covers an index past the end of mJsonList.
                try {
                    JSONObject entry = mJsonList.get(position - 1);
                    if (entry != null) {
                        Intent iMedia = new Intent(context, MediaSelectActivity.class);
                        iMedia.putExtra(Util.PROJECT_INDEX, position - 1);
                        startActivityForResult(iMedia, MEDIA_IDENTIFIER);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * One grid card's label, Base64 icon, and the position value onGridAction acts on.
     */
    public class ProjectItem {
        private int position;
        private String name;
        private String icon;

        ProjectItem(int position, String pName, String pIcon) {
            this.position = position;
            this.name = pName;
            this.icon = pIcon;
        }

        public int getPosition() {
            return this.position;
        }

        public String getName() {
            return this.name;
        }

        public String getIcon() {
            return this.icon;
        }
    }
}
