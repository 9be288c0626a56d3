/*
 * Edits a name, start and end and shows the current tags as a single line, working as step 1
 * inside a parent fragment that implements Callback. The parent pushes values in through update
 * and reads them back with the getters. The tags link and the save button call back to the parent,
 * and save is refused while the name is empty.
 */
package com.torritix.myrealvideo.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.torritix.myrealvideo.R;

import java.util.Locale;

public class SavePathFragmentStep1 extends Fragment {

    private EditText nameField;
    private EditText startField;
    private EditText endField;
    private TextView tagsView;

    public SavePathFragmentStep1() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_save_path_step1, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        nameField = view.findViewById(R.id.tags_input);
        startField = view.findViewById(R.id.video_start_place);
        endField = view.findViewById(R.id.video_stop_place);
        tagsView = view.findViewById(R.id.tags_label);
        view.findViewById(R.id.tags_next).setOnClickListener(v -> openTags());
        view.findViewById(R.id.save_button).setOnClickListener(v -> onSave());
    }

    /**
     * Re-reads the tags from the parent on each resume, so tags edited in step 2 appear once the
     * back stack pop brings this step back.
     */
    @Override
    public void onResume() {
        super.onResume();
        Fragment parent = getParentFragment();
        if (parent instanceof Callback) {
            String tags = ((Callback) parent).getTags();
            if (tagsView != null) {
                showTags(tags);
            }
        }
    }

    public static SavePathFragmentStep1 newInstance() {
        Bundle arguments = new Bundle();
        SavePathFragmentStep1 fragment = new SavePathFragmentStep1();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Fields are null until onViewCreated runs, so calls before then set nothing.
     */
    public void update(String name, String start, String end, String tags) {
        if (nameField != null) {
            nameField.setText(name);
        }
        if (startField != null) {
            startField.setText(start);
        }
        if (endField != null) {
            endField.setText(end);
        }
        if (tagsView != null) {
            showTags(tags);
        }
    }

    /**
     * Each getter returns an empty string when the view has not been created.
     */
    public String getName() {
        return nameField == null ? "" : nameField.getText().toString();
    }

    public String getStart() {
        return startField == null ? "" : startField.getText().toString();
    }

    public String getEnd() {
        return endField == null ? "" : endField.getText().toString();
    }

    private void showTags(final String _tags) {
        // Splits on commas and rejoins with a comma and a space, without trimming: "a,b" becomes
        // "a, b", and null or empty shows nothing after the label.
        String tags = TextUtils.isEmpty(_tags) ? "" : String.join(", ", _tags.split(","));
        tagsView.setText(String.format(Locale.getDefault(), "%s: %s", getString(R.string.video_tags), tags));
    }

    private void openTags() {
        Fragment fragment = getParentFragment();
        if (fragment instanceof Callback) {
            ((Callback) fragment).onTags();
        }
    }

    /**
     * An empty name shows a toast and stops; a failure to show the toast is only logged.
     */
    private void onSave() {
        String name = getName();
        if (TextUtils.isEmpty(name)) {
            try {
                Toast.makeText(getContext(), R.string.video_missing_desc, Toast.LENGTH_SHORT).show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }
        Fragment fragment = getParentFragment();
        if (fragment instanceof Callback) {
            ((Callback) fragment).onSave();
        }
    }

    /**
     * Implemented by the parent fragment: getTags supplies the line shown, onTags opens step 2 and
     * onSave takes the fields.
     */
    public interface Callback {
        String getTags();

        void onTags();

        void onSave();
    }
}
