/*
 * Runs a full-screen dialog with two child steps: step 1 edits a name, start and end, and step 2
 * edits the tags. The dialog holds the name, start, end and tags, first read from its arguments.
 * Step 1 is filled from them in onStart and reads the tags through Callback.getTags, while step 2
 * gets the tags when created and hands them back when goBack pops it. On save, the step 1 fields
 * and the held tags go with the id argument to the parent fragment or activity implementing
 * Callback. Back from step 1 reports cancellation.
 */
package com.torritix.myrealvideo.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.torritix.myrealvideo.R;

public class SavePathFragment extends DialogFragment implements SavePathFragmentStep1.Callback {

    public static final String TAG = SavePathFragment.class.getName();
    /**
     * Both steps are added under this tag, so getContent finds whichever step is current.
     */
    private static final String TAG_CONTENT = "content";

    private String name;
    private String start;
    private String end;
    private String tags;

    public SavePathFragment() {

    }

    public static SavePathFragment newInstance(String start, String end) {
        // Starts with no name or tags and an id of -1.
        return newInstance(null, start, end, null, -1);
    }

    public static SavePathFragment newInstance(String name,
                                               String start,
                                               String end,
                                               String tags,
                                               long id) {
        Bundle arguments = new Bundle();
        arguments.putString(Arguments.NAME, name);
        arguments.putString(Arguments.START, start);
        arguments.putString(Arguments.END, end);
        arguments.putString(Arguments.TAGS, tags);
        arguments.putLong(Arguments.ID, id);

        SavePathFragment fragment = new SavePathFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_save_path, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.back_button).setOnClickListener(v -> goBack());
        // Chosen from the current step, so a dialog recreated on step 2 keeps the tags title.
        setTitle(getString(getContent(SavePathFragmentStep2.class) != null ? R.string.video_tags : R.string.video_edit));
        // Every step is added to the child back stack. Step 2 is left with popBackStack() in
        // goBack(). A recreated dialog keeps the step restored with it.
        if (savedInstanceState == null) {
            goToStep(SavePathFragmentStep1.newInstance());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.MyRVFullscreenDialogStyle);

        Bundle arguments = getArguments();
        if (arguments != null) {
            name = arguments.getString(Arguments.NAME);
            start = arguments.getString(Arguments.START);
            end = arguments.getString(Arguments.END);
            tags = arguments.getString(Arguments.TAGS);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Pushes the held values into step 1 each time the dialog starts; while step 2 is current,
        // this finds nothing and fills nothing.
        SavePathFragmentStep1 content = getContent(SavePathFragmentStep1.class);
        if (content != null) {
            content.update(name, start, end, tags);
        }
    }

    @Override
    public void onTags() {
        setTitle(getString(R.string.video_tags));
        // Step 2 is seeded with the held tags; step 1 goes to the back stack and is restored by
        // the pop in goBack.
        goToStep(SavePathFragmentStep2.newInstance(tags));
    }

    @Override
    public void onSave() {
        // Name, start and end come from step 1's fields; the tags are the held value, which goBack
        // updates when leaving step 2.
        SavePathFragmentStep1 content = getContent(SavePathFragmentStep1.class);
        if (content != null) {
            name = content.getName();
            start = content.getStart();
            end = content.getEnd();
        }
        Callback callback = getCallback();
        if (callback != null) {
            Bundle arguments = getArguments();
            // Without arguments the id is -1, the same value the two-argument newInstance stores.
            long id = arguments != null ? arguments.getLong(Arguments.ID) : -1;
            callback.onVideoDataConfirmed(name, start, end, tags, id);
        }
    }

    @Override
    public String getTags() {
        return tags;
    }

    private void goBack() {
        // On step 2 the edited tags are kept and the pop restores step 1; on step 1 the edit is
        // reported as cancelled.
        SavePathFragmentStep2 content = getContent(SavePathFragmentStep2.class);
        if (content != null) {
            tags = content.getTags();
            setTitle(getString(R.string.video_edit));
            getChildFragmentManager().popBackStack();
        } else {
            Callback callback = getCallback();
            if (callback != null) {
                callback.onVideoDataCancelled();
            }
        }
    }

    private Callback getCallback() {
        // Parent fragment first, then activity; null if neither implements Callback.
        Fragment fragment = getParentFragment();
        if (fragment instanceof Callback) {
            return (Callback) fragment;
        }
        FragmentActivity activity = getActivity();
        if (activity instanceof Callback) {
            return (Callback) activity;
        }
        return null;
    }

    private void setTitle(final String title) {
        // Does nothing before the view exists.
        View root = getView();
        if (root == null) {
            return;
        }
        TextView titleLabel = root.findViewById(R.id.title);
        titleLabel.setText(title);
    }

    private void goToStep(final Fragment fragment) {
        // Replaces the current step in R.id.container and records the change, so a pop restores
        // the previous step.
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.container, fragment, TAG_CONTENT)
                .addToBackStack(null)
                .commit();
    }

    private <T extends Fragment> T getContent(Class<T> type) {
        // isInstance is false for null, so a missing step or a step of another type gives null.
        Fragment fragment = getChildFragmentManager().findFragmentByTag(TAG_CONTENT);
        if (type.isInstance(fragment)) {
            return type.cast(fragment);
        }
        return null;
    }

    private static class Arguments {
        static final String NAME = "name";
        static final String START = "start";
        static final String END = "end";
        static final String TAGS = "tags";
        static final String ID = "id";
    }

    public interface Callback {
        void onVideoDataConfirmed(String name, String start, String end, String tags, long id);

        void onVideoDataCancelled();
    }
}
