package com.ralrerix.watchfaces.Utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ralrerix.watchfaces.Views.SelectDisplayView;
import com.ralrerix.watchfaces.Views.WatchDigitalView;

import java.util.List;

/** Adaptador personalitzat per mostrar a una vista Scroll List (RecyclerView) els Displays
 * d'horaris disponibles a l'elecció. Aquest adaptador és personalitzat per a les vistes de tipus
 * WatchDigitalView.
 */

public class DigitalAdapter extends RecyclerView.Adapter<DigitalAdapter.ViewHolder> {
    /** Identificador de la vista d'imatge */
    final static int ID_IMAGE_VIEW = 1;

    /**
     * Definició de l'holder per a le dades a mostrar per poder dibuixar-les.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        /** Vista del display del ViewHolder */
        private WatchDigitalView imageView;

        public ViewHolder(View view, WatchDigitalView imageView) {
            super(view);
            this.imageView = imageView;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read when the click happens, not stored at bind time, so it
                    // follows items that have moved.
                    int pos = getAdapterPosition();
                    // No position while the item is being removed or the list relaid.
                    if (pos == RecyclerView.NO_POSITION)
                        return;
                    String imageName = imagesNames.get(pos);
                    // The callback gets the display name rather than the position.
                    callBackInterface.recyclerItemChanged(imageName);
                }
            });
        }
    }

    /** Llista de noms dels displays a mostrar pel RecyclerView.*/
    private List<String> imagesNames;
    /** Context gràfic de la vista que conté l'adaptador */
    private Context context;
    /** Varible de control de la vista que conté l'adaptador. Es responsabilitza de la recepció dels
     * canvis de Display o identificador de Display.
     */
    private SelectDisplayView.CallBackInterface callBackInterface;
    /** Gestor de la informació dels displays d'horaris */
    private DigitalManager digitalManager;
    /** Amplada d'un item de la Scroll View */
    private int widthItem;
    /** Alçada d'un item de la Scroll View */
    private int heightItem;

    /**Constructor de l'adaptador per la Scroll-View. Aquest adaptador utilitza una llista de
     * Strings per definir les dades a mostrar i una variable de classe CallBack.
     */
    public DigitalAdapter(Context context,
                          List<String> data, int widthItem, int heightItem,
                          SelectDisplayView.CallBackInterface callBackInterface,
                          DigitalManager digitalManager) {
        this.context = context;
        // The list is kept by reference, so later changes to it show through this adapter.
        this.imagesNames = data;
        this.widthItem = widthItem;
        this.heightItem = heightItem;
        this.callBackInterface = callBackInterface;
        this.digitalManager = digitalManager;
    }

    @Override
    public ViewHolder onCreateViewHolder (ViewGroup viewGroup, int viewType) {
        RelativeLayout view = new RelativeLayout(viewGroup.getContext());
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(Color.WHITE); // Changes this drawbale to use a single color instead of a gradient
        // The border is a twentieth of the item width: a 200 px item gets a 10 px stroke.
        int stroke = widthItem / 20;
        gd.setStroke(stroke, Color.argb(255, 91, 176, 230));
        WatchDigitalView imageView = new WatchDigitalView(viewGroup.getContext(),
                widthItem,
                heightItem,
                digitalManager);
        imageView.setBackground(gd);
        // Padding of twice the stroke (20 px for a 200 px item) keeps the digital display clear of
        // the border on every side.
        imageView.setPadding(stroke * 2, stroke * 2, stroke * 2, stroke * 2);
        // Every item has the same fixed size, set once when the holder is created.
        ViewUtils.addSubview(imageView, view, 0, 0, widthItem, heightItem);
        ViewHolder viewHolder = new ViewHolder(view, imageView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        String filename = imagesNames.get(position);
        // Binding only changes the display type, so recycled views reuse their size and border.
        viewHolder.imageView.setDigitalType(filename);
    }

    @Override
    public int getItemCount() {
        return imagesNames.size();
    }
}
