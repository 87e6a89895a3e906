/*
 * Builds the list shown when picking a widget or shortcut. A background thread groups the given
 * AppWidgetProviderInfo and ResolveInfo entries by package and decodes scaled preview bitmaps. It
 * then sorts groups and items by label. On the UI thread it publishes the result and swaps the
 * activity's content to its list view. Each RecyclerView row is one package card, and its
 * container is refilled with one preview row per widget and then one per shortcut. The loadThread
 * field also serves as a cancellation token: destroyResources nulls it, which stops the loader at
 * its next check and makes the queued UI update do nothing.
 */
package com.alrera.launcherpro;

import android.app.Activity;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.alrera.launcher.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import tools.Tools;

public class WidgetSelectAdapter extends RecyclerView.Adapter<WidgetSelectAdapter.WidgetsSelectViewHolder> {

    private Activity activity;
    private PackageManager pm;
    private List<WidgetGroup> widgetGroups;

    /**
     * Inputs for the loader thread, stored by the constructor before the thread starts.
     */
    private List<AppWidgetProviderInfo> tempWidgetList;
    private List<ResolveInfo> tempShortcutsList;
    /**
     * Identifies the one live load. It is volatile because the loader compares it with
     * Thread.currentThread() on its own thread while destroyResources changes it from another.
     */
    private volatile Thread loadThread;

    /**
     * Returns the live list, which stays empty until the background load has finished and been
     * published.
     */
    List<WidgetSelectAdapter.WidgetGroup> getWidgetGroups() {
        return this.widgetGroups;
    }

    /**
     * Cancels any running load and recycles decoded preview bitmaps; afterwards getItemCount
     * reports zero.
     */
    void destroyResources() {
        Log.d("LL", "WidgetSelectAdapter destroyResources");
        Iterator it = this.widgetGroups.iterator();
        while (it.hasNext()) {
            WidgetGroup g = (WidgetGroup) it.next();
            Iterator it2 = g.widgets.iterator();
            while (it2.hasNext()) {
                Widget w = (Widget) it2.next();
                if (w.preview != null) {
                    w.preview.recycle();
                }
            }
        }
        // With the token nulled, the loader's identity checks fail, so it stops adding items and
        // the queued UI runnable returns early.
        this.loadThread = null;
        this.widgetGroups.clear();
        System.gc();
    }

    /**
     * Loading starts at once. The Activity must be a WidgetSelectActivity, because the finished
     * load casts it to read widgetListView.
     */
    WidgetSelectAdapter(final Activity a, List<AppWidgetProviderInfo> tempWidgetList, List<ResolveInfo> tempShortcutsList, PackageManager pm) {
        this.pm = pm;
        this.activity = a;
        this.tempWidgetList = tempWidgetList;
        this.tempShortcutsList = tempShortcutsList;
        this.widgetGroups = new ArrayList();
        this.loadThread = new Thread(new Runnable() {
            public void run() {
                // Builds into a local list so the adapter's field changes only once, after
                // everything is grouped and sorted.
                List<WidgetGroup> widgetGroups = new ArrayList();
                int i;
                for (i = 0; i < WidgetSelectAdapter.this.tempWidgetList.size(); i++) {

                    // stop loading once the adapter has been destroyed
                    if(WidgetSelectAdapter.this.loadThread != Thread.currentThread())
                        break;

                    String pkg = WidgetSelectAdapter.this.tempWidgetList.get(i).provider.getPackageName();
                    // Widgets from the same package share one group. The first entry of a package
                    // creates it, with the application label, which stays null if the package
                    // cannot be found.
                    if (!WidgetSelectAdapter.this.doesWidgetGroupExist(pkg, widgetGroups)) {
                        WidgetGroup g = new WidgetGroup();
                        g.packageName = pkg;
                        try {
                            g.label = WidgetSelectAdapter.this.pm.getApplicationLabel(WidgetSelectAdapter.this.pm.getApplicationInfo(pkg, 0)).toString();
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }

                        Log.d("WID", "added group " + g.label + "," + pkg);
                        widgetGroups.add(g);
                    }
                    Widget w = new Widget(WidgetSelectAdapter.this.tempWidgetList.get(i));

                    // Decoding here, off the UI thread, caches the preview in the Widget so later
                    // binds reuse it. The index lookup cannot fall back to 0 wrongly because the
                    // group was just ensured to exist.
                    WidgetSelectAdapter.this.getPreviewImage(widgetGroups.get(WidgetSelectAdapter.this.getWidgetGroupIndex(pkg, widgetGroups)), w);
                    widgetGroups.get(WidgetSelectAdapter.this.getWidgetGroupIndex(pkg, widgetGroups)).widgets.add(w);
                }
                // Shortcuts join the group already made for widgets of the same package, or create
                // their own, so one card can hold both kinds.
                for (i = 0; i < WidgetSelectAdapter.this.tempShortcutsList.size(); i++) {
                    if(WidgetSelectAdapter.this.loadThread != Thread.currentThread())
                        break;

                    String pkg = WidgetSelectAdapter.this.tempShortcutsList.get(i).activityInfo.packageName;
                    if (!WidgetSelectAdapter.this.doesWidgetGroupExist(pkg, widgetGroups)) {
                        WidgetGroup g = new WidgetGroup();
                        g.packageName = pkg;
                        g.label = WidgetSelectAdapter.this.tempShortcutsList.get(i).activityInfo.applicationInfo.loadLabel(WidgetSelectAdapter.this.pm).toString();
                        widgetGroups.add(g);
                    }
                    widgetGroups.get(WidgetSelectAdapter.this.getWidgetGroupIndex(pkg, widgetGroups)).shortcuts.add(WidgetSelectAdapter.this.tempShortcutsList.get(i));
                }
                // Only the load that is still current sorts and publishes; a cancelled one falls
                // through.
                if (WidgetSelectAdapter.this.loadThread == Thread.currentThread()) {
                    Collections.sort(widgetGroups, new Comparator<WidgetSelectAdapter.WidgetGroup>() {
                        public int compare(WidgetSelectAdapter.WidgetGroup widgetGroup, WidgetSelectAdapter.WidgetGroup t1) {
                            // Groups without a label sort after the labelled ones.
                            if (widgetGroup.label == null || t1.label == null) {
                                // For example, (null, "Clock") gives 1, ("Clock", null) gives -1,
                                // and (null, null) gives 0.
                                return widgetGroup.label == null ? (t1.label == null ? 0 : 1) : -1;
                            }
                            return widgetGroup.label.compareToIgnoreCase(t1.label);
                        }
                    });
                    for (int k = 0; k < widgetGroups.size(); k++) {
                        Collections.sort(widgetGroups.get(k).widgets, new Comparator<WidgetSelectAdapter.Widget>() {
                            public int compare(WidgetSelectAdapter.Widget widget, WidgetSelectAdapter.Widget t1) {
                                return widget.info.label.compareToIgnoreCase(t1.info.label);
                            }
                        });
                    }
                    for (int j = 0; j < widgetGroups.size(); j++) {
                        // Shortcut labels are loaded from the PackageManager on every comparison,
                        // not cached.
                        Collections.sort(widgetGroups.get(j).shortcuts, new Comparator<ResolveInfo>() {
                            public int compare(ResolveInfo resolveInfo, ResolveInfo t1) {
                                return resolveInfo.loadLabel(WidgetSelectAdapter.this.pm).toString().compareToIgnoreCase(t1.loadLabel(WidgetSelectAdapter.this.pm).toString());
                            }
                        });
                    }
                    // Assigned before posting, so the notify on the UI thread sees the finished
                    // list.
                    WidgetSelectAdapter.this.widgetGroups = widgetGroups;
                    a.runOnUiThread(new Runnable() {
                        public void run() {
                            // destroyResources, also on the UI thread, may have run since the
                            // check above; a cancelled load shows nothing.
                            if (WidgetSelectAdapter.this.loadThread == null) {
                                return;
                            }
                            WidgetSelectAdapter.this.notifyDataSetChanged();
                            // Swaps in the list view only once the data is ready.
                            a.setContentView(((WidgetSelectActivity) a).widgetListView);
                        }
                    });
                    return;
                }
                // Reached only when the load was cancelled, since the publishing path returns
                // above.
                WidgetSelectAdapter.this.tempWidgetList = null;
            }
        });
        this.loadThread.start();
    }

    /**
     * Holds one card's data: every widget and shortcut from one package. The icon field holds the
     * app-icon bitmap that widgets without a usable preview fall back to.
     */
    public class WidgetGroup {
        ArrayList<Widget> widgets = new ArrayList();
        ArrayList<ResolveInfo> shortcuts = new ArrayList();

        String packageName;
        String label;

        Bitmap icon;

        public String getLabel() {
            return this.label;
        }
    }

    class WidgetsSelectViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        TextView groupTitle;
        LinearLayout container;
        ImageView appIcon;

        WidgetsSelectViewHolder(View itemView) {
            super(itemView);
            this.cardView = (CardView) itemView.findViewById(R.id.widget_group_card);
            this.groupTitle = (TextView) itemView.findViewById(R.id.widget_group_name);
            this.container = (LinearLayout) itemView.findViewById(R.id.widgets_container);
            this.appIcon = (ImageView) itemView.findViewById(R.id.widget_group_image);
        }
    }

    private boolean doesWidgetGroupExist(String packageName, List<WidgetGroup> widgetGroups) {
        for (int i = 0; i < widgetGroups.size(); i++) {
            if (widgetGroups.get(i).packageName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns 0 when no group matches, so callers must first make sure the package has a group, as
     * the loader does.
     */
    private int getWidgetGroupIndex(String packageName, List<WidgetGroup> widgetGroups) {
        for (int i = 0; i < widgetGroups.size(); i++) {
            if (widgetGroups.get(i).packageName.equals(packageName)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * The preview field caches the decoded preview bitmap. The useIcon flag records that no
     * preview could be decoded and the group's icon is used instead, so the decode is not retried.
     */
    class Widget {
        Bitmap preview;
        AppWidgetProviderInfo info;
        boolean useIcon;

        public Widget(AppWidgetProviderInfo i) {
            this.info = i;
        }
    }

    @Override
    public WidgetsSelectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without a parent, so the root's XML layout params are lost. The explicit params
        // make each card full width and as tall as its content.
        View view = LayoutInflater.from(this.activity).inflate(R.layout.widget_preview_group, null);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        WidgetsSelectViewHolder viewHolder = new WidgetsSelectViewHolder(view);
        if (Properties.appProp.darkTheme) {
            viewHolder.cardView.setCardBackgroundColor(this.activity.getResources().getColor(R.color.popup_bg));
            viewHolder.groupTitle.setTextColor(Color.WHITE);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(WidgetsSelectViewHolder holder, int position) {
        // A container already tagged with this group's package holds its rows, so rebinding the
        // same group changes nothing. Otherwise the icon, title and rows are rebuilt.
        if (holder.container.getTag() == null || !holder.container.getTag().toString().equals(this.widgetGroups.get(position).packageName)) {
            if (holder.container.getTag() == null || (holder.container.getTag() != null && holder.container.getTag() != this.widgetGroups.get(position).packageName)) {

                Pac pac = null;

                // Resolves the card icon from the package's launch activity if it has one.
                // Otherwise it uses a package-only intent with no component, so findPacSpecial
                // gets a null class name.
                Intent i = pm.getLaunchIntentForPackage(widgetGroups.get(position).packageName);
                if (i == null) {
                    i = new Intent();
                    i.setPackage(widgetGroups.get(position).packageName);
                }

                pac = MainActivity.findPacSpecial(i.getComponent() != null ? i.getComponent().getClassName() : null, widgetGroups.get(position).packageName);

                // When no Pac is found, one is built from the launch component. A package with no
                // launch activity has no component, so it gets the PackageManager's application
                // icon below.
                if (pac == null) {
                    if (i.getComponent() != null) {
                        pac = new Pac(i.getComponent().getPackageName(), i.getComponent().getClassName());
                    }
                }

                if (pac != null) {
                    holder.appIcon.setImageDrawable(pac.getCustomDrawerIcon(activity));
                } else {
                    try {
                        holder.appIcon.setImageDrawable(pm.getApplicationIcon(widgetGroups.get(position).packageName));
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }

            }
            // For example, a group labelled Clock with two widgets and one shortcut shows "Clock
            // (3)".
            String displayName = this.widgetGroups.get(position).label + " (" + (this.widgetGroups.get(position).widgets.size() + this.widgetGroups.get(position).shortcuts.size()) + ")";
            holder.groupTitle.setText(displayName);
            // The tag marks this holder as showing this package, for the check at the top of the
            // method.
            holder.container.setTag(this.widgetGroups.get(position).packageName);
            // A recycled holder still carries the rows of its previous group, so they are cleared
            // before adding new ones.
            holder.container.removeAllViews();

            int i;

            for (i = 0; i < this.widgetGroups.get(position).widgets.size(); i++) {
                LinearLayout previewLayout = (LinearLayout) LayoutInflater.from(this.activity).inflate(R.layout.widget_preview, null);
                TextView previewText = (TextView) previewLayout.findViewById(R.id.preview_text);
                ImageView previewImage = (ImageView) previewLayout.findViewById(R.id.preview_image);
                previewText.setText(this.widgetGroups.get(position).widgets.get(i).info.label);
                // Normally returns the preview the loader cached; if nothing was cached, it
                // decodes now, on the UI thread.
                previewImage.setImageBitmap(getPreviewImage(this.widgetGroups.get(position), this.widgetGroups.get(position).widgets.get(i)));
                // The tag's type tells a widget row (AppWidgetProviderInfo) apart from a shortcut
                // row (ResolveInfo).
                previewLayout.setTag(this.widgetGroups.get(position).widgets.get(i).info);
                holder.container.addView(previewLayout);
            }
            for (i = 0; i < this.widgetGroups.get(position).shortcuts.size(); i++) {
                LinearLayout previewLayout = (LinearLayout) LayoutInflater.from(this.activity).inflate(R.layout.widget_preview, null);
                TextView previewText = (TextView) previewLayout.findViewById(R.id.preview_text);
                ImageView previewImage = (ImageView) previewLayout.findViewById(R.id.preview_image);
                previewText.setText(this.widgetGroups.get(position).shortcuts.get(i).loadLabel(this.pm));
                previewImage.setImageDrawable(this.widgetGroups.get(position).shortcuts.get(i).loadIcon(this.pm));
                previewLayout.setTag(this.widgetGroups.get(position).shortcuts.get(i));
                holder.container.addView(previewLayout);
            }

        }
    }

    @Override
    public int getItemCount() {
        // Guards against a null list and reports zero items then.
        return this.widgetGroups != null ? this.widgetGroups.size() : 0;
    }

    /**
     * Checks, in order, the cached preview, then the group icon if this widget is already marked
     * to use it, then the provider's preview resource, then the app icon. It may return null when
     * none of these yields a bitmap.
     */
    private Bitmap getPreviewImage(WidgetGroup group, Widget w) {
        Bitmap bmp;
        if (w.preview != null || w.useIcon) {
            if (w.preview != null) {
                return w.preview;
            }
        } else {
            Log.d("SC", w.info.previewImage + "," + w.info.label);
            if (w.info.previewImage != 0) {
                try {
                    // A previewImage of 0 means the provider declares no preview. Decoding starts
                    // at a sample size of 2, so both dimensions are at least halved.
                    bmp = getBitmapFromResource(pm.getResourcesForApplication(w.info.provider.getPackageName()), w.info.previewImage, 2);
                    if (bmp != null) {
                        w.preview = bmp;
                        return w.preview;
                    }
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }

            try {
                // Stores the converted icon on the group and sets useIcon, so later calls for this
                // widget return group.icon. Each widget that reaches this point converts the icon
                // again and replaces the group's bitmap.
                if (this.pm.getApplicationIcon(group.packageName) != null) {
                    bmp = Tools.drawableToBitmap(this.pm.getApplicationIcon(group.packageName));
                    w.useIcon = true;
                    group.icon = bmp;
                    return bmp;
                }
            } catch (Resources.NotFoundException e2) {
                e2.printStackTrace();
            } catch (PackageManager.NameNotFoundException e3) {
                e3.printStackTrace();
            }
            return null;
        }
        return group.icon;
    }

    /**
     * Decodes in two passes. The first pass, with inJustDecodeBounds, reads only the image size,
     * which sets the sample size for the real decode. The target height is Properties.numtodp(170,
     * activity).
     */
    private Bitmap getBitmapFromResource(Resources res, int id, int sampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, id, options);
        options.inSampleSize = calculateInSampleSize(sampleSize, options, Properties.numtodp(170, this.activity));
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, id, options);
    }

    /**
     * Doubles the sample size while half the height divided by it is still at least size. For
     * example, with height 2800, size 340 and a start of 2, half is 1400. Both 1400/2=700 and
     * 1400/4=350 reach 340, so the size becomes 8, where 175 ends the loop. Heights not above size
     * keep the initial value.
     */
    private int calculateInSampleSize(int initialSampleSize, BitmapFactory.Options options, int size) {
        int sampleSize = initialSampleSize;
        int height = options.outHeight;
        if (height > size) {
            int half = height / 2;
            while (half / sampleSize >= size) {
                sampleSize *= 2;
            }
        }
        return sampleSize;
    }
}
