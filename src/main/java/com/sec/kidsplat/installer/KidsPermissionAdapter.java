/*
 * Shows a list of permission names as rows holding a permission-group label and icon. getView
 * reuses or inflates the row layout, looks up the permission's PermissionInfo, then its permission
 * group through PackageManager, and sets the group's label and icon. When a lookup throws
 * NameNotFoundException, the row is still returned, with empty text and no icon.
 */
package com.sec.kidsplat.installer;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class KidsPermissionAdapter extends ArrayAdapter<String> {

    private final LayoutInflater mInflater;
    private final int mResource;
    private Context mContext;

    public KidsPermissionAdapter(Context context, int resource, ArrayList<String> items) {
        super(context, resource, items);
        mContext = context;
        mResource = resource;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            // Inflated with a null parent, so the layout params of the row's root view are not
            // applied.
            convertView = mInflater.inflate(mResource, null);
        }

        String permissionLabel = null;
        Drawable icon = null;
        String item = getItem(position);
        TextView text = (TextView) convertView.findViewById(R.id.permission_text);
        ImageView img = (ImageView) convertView.findViewById(R.id.permission_icon);

        try {
            PermissionInfo pi;
            PackageManager pm = mContext.getPackageManager();

            if (pm == null) {
                return null;
            }

            // Only the permission's group is shown, so permissions in the same group get identical
            // rows.
            pi = pm.getPermissionInfo(item, PackageManager.GET_PERMISSIONS);

            PermissionGroupInfo pgi = pm.getPermissionGroupInfo(pi.group, PackageManager.GET_PERMISSIONS);
            permissionLabel = pgi.loadLabel(pm).toString();
            // An icon resource of 0 means the group has no icon, so icon stays null and the image
            // view is cleared.
            if (pgi.icon != 0) {
                icon = pgi.loadIcon(pm);
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        text.setText(permissionLabel);
        text.setTag(Integer.valueOf(position));
        img.setImageDrawable(icon);
        text.setVisibility(TextView.VISIBLE);
        img.setVisibility(ImageView.VISIBLE);
        convertView.setTag(Integer.valueOf(position));
        return convertView;
    }
}
