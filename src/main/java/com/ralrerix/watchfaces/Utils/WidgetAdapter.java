/*
 * Feeds a RecyclerView with one framed WatchWidgetView for each widget name in the list given at
 * construction. onCreateViewHolder builds a framed cell at the fixed item size. onBindViewHolder
 * hands the name at that position to the cell's view. A click on a cell passes that same name to
 * the callback from SelectWidgetView. The list is stored by reference, so the item count and the
 * names follow later changes to it.
 */
package com.ralrerix.watchfaces.Utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ralrerix.watchfaces.Views.SelectWidgetView;
import com.ralrerix.watchfaces.Views.WatchWidgetView;

import java.util.List;

public class WidgetAdapter extends RecyclerView.Adapter<WidgetAdapter.ViewHolder>
{

    static final int ID_IMAGE_VIEW = 1;
    private List<String> imagesNames;
    private Context context;
    private int widthItem;
    private int heightItem;
    private WidgetManager widgetManager;
    private SelectWidgetView.CallBackInterface callBackInterface;

    /**
     * wImg and hImg are the pixel size of every cell; widgetManager is passed on to each
     * WatchWidgetView.
     */
    public WidgetAdapter(Context context, List<String> data, int wImg, int hImg, SelectWidgetView.CallBackInterface lp, WidgetManager widgetManager)
    {
        this.context = context;
        imagesNames = data;
        widthItem = wImg;
        heightItem = hImg;
        callBackInterface = lp;
        this.widgetManager = widgetManager;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup viewGroup, int i)
    {
        //creamos un rellative layout para añadir la imagen.
        RelativeLayout rl = new RelativeLayout(viewGroup.getContext());
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(Color.WHITE);
        // The frame is a twentieth of the cell width and the padding twice that, which keeps the
        // widget inside the border: with widthItem 200 the stroke is 10 px and the padding 20 px.
        int margin = widthItem/20;
        gd.setStroke(margin, Color.argb(255, 91, 176, 230));
        WatchWidgetView imageView = new WatchWidgetView(viewGroup.getContext(), widthItem, heightItem, widgetManager);
        imageView.setBackground(gd);
        imageView.setPadding(margin*2, margin*2, margin*2, margin*2);
        //añadimos la vista a la celda
        ViewUtils.addSubview(imageView, rl, 0, 0, widthItem, heightItem);
        // The holder keeps the inner view so binding can update it directly.
        ViewHolder viewHolder = new ViewHolder(rl, imageView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int pos)
    {
        //obtenemos el nombre de la foto que tiene que tener
        String photoName = imagesNames.get(pos);
        //añadimos la imagen
        holder.imageView.setWidget(photoName);
    }

    @Override
    public int getItemCount()
    {
        return imagesNames.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder
    {
        private WatchWidgetView imageView;

        public ViewHolder(View view, WatchWidgetView iv)
        {
            super(view);
            imageView = iv;
            // The listener sits on the outer layout and reads the position at click time, so the
            // name sent is the one the cell currently shows.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = getAdapterPosition();
                    // No position while the item is being removed or the list relaid.
                    if (pos == RecyclerView.NO_POSITION)
                        return;
                    String nombreImagen = imagesNames.get(pos);
                    callBackInterface.recyclerItemChanged(nombreImagen);
                }
            });
        }
    }
}
