// Stand-in for com.commit451.modalbottomsheetdialogfragment.ModalBottomSheetDialogFragment, which is not served
// here. The kept app only builds the user menu (options and header); nothing in it shows the sheet.
package com.commit451.modalbottomsheetdialogfragment;

import java.util.ArrayList;
import java.util.List;

public class ModalBottomSheetDialogFragment {

    public static class Builder {
        private final List<OptionRequest> options = new ArrayList<OptionRequest>();
        private String headerTitle;
        private int headerLayoutRes;

        public Builder add(OptionRequest option) {
            options.add(option);
            return this;
        }

        public Builder header(String title, int layoutRes) {
            headerTitle = title;
            headerLayoutRes = layoutRes;
            return this;
        }
    }
}
