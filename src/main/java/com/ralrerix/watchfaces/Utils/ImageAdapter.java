/*
 * Shows a list of image file names as equal-sized framed thumbnails in a RecyclerView and reports
 * a tapped name through SelectSphereView.CallBackInterface. Rows are built in code, and binding
 * loads the named file through CacheManager at the item size given to the constructor.
 */
package com.ralrerix.watchfaces.Utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ralrerix.watchfaces.Views.SelectSphereView;

import java.util.List;

public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ViewHolder> {
    private SelectSphereView.CallBackInterface callBackInterface;
    private List<String> imagesNames;
    private int widthItem;
    private int heightItem;

    public ImageAdapter(Context context, List<String> data, int widthItem, int heightItem, SelectSphereView.CallBackInterface callBackInterface) {
        this.imagesNames = data;
        this.widthItem = widthItem;
        this.heightItem = heightItem;
        this.callBackInterface = callBackInterface;
    }

    // Builds the row view in code
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        RelativeLayout relativeLayout = new RelativeLayout(viewGroup.getContext());

        GradientDrawable gd = new GradientDrawable();
        gd.setColor(Color.WHITE);
        // Stroke width and padding scale with the item. For example, widthItem 200 gives a 10 px
        // blue stroke and 20 px padding on each side, leaving 160 px for the image.
        int padding = this.widthItem / 20;
        gd.setStroke(padding, Color.argb (255, 91, 176, 230));

        ImageView imageView = new ImageView(viewGroup.getContext());
        imageView.setBackground(gd);
        imageView.setPadding(padding * 2, padding * 2, padding * 2, padding * 2);

        // The image view fills the whole row at the constructor's width and height, so every row
        // has the same size.
        ViewUtils.addSubview(imageView, relativeLayout, 0, 0, this.widthItem, this.heightItem);

        ViewHolder viewHolder = new ViewHolder(relativeLayout, imageView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        final String imageName = imagesNames.get(position);
        // The image is looked up by its name alone and decoded at the same width and height used
        // to size the row.
        CacheManager.getSharedInstance().loadBitmapFromFile(imageName, viewHolder.imageView, this.widthItem, this.heightItem, 2);
    }

    @Override
    public int getItemCount() {
        return imagesNames.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder{
        private ImageView imageView;

        public ViewHolder(View itemView, ImageView imageView) {
            super(itemView);
            this.imageView = imageView;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time rather than captured at bind time, so it
                    // follows inserts, moves and removals.
                    int position = getAdapterPosition();
                    // No position while the item is being removed or the list relaid.
                    if (position == RecyclerView.NO_POSITION)
                        return;
                    final String imageName = imagesNames.get(position);
                    callBackInterface.recyclerItemChanged(imageName);
                }
            });
        }
    }
}
