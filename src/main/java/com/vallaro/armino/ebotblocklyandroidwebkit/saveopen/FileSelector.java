/*
 * Shows a folder-browsing dialog and hands one absolute path to an OnHandleFileListener. refresh
 * rebuilds two lists in step from mFolder: mRows holds the File behind each row and mAdapter holds
 * the text shown, so a tapped position indexes both. Tapping a folder moves mFolder and refreshes
 * the list. Tapping a file either loads it or, when saving, copies its name into the name field.
 * The save button builds the path from mFolder and the typed name. The dialog is dismissed before
 * the listener is called.
 */
package com.vallaro.armino.ebotblocklyandroidwebkit.saveopen;

import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.vallaro.armino.ebotblocklyandroidwebkit.R;
import com.vallaro.armino.ebotblocklyandroidwebkit.common.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A dialog that browses the folders of external storage, starting in the Ebot folder. It lists
 * ".." (except at the storage root), the sub-folders and the files with the given extension.
 * LOAD hands the tapped file's path to the listener; SAVE hands the current folder plus the typed
 * name, with the extension appended when it is missing.
 */
public class FileSelector {

    private final Dialog mDialog;
    private final FileOperation mOperation;
    private final OnHandleFileListener mListener;
    private final String mExtension;
    /**
     * The upper limit of browsing: refresh offers no ".." row when mFolder is this folder.
     */
    private final File mRoot = Environment.getExternalStorageDirectory();
    /**
     * The folder being listed; it changes only when a folder row, including "..", is tapped.
     */
    private File mFolder;
    // the files behind the list rows, in the same order
    private final List<File> mRows = new ArrayList<>();
    private final ArrayAdapter<String> mAdapter;
    private final TextView mPath;
    private final EditText mName;

    public FileSelector(Context context, FileOperation operation, OnHandleFileListener listener, String extension) {
        mOperation = operation;
        mListener = listener;
        mExtension = extension;
        // Starts in the Ebot folder under the storage root and creates it when missing, so the
        // first listing has a folder to read.
        mFolder = new File(mRoot, Util.EBOT_FOLDER);
        if (!mFolder.exists()) mFolder.mkdirs();

        mDialog = new Dialog(context);
        mDialog.setContentView(R.layout.dialog_file_selector);
        mPath = mDialog.findViewById(R.id.dfs_tv_path);
        mName = mDialog.findViewById(R.id.dfs_txt_name);
        ListView list = mDialog.findViewById(R.id.dfs_lv_files);
        mAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The same position is valid in mRows because refresh adds to it and to the
                // adapter together.
                File file = mRows.get(position);
                if (file.isDirectory()) {
                    mFolder = file;
                    refresh();
                } else if (mOperation == FileOperation.LOAD) {
                    mDialog.dismiss();
                    // The dialog is closed first, then the listener gets the absolute path of the
                    // tapped file.
                    mListener.handleFile(file.getAbsolutePath());
                } else {
                    // a tapped file fills in its name, to save over it
                    mName.setText(file.getName().substring(0, file.getName().length() - mExtension.length()));
                }
            }
        });

        Button save = mDialog.findViewById(R.id.dfs_btn_save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is trimmed, so a name of only spaces counts as empty; it is refused
                // with an error on the field and the dialog stays open.
                String name = mName.getText().toString().trim();
                if (name.isEmpty()) {
                    mName.setError(v.getContext().getString(R.string.this_field_can_not_be_blank));
                    return;
                }
                // For example, with ".xml" the name "blink" becomes "blink.xml" and "blink.xml"
                // stays unchanged. No check is made for an existing file of that name.
                if (!name.endsWith(mExtension)) name = name + mExtension;
                mDialog.dismiss();
                mListener.handleFile(new File(mFolder, name).getAbsolutePath());
            }
        });
        // The name field and the save button appear only when saving.
        mDialog.findViewById(R.id.dfs_ll_save).setVisibility(operation == FileOperation.SAVE ? View.VISIBLE : View.GONE);
    }

    public void show() {
        // The current folder is listed again each time the dialog is shown.
        refresh();
        mDialog.show();
    }

    private void refresh() {
        mRows.clear();
        mAdapter.clear();
        // ".." comes first, except at the storage root or when the folder has no parent.
        if (!mFolder.equals(mRoot) && mFolder.getParentFile() != null) {
            mRows.add(mFolder.getParentFile());
            mAdapter.add("..");
        }
        File[] files = mFolder.listFiles();
        // listFiles returns null when the folder cannot be read; it is treated as empty, so only
        // ".." is shown.
        if (files == null) files = new File[0];
        // Sorting by File's natural order, by path name, keeps both passes below in alphabetical
        // order.
        Arrays.sort(files);
        // Two passes over the same sorted array put every folder before any file.
        for (File f : files) {
            if (f.isDirectory()) {
                mRows.add(f);
                // A trailing separator marks a row as a folder; for example "lessons" is shown as
                // "lessons/".
                mAdapter.add(f.getName() + File.separator);
            }
        }
        for (File f : files) {
            if (f.isFile() && f.getName().endsWith(mExtension)) {
                mRows.add(f);
                mAdapter.add(f.getName());
            }
        }
        mPath.setText(mFolder.getAbsolutePath());
    }
}
