/*
 * Drives a RecyclerView navigation drawer whose row 0 is a header and whose other rows are menu
 * items taken from the titles and icons arrays, shifted by one. For a signed-in user (accountId
 * not 0) the header shows name, photo, verified badge and a profile button; otherwise it shows
 * only a login button. The header photo loads from App's low-resolution URL and the loaded bitmap
 * is saved through App; with no URL, a saved local photo path is used instead. headerTop and
 * headerBottom are adapter fields filled by the header holder's constructor and used when position
 * 0 is bound, so the header holder must exist before position 0 is bound, as RecyclerView does by
 * creating a holder before binding it.
 */
package com.almetix.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.almetix.app.ProfileActivity;
import com.almetix.app.R;
import com.almetix.app.SocialMediaLoginActivity;
import com.almetix.app.api.ApiUrls;
import com.almetix.app.app.App;

public final class NavigationDrawerAdapter extends RecyclerView.Adapter<NavigationDrawerAdapter.DrawerViewHolder> implements ApiUrls

{

    private String[] titles;
    /**
     * Read in step with titles: row pos uses index pos - 1 in both.
     */
    private TypedArray icons;
    /**
     * Set by the DrawerViewHolder constructor for the header type, so they always point at the
     * most recently created header holder.
     */
    private RelativeLayout headerTop;
    private RelativeLayout headerBottom;
    Context context;
    ImageLoader imageLoader = App.getInstance().getImageLoader();
    /** Rows shown highlighted; cleared each time the drawer opens. */
    public final SparseBooleanArray selection = new SparseBooleanArray();

    public NavigationDrawerAdapter(String[] titles, TypedArray icons, Context context) {
        this.titles = titles;
        this.icons = icons;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        // One extra row for the header: 5 titles give 6 rows.
        return titles.length+1;
    }

    @Override
    public DrawerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        DrawerViewHolder vhListItem = null;
        // Only view types 0 and 1 are handled; getItemViewType returns nothing else, so the null
        // holder is never returned.
        LayoutInflater vi = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (viewType == 1) {
            // With a null root the layout params of the row's XML root are not applied.
            v = vi.inflate(R.layout.nav_drawer_row, null);
            vhListItem = new DrawerViewHolder(v, viewType, context);
        } else if (viewType == 0) {
            v = vi.inflate(R.layout.header_navigation_drawer, null);
            vhListItem = new DrawerViewHolder(v, viewType, context);
        }
        return vhListItem;
    }

    @Override
    public void onBindViewHolder(DrawerViewHolder holder, int pos) {

        if (imageLoader == null) {
            imageLoader = App.getInstance().getImageLoader();
        }

        if (pos != 0) {
            // The counter view is hidden on every menu row bind.
            holder.counter.setVisibility(View.GONE);
            // Rows are shifted by the header: position 3 shows titles[2] and the icon at index 2.
            holder.title.setText(titles[pos - 1]);
            holder.icon.setImageResource(icons.getResourceId(pos - 1, -1));
        } else {
            // An accountId of 0 means signed out, which selects the login half of the header.
            if (App.getInstance().accountId != 0) {
                headerTop.setVisibility(View.VISIBLE);
                headerBottom.setVisibility(View.GONE);
                String fullName = App.getInstance().getFullName();
                holder.fullName.setText(fullName);
                if (App.getInstance().getLowPhotoUrl() != null && App.getInstance().getLowPhotoUrl().length() > 0) {
                    // The stock listener still handles the placeholder, the error image and the
                    // final bitmap; the wrapper below adds saving the photo on top.
                    final ImageLoader.ImageListener shown =
                            ImageLoader.getImageListener(holder.userPhoto, R.drawable.profile_default_photo, R.drawable.profile_default_photo);
                    imageLoader.get(App.getInstance().getLowPhotoUrl(), new ImageLoader.ImageListener() {
                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                            // Delegated first so the image is displayed whether this call comes
                            // from the cache with isImmediate true or after the network load.
                            shown.onResponse(response, isImmediate);
                            // Only the loaded photo is saved, never the placeholder shown while it loads.
                            if (response.getBitmap() != null) {
                                Bitmap bitmap = response.getBitmap();
                                // The path returned by saveProfilePhoto is handed to
                                // saveLocalPhoto.
                                String path = App.getInstance().saveProfilePhoto(bitmap);
                                App.getInstance().saveLocalPhoto(path);
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            shown.onErrorResponse(error);
                        }
                    });
                } else {
                    // With no photo URL, a non-empty stored local path is decoded with
                    // loadProfileBitmap; otherwise the default photo is shown.
                    String localPath = App.getInstance().loadLocalPhoto();
                    if(localPath!=null && localPath.length()>0){
                        Bitmap bitmap = App.getInstance().loadProfileBitmap(localPath);
                        holder.userPhoto.setImageBitmap(bitmap);
                    }else{
                        holder.userPhoto.setImageResource(R.drawable.profile_default_photo);
                    }
                }
                // The badge is hidden only when verify is exactly 0.
                if (App.getInstance().verify == 0) {
                    holder.verifyBadge.setVisibility(View.GONE);
                } else {
                    holder.verifyBadge.setVisibility(View.VISIBLE);
                }
                holder.viewProfileButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens ProfileActivity without a profileId extra, unlike the profile taps
                        // in the list adapters.
                        Intent mainIntent = new Intent(context, ProfileActivity.class);
                        context.startActivity(mainIntent);
                    }
                });
            } else {
                headerTop.setVisibility(View.GONE);
                headerBottom.setVisibility(View.VISIBLE);
                holder.loginButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent mainIntent = new Intent(context, SocialMediaLoginActivity.class);
                        context.startActivity(mainIntent);
                    }
                });
            }
        }
    }

    // position 0 is the header, every other row is a menu item
    @Override
    public int getItemViewType(int position) {
        // Position 0 is type 0, the header; every other position is type 1, a menu row.
        switch (position) {
            case 0:
                return 0;
            default:
                return 1;
        }
    }


    public final class DrawerViewHolder extends RecyclerView.ViewHolder  {

        TextView title;
        ImageView icon;
        TextView counter;
        ImageView userPhoto;
        TextView fullName;
        ImageView verifyBadge;
        Button viewProfileButton,loginButton;
        Context context;

        public DrawerViewHolder(View itemView, int viewType, Context context) {
            super(itemView);
            this.context = context;
            // Only the views of the holder's own type are looked up and the rest stay null, so
            // binding must match the type, which onBindViewHolder does by testing pos against 0 as
            // getItemViewType does.
            if (viewType == 1) {
                counter = (TextView) itemView.findViewById(R.id.tv_NavCounter);
                title = (TextView) itemView.findViewById(R.id.tv_NavTitle);
                icon = (ImageView) itemView.findViewById(R.id.iv_NavIcon);
            } else {
                userPhoto = (ImageView) itemView.findViewById(R.id.userPhoto);
                fullName = (TextView) itemView.findViewById(R.id.userFullname);
                verifyBadge = (ImageView) itemView.findViewById(R.id.verify_badge);
                verifyBadge.setVisibility(View.GONE);
                viewProfileButton = (Button) itemView.findViewById(R.id.view_profile);
                loginButton = (Button)itemView.findViewById(R.id.button_login_or_sign_up);
                // These write the adapter's shared fields, not the holder's, so creating a new
                // header holder redirects them to the new views.
                headerTop = (RelativeLayout)itemView.findViewById(R.id.layout_drawer_header_top);
                headerBottom = (RelativeLayout)itemView.findViewById(R.id.layout_drawer_header_bottom);
            }
        }

    }

}
