/*
 * Supplies spinner rows that each show one gradient image. The collapsed view and the drop-down
 * rows use the same layout and the same image lookup.
 */
package app.camera;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.drarilia.thermalcamerafilter.MainActivity;
import com.drarilia.thermalcamerafilter.R;

public class IconSpinnerAdapter extends ArrayAdapter<Integer> {

    public LayoutInflater inflater;

    public IconSpinnerAdapter(Context context, int textViewResourceId, Integer[] objects) {
        super(context, textViewResourceId, objects);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    /**
     * Reuses convertView when the list supplies one, so it inflates a view only when no recycled
     * view is given.
     */
    public View createItemView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = inflater.inflate(R.layout.spinner_view, parent,false);
        }


        ImageView iw = (ImageView) v.findViewById(R.id.spinner_image);
        // The image comes from MainActivity.gradientImages by position, not from this adapter's
        // Integer items, so each position must be a valid index into that static array.
        iw.setImageResource(MainActivity.gradientImages[position]);

        return v;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createItemView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createItemView(position, convertView, parent);
    }
}
