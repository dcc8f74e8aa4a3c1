// Stand-in for com.commit451.modalbottomsheetdialogfragment.ModalBottomSheetDialogFragment (Commit451's library,
// a Material BottomSheetDialogFragment), which can't be had here. This one is a plain androidx DialogFragment that
// lists the options (an optional header, then one clickable row per option). Clicking a row delivers
// Listener.onModalOptionSelected(tag, option) to the parent fragment, else the host activity (as upstream),
// and dismisses the dialog. Its state lives in the arguments, so it survives recreation.
package com.commit451.modalbottomsheetdialogfragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

public class ModalBottomSheetDialogFragment extends DialogFragment {

    private static final String ARG_IDS = "option_ids";
    private static final String ARG_TITLES = "option_titles";
    private static final String ARG_ICONS = "option_icons";
    private static final String ARG_HEADER_TITLE = "header_title";
    private static final String ARG_HEADER_LAYOUT = "header_layout";

    public interface Listener {
        void onModalOptionSelected(String tag, Option option);
    }

    private final List<Option> options = new ArrayList<Option>();

    public ModalBottomSheetDialogFragment() {
    }

    static ModalBottomSheetDialogFragment newInstance(Builder builder) {
        int n = builder.options.size();
        int[] ids = new int[n];
        String[] titles = new String[n];
        int[] icons = new int[n];
        for (int i = 0; i < n; i++) {
            OptionRequest request = builder.options.get(i);
            ids[i] = request.getId();
            titles[i] = request.getTitle();
            icons[i] = request.getIcon() != null ? request.getIcon() : 0;
        }
        Bundle args = new Bundle();
        args.putIntArray(ARG_IDS, ids);
        args.putStringArray(ARG_TITLES, titles);
        args.putIntArray(ARG_ICONS, icons);
        if (builder.headerTitle != null) {
            args.putString(ARG_HEADER_TITLE, builder.headerTitle);
            args.putInt(ARG_HEADER_LAYOUT, builder.headerLayoutRes);
        }
        ModalBottomSheetDialogFragment fragment = new ModalBottomSheetDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = requireContext();
        Bundle args = requireArguments();
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);

        String headerTitle = args.getString(ARG_HEADER_TITLE);
        if (headerTitle != null) {
            list.addView(createHeader(inflater, list, headerTitle, args.getInt(ARG_HEADER_LAYOUT)));
        }

        options.clear();
        int[] ids = args.getIntArray(ARG_IDS);
        String[] titles = args.getStringArray(ARG_TITLES);
        int[] icons = args.getIntArray(ARG_ICONS);
        int padding = dp(context, 16);
        for (int i = 0; i < ids.length; i++) {
            final Option option = new Option(ids[i], titles[i], loadDrawable(context, icons[i]));
            options.add(option);
            TextView row = new TextView(context);
            row.setText(option.getTitle());
            row.setPadding(padding, padding, padding, padding);
            row.setCompoundDrawablePadding(padding);
            row.setCompoundDrawablesWithIntrinsicBounds(option.getIcon(), null, null, null);
            row.setTag(option);
            row.setClickable(true);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback(option);
                }
            });
            list.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return list;
    }

    private View createHeader(LayoutInflater inflater, ViewGroup parent, String title, int layoutRes) {
        View header = null;
        if (layoutRes != 0) {
            try {
                header = inflater.inflate(layoutRes, parent, false);
            } catch (Resources.NotFoundException e) {
                header = null;
            }
        }
        if (header == null) {
            header = new TextView(parent.getContext());
            int padding = dp(parent.getContext(), 16);
            header.setPadding(padding, padding, padding, padding);
        }
        TextView text = findTextView(header);
        if (text != null) {
            text.setText(title);
        }
        return header;
    }

    private static TextView findTextView(View view) {
        if (view instanceof TextView) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findTextView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Drawable loadDrawable(Context context, int resId) {
        if (resId == 0) {
            return null;
        }
        try {
            return context.getDrawable(resId);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    private static int dp(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    private void callback(Option option) {
        Fragment parent = getParentFragment();
        Listener listener = null;
        if (parent instanceof Listener) {
            listener = (Listener) parent;
        } else if (getContext() instanceof Listener) {
            listener = (Listener) getContext();
        }
        if (listener != null) {
            listener.onModalOptionSelected(getTag(), option);
        }
        dismiss();
    }

    /** Stand-in addition: the options as shown (filled once the view exists). */
    public List<Option> getOptions() {
        return new ArrayList<Option>(options);
    }

    public static class Builder {
        private final List<OptionRequest> options = new ArrayList<OptionRequest>();
        private String headerTitle;
        private int headerLayoutRes;

        public Builder() {
        }

        public Builder add(OptionRequest option) {
            options.add(option);
            return this;
        }

        public Builder header(String title, int layoutRes) {
            headerTitle = title;
            headerLayoutRes = layoutRes;
            return this;
        }

        public ModalBottomSheetDialogFragment build() {
            return newInstance(this);
        }

        public ModalBottomSheetDialogFragment show(FragmentManager fragmentManager, String tag) {
            ModalBottomSheetDialogFragment fragment = build();
            fragment.show(fragmentManager, tag);
            return fragment;
        }
    }
}
