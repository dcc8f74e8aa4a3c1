/*
 * Fills a dialog list with rows of icon and text, taking the text from the items and the icon
 * resource from the images list at the same position.
 */
package ru.beltabex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import ru.beltabex.app.R;

//Адаптер для списка в диалоге
public class DialogAdapterWithIcon extends ArrayAdapter<String> {

  private List<Integer> images;

  public DialogAdapterWithIcon(Context context, List<String> items, List<Integer> images) {
     super(context, R.layout.view_dialog_with_icon_row, items);
     this.images = images;
  }

  public DialogAdapterWithIcon(Context context, String[] items,  Integer[] images) {
      super(context, R.layout.view_dialog_with_icon_row, items);
      // Arrays.asList gives a fixed-size list backed by the array, so later changes to the array
      // show through here.
      this.images = Arrays.asList(images);
  }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
       LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
       // A fresh row is inflated on every call, ignoring convertView; images must hold an entry
       // for each item position or get throws.
       View rowView= mInflater.inflate(R.layout.view_dialog_with_icon_row, null);
       ImageView image = (ImageView)rowView.findViewById(R.id.dialog_row_image);
       image.setImageResource(images.get(position));

       TextView title = (TextView)rowView.findViewById(R.id.dialog_row_text);
       title.setText(getItem(position));

       return rowView;
   }

}
