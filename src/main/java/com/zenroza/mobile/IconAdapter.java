/*
 * Supplies the icon grid of a picker dialog and stores the icon the user taps for one device. Each
 * item is an ImageView built from a drawable name in allIcons, with that name kept as the view's
 * tag. A tap looks the name up through DatabaseHandler with the old and new category. It then
 * updates or inserts the device's icon record for the given unit, closes the handler and dismisses
 * the dialog.
 */
package com.zenroza.mobile;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zenroza.mobile.backend.DatabaseHandler;

import java.util.List;

public class IconAdapter extends BaseAdapter implements View.OnClickListener {

    private LayoutInflater inflater;
    private int deviceId;
    private int oldCategory;
    private int category;
    private List<String> allIcons;
    private String name;
    private int unitNumber;
    private DatabaseHandler db;
    private Context ctx;
    private Dialog dialog;

    public IconAdapter(LayoutInflater inflater, int deviceId, int oldCategory, int category, String name, List<String> allIcons, Context ctx, int unitNumber, Dialog dialog) {
        this.inflater = inflater;
        this.deviceId = deviceId;
        this.oldCategory = oldCategory;
        this.category = category;
        this.name = name;
        this.allIcons = allIcons;
        this.db = new DatabaseHandler(ctx);
        this.unitNumber = unitNumber;
        this.dialog = dialog;
        this.ctx = ctx;

    }

    @Override
    public int getCount() {
        return allIcons.size();
    }

    @Override
    public String getItem(int position) {
        return allIcons.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Ignores the recycled view and builds a new ImageView for every position.
     */
    @Override
    public View getView(int position, View v, ViewGroup parent) {
        //this "name" is the name of the current icon in the grid view when we create the list of icons
        final String name = getItem(position);

        ImageView imageView = new ImageView(ctx);
        //use "name" to retrieve the drawable int and paste it in the imageView
        imageView.setImageResource(ctx.getResources().getIdentifier(
                name, "drawable", ctx.getPackageName()));
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The icon is 70 by 70 pixels, since these layout params take raw pixel sizes.
        imageView.setLayoutParams(new AbsListView.LayoutParams(70, 70));
        imageView.setTag(name);
        imageView.setOnClickListener(this);

        return imageView;
    }

    @Override
    public void onClick(View v) {
        String selectedIconUri = v.getTag().toString();
        int iconId = db.getIconId(selectedIconUri, oldCategory, category);
        // -1 means no icon id was found, so nothing is written, but the dialog still closes.
        if (iconId != -1) {
            // Updates the existing record for this device and unit, or inserts one when there is
            // none.
            if (db.checkIfExist(deviceId, unitNumber)) {
                db.updateRecord(deviceId, iconId, unitNumber);
            } else {
                db.insertNewRecord(unitNumber, deviceId, iconId);
            }
        }
        // The dialog is dismissed after one tap, and the handler opened in the constructor is
        // closed with it.
        db.close();
        dialog.dismiss();
    }

}
