/*
 * Edits a list of tags as step 2, starting from the comma-separated string in its arguments and
 * giving the edited list back through getTags as one comma-joined string. The adapter owns the
 * list. Adding through the input field or deleting from a row changes it and refreshes the
 * remaining-characters counter, which measures the joined string against MAX_CHARACTERS.
 */
package com.torritix.myrealvideo.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torritix.myrealvideo.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SavePathFragmentStep2 extends Fragment {

    /**
     * Only the counter uses this limit, measured on the comma-joined string with the separators
     * included.
     */
    private static final int MAX_CHARACTERS = 256;

    /**
     * Created with the fragment and reaching it through a weak reference, so delete can refresh
     * the counter.
     */
    private final TagsAdapter adapter = new TagsAdapter(this);
    private EditText tagInput;
    private TextView remainingCharactersLabel;

    public SavePathFragmentStep2() {
        // Required empty public constructor
    }

    public static SavePathFragmentStep2 newInstance(String tags) {
        Bundle arguments = new Bundle();
        arguments.putString(Arguments.TAGS, tags);
        SavePathFragmentStep2 fragment = new SavePathFragmentStep2();
        fragment.setArguments(arguments);
        return fragment;
    }

    public String getTags() {
        // Joined with a bare comma: ["a", "bc"] gives "a,bc".
        return String.join(",", adapter.items);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_save_path_step2, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        List<String> tags = new ArrayList<>();
        Bundle arguments = getArguments();
        // getString can return null; TextUtils.isEmpty treats null and empty alike.
        String rawTags = arguments != null ? arguments.getString(Arguments.TAGS) : "";
        if (!TextUtils.isEmpty(rawTags)) {
            // Pieces are trimmed and blank ones dropped: " a, ,b" gives ["a", "b"].
            for (String item : rawTags.split(",")) {
                String trimmed = item.trim();
                if (!TextUtils.isEmpty(trimmed)) {
                    tags.add(trimmed);
                }
            }
        }
        adapter.refresh(tags);

        ListView listView = view.findViewById(R.id.tags_list);
        listView.setAdapter(adapter);

        tagInput = view.findViewById(R.id.tags_input);
        remainingCharactersLabel = view.findViewById(R.id.available_characters);

        view.findViewById(R.id.add_button).setOnClickListener(v -> addTag());

        updateCounter();
    }

    private void addTag() {
        // Blank input is ignored, but a kept tag is stored untrimmed. A tag containing a comma
        // shows as one row, yet splits into several when its joined string is parsed again.
        String tag = tagInput.getText().toString();
        if (!TextUtils.isEmpty(tag.trim())) {
            adapter.add(tag);
        }
        // The input is cleared and the counter refreshed even when nothing was added.
        tagInput.setText("");
        updateCounter();
    }

    private int getAvailableCharacters() {
        String tags = getTags();
        // For "a,bc" the result is 256 - 4 = 252; past 256 characters it stays at 0.
        return Math.max(0, MAX_CHARACTERS - tags.length());
    }

    private void updateCounter() {
        String text = getString(R.string.remaining_characters, getAvailableCharacters());
        remainingCharactersLabel.setText(text);
    }

    private static class Arguments {
        static final String TAGS = "tags";
    }

    static class TagsAdapter extends BaseAdapter {

        /**
         * When the fragment has been collected, delete still updates the list but skips the
         * counter.
         */
        private final WeakReference<SavePathFragmentStep2> ref;
        private final List<String> items = new ArrayList<>();

        public TagsAdapter(final SavePathFragmentStep2 fragment) {
            this.ref = new WeakReference<>(fragment);
        }

        void refresh(final List<String> items) {
            this.items.clear();
            if (items != null) {
                this.items.addAll(items);
            }
            notifyDataSetChanged();
        }

        void add(final String item) {
            this.items.add(item);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(final int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(final int position) {
            // Derived from the tag text, so equal tags share an id, and hasStableIds() returns
            // false.
            return items.get(position).hashCode();
        }

        /**
         * Removes by position, then refreshes both the list and the counter.
         */
        private void delete(final int position) {
            items.remove(position);
            notifyDataSetChanged();
            SavePathFragmentStep2 fragment = ref.get();
            if (fragment != null) {
                fragment.updateCounter();
            }
        }

        @Override
        public View getView(final int position, View view, final ViewGroup parent) {
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                view = inflater.inflate(R.layout.item_tag, parent, false);
                ViewHolder holder = new ViewHolder();
                holder.nameView = view.findViewById(R.id.tag_name);
                holder.deleteButton = view.findViewById(R.id.delete_button);
                view.setTag(holder);
            }

            ViewHolder holder = (ViewHolder) view.getTag();
            String item = items.get(position);
            holder.nameView.setText(item);
            // Re-bound on every call, so a recycled row deletes the position it now shows.
            holder.deleteButton.setOnClickListener(v -> delete(position));

            return view;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        private static class ViewHolder {
            TextView nameView;
            ImageButton deleteButton;
        }
    }
}
