/*
 * Feeds the icon-pack picker grid: one thumbnail per drawable name, a search filter over the
 * names, and a PNG encoding of the picked drawable. It keeps the full list passed in and a
 * displayed list that each filter pass replaces; counts, binds, ids and picks all read the
 * displayed list, so positions match what is on screen. Thumbnails and picks share one
 * BitmapFactory.Options, which getIconAt switches to full size and back.
 */
package com.alrera.launcherpro;

import android.app.Activity;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.recyclerview.widget.RecyclerView;

import com.alrera.launcher.R;
import com.alrera.launcher.view.LoadingImageView;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

public class SelectFromIconPackAdapter extends RecyclerView.Adapter<SelectFromIconPackAdapter.ViewHolder> implements Filterable {
    Resources res;
    private String packageName;
    /**
     * The activity's list, searched on every filter pass and not modified here.
     */
    private Vector<String> allResources;
    /**
     * Starts as a clone of allResources and is replaced by each filter result, possibly with null,
     * which getItemCount treats as empty.
     */
    private Vector<String> resources;
    private AdapterView.OnItemClickListener listener;
    private BitmapFactory.Options uniformOptions;
    private Activity context;


    SelectFromIconPackAdapter(Vector<String> res, Resources r, String packageName, AdapterView.OnItemClickListener _listener, Activity c) {
        this.res = r;
        this.packageName = packageName;
        uniformOptions = new BitmapFactory.Options();
        // A sample size of 2 decodes each thumbnail at half width and half height, a quarter of
        // the pixels.
        uniformOptions.inSampleSize = 2;
        uniformOptions.inScaled = false;
        uniformOptions.inDither = false;//Disable Dithering mode
        uniformOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;//Set to use ARGB_8888 instead of RGB_565 to provide better visual.
        uniformOptions.inPreferQualityOverSpeed = false;

        allResources = res;
        resources = (Vector<String>) res.clone();
        context = c;
        listener = _listener;

    }

    @Override
    public int getItemCount() {
        return resources == null ? 0 : resources.size();
    }

    public Vector<String> getResources() {
        return resources;
    }

    @Override
    public SelectFromIconPackAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, final int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.grid_item_loadable, viewGroup, false);
        SelectFromIconPackAdapter.ViewHolder vh = new SelectFromIconPackAdapter.ViewHolder(v);
        // Eleven units converted by Properties.numtodp, applied on every side of the icon.
        int padding = Properties.numtodp(11, context);
        vh.icon.setPadding(padding, padding, padding, padding);

        // Resolves the theme's borderless selectable background to a resource id for each cell's
        // touch feedback.
        int[] attrs = new int[]{android.R.attr.selectableItemBackgroundBorderless};
        TypedArray typedArray = context.obtainStyledAttributes(attrs);
        int backgroundResource = typedArray.getResourceId(0, 0);
        vh.itemView.setBackgroundResource(backgroundResource);
        typedArray.recycle();

        vh.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the position from the tag onBindViewHolder sets, so a recycled holder
                // reports its current item.
                listener.onItemClick(null, view, (Integer) view.getTag(), 0);
            }
        });

        return vh;
    }


    @Override
    public void onBindViewHolder(SelectFromIconPackAdapter.ViewHolder viewHolder, int i) {
        viewHolder.itemView.setTag(i);

        // Skips loading when the icon's tag already equals this name, so rebinding the same item
        // does not reload it.
        if (!(viewHolder.icon.getTag() != null && viewHolder.icon.getTag().toString().equals(resources.get(i)))) {

            if (resources.get(i) != null && packageName != null) {
                viewHolder.icon.loadImage(res, resources.get(i), packageName, uniformOptions, context);
            } else {
                System.out.println(i + " not included");
            }
        }
    }

    @Override
    public long getItemId(int position) {
        // The name's hash serves as the stable id the activity enables.
        return resources.get(position).hashCode();
    }

    public byte[] getIconAt(int i) {
        byte[] output = null;
        if (resources.get(i) != null) {
            int drawableId = res.getIdentifier(resources.get(i), "drawable", packageName);
            // The shared options decode the pick at full size, then go back to half size for the
            // thumbnails.
            uniformOptions.inSampleSize = 1;
            // A failed decode gives null, and getIconAt then returns null.
            Bitmap b = BitmapFactory.decodeResource(res, drawableId, uniformOptions);
            uniformOptions.inSampleSize = 2;
            if (b != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                b.compress(Bitmap.CompressFormat.PNG, 100, stream);
                output = stream.toByteArray();
            }
        }
        return output;
    }

    private Filter myFilter = new Filter() {

        @SuppressWarnings("unchecked")
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();

            Vector<String> matches = new Vector<String>();
            String query = "";
            if (constraint != null) {
                query = constraint.toString();
            }
            // With a null constraint, values stay null and the grid becomes empty.
            if (constraint != null && allResources != null) {
                for (int i = 0, l = allResources.size(); i < l; i++) {
                    String item = allResources.get(i);
                    if (item.toLowerCase().contains(query.toString().toLowerCase())) {
                        matches.add(item);
                    }
                }
                results.values = matches;
                results.count = matches.size();
            }
            return results;

        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults filtered) {
            resources = (Vector<String>) filtered.values;
            // Rebinds the whole grid, since the new list can differ anywhere.
            notifyDataSetChanged();

        }

    };

    @Override
    public Filter getFilter() {
        return myFilter;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public LoadingImageView icon;
        View itemView;


        public ViewHolder(View v) {

            super(v);
            icon = (LoadingImageView) v.findViewById(R.id.icon_image);
            itemView = v;
        }
    }


}
