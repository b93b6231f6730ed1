/*
 * Lays out each watch row in code: a capture image framed by a square or rounded basis, a bold
 * description, an optional propietary line and a share icon, all sized from the item dimensions.
 * onCreateViewHolder stores the basis and capture sizes in fields that onBindViewHolder reuses
 * when loading, so binding relies on a view holder having been created first. Binding loads the
 * basis and share icons from resources and starts DownloadCapture for the capture, tagging the
 * view with the watch id. A tap reports the watch at the row's current position through
 * MyWatchfacesActivity.CallBackInterface.
 */
package com.ralrerix.watchfaces.Utils;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrerix.watchfaces.MyWatchfacesActivity;
import com.ralrerix.watchfaces.Objects.Watch;
import com.ralrerix.watchfaces.R;

import java.util.List;

public class MyWatchesAdapter extends RecyclerView.Adapter<MyWatchesAdapter.ViewHolder> {
    private MyWatchfacesActivity.CallBackInterface callBackInterface;
    private AppCompatActivity context;
    private List<Watch> watches;
    private int widthItem;
    private int heightItem;
    /**
     * These four sizes are rewritten from the item size each time a row is created and read during
     * binding; every row gets the same values.
     */
    private int widthImageBasis;
    private int heightImageBasis;
    private int widthCapture;
    private int heightCapture;
    private boolean showPropietary;

    public MyWatchesAdapter(AppCompatActivity context, List<Watch> watches, int widthItem, int heightItem, MyWatchfacesActivity.CallBackInterface callBackInterface, boolean showPropietary) {
        this.watches = watches;
        this.widthItem = widthItem;
        this.heightItem = heightItem;
        this.callBackInterface = callBackInterface;
        this.context = context;
        this.showPropietary = showPropietary;
    }

    // Builds the row view in code
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        RelativeLayout relativeLayoutContainer = new RelativeLayout(viewGroup.getContext());

        GradientDrawable gd = new GradientDrawable();
        gd.setColor(Color.WHITE);
        // The stroke is widthItem/40 and the edge margin is heightItem/40, e.g. 7 px and 10 px for
        // a 300x400 item.
        int padding = this.widthItem / 40;
        gd.setStroke(padding, Color.argb (255, 91, 176, 230));
        relativeLayoutContainer.setBackground(gd);

        int marginEdge = this.heightItem / 40;

         // Calculamos el alto y ancho del basis.
        heightImageBasis = this.heightItem * 3 / 4;
        // The basis takes three quarters of the item height and keeps a 626:900 width-to-height
        // ratio. With heightItem 400 it is 300 high and (int)208.67 = 208 wide.
        widthImageBasis = (int)(626 * heightImageBasis / 900.0f);

        // Calculamos el alto y ancho del capture
        double scale = heightImageBasis / 900.0f;
        // The capture is a square whose side is 507/900 of the basis height, so it keeps the same
        // proportion to the basis at any size; a 300 px basis gives a 169 px side.
        heightCapture = widthCapture = (int)(507.0 * scale);

        // POSICION DEL CAPTURE
        int posxCapture = widthItem / 2 - widthCapture / 2;
        // The capture is centred horizontally in the item and vertically on the basis, which puts
        // it at (66, 76) for a 300x400 item.
        int posyCapture = marginEdge + (heightImageBasis / 2) - heightCapture / 2;

        // POSICION DEL BASIS
        int posxBasis = this.widthItem / 2 - widthImageBasis / 2;
        int posyBasis = marginEdge;

        // POSICION DE DESCRIPCION
        int widthDesc = this.widthItem - (marginEdge * 2);
        // The description spans the width inside the margins and takes the height left below the
        // basis after three margins. For a 300x400 item that is 400 - 300 - 30 = 70 px high, at y
        // 320.
        int heightDesc = this.heightItem - heightImageBasis - (marginEdge * 3);
        int posxDesc = marginEdge;
        int posyDesc = (posyBasis + heightImageBasis) + marginEdge;

        // POSCIION DEL ICONO DE SHARE
        int heightShare = heightImageBasis / 6;
        // The share icon is a square one sixth of the basis height, held two margins in from the
        // top-right corner, e.g. 50 px at (230, 20).
        int widthShare = heightShare;
        int posxShare = widthItem - marginEdge * 2 - widthShare;
        int posyShare = marginEdge * 2;

        ImageView capureImageView = new ImageView(viewGroup.getContext());
        capureImageView.setBackgroundColor(Color.argb (255, 91, 176, 230));  // Color de relleno (retro-int)
        ViewUtils.addSubview(capureImageView, relativeLayoutContainer, posxCapture, posyCapture, widthCapture, heightCapture);

        ImageView watchImageView = new ImageView(viewGroup.getContext());
        // The basis is added after the capture, so it draws on top of the capture.
        ViewUtils.addSubview(watchImageView, relativeLayoutContainer, posxBasis, posyBasis, widthImageBasis, heightImageBasis);

        TextView descriptionTextView = new TextView(viewGroup.getContext());
        descriptionTextView.setGravity(Gravity.CENTER);
        descriptionTextView.setTypeface(Typeface.DEFAULT_BOLD);
        // Text height is 0.4 of the description box, e.g. 28 px for a 70 px box.
        descriptionTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, heightDesc * 0.4f);
        descriptionTextView.setTextColor(Color.BLACK);
        ViewUtils.addSubview(descriptionTextView, relativeLayoutContainer, posxDesc, posyDesc, widthDesc, heightDesc);

        // Stays null unless showPropietary is set, and every later use is guarded by that same
        // flag.
        TextView propietaryTextView = null;
        if (showPropietary) {
            propietaryTextView = new TextView(viewGroup.getContext());
            propietaryTextView.setGravity(Gravity.CENTER);
            propietaryTextView.setTypeface(Typeface.DEFAULT_BOLD);
            propietaryTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, heightDesc * 0.4f);
            propietaryTextView.setTextColor(Color.argb (255, 91, 176, 230));
            // Placed one margin below the description, with the same width and height.
            ViewUtils.addSubview(propietaryTextView, relativeLayoutContainer, posxDesc, posyDesc + marginEdge + heightDesc, widthDesc, heightDesc);
        }

        ImageView sharedImageView = new ImageView(viewGroup.getContext());
        ViewUtils.addSubview(sharedImageView, relativeLayoutContainer, posxShare, posyShare, widthShare, heightShare);

        ViewHolder viewHolder = new ViewHolder(relativeLayoutContainer, capureImageView, watchImageView, descriptionTextView, sharedImageView, propietaryTextView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        final Watch watch = watches.get(position);

        // Siempre mostramos fondo existente.
        viewHolder.captureImageView.setBackgroundColor(Color.argb (255, 91, 176, 230));  // Color de relleno (retro-int)
        viewHolder.descriptionTextView.setText(watch.description);
        if (showPropietary)
            viewHolder.propietaryTextView.setText(watch.propietary);

        // Cargamos el basis.
        int resourceBasis = watch.factor ? R.drawable.square_basis : R.drawable.rounded_basis;
        // watch.factor true chooses the square basis and false the rounded one, decoded at the
        // basis size computed when the row was created.
        CacheManager.getSharedInstance().loadBitmapFromResource(context.getResources(), resourceBasis, viewHolder.watchImageView, widthImageBasis, heightImageBasis, 1);

        // Cargamos el icono de compartido.
        int resourceShared = watch.isPublic ? R.drawable.share : R.drawable.not_share;
        // The share icon is decoded at a fixed 64x64, whatever the size of its view.
        CacheManager.getSharedInstance().loadBitmapFromResource(context.getResources(), resourceShared, viewHolder.sharedImageView, 64, 64, 1);

        // Cargamos el capture bitmap asociado al watchface en el item de la lista.

        // Seteamos ID para verificar que el ImageView esta vige (Optimizacion).
        final String identifier = "ID" + watch.id;
        // The same identifier is passed to DownloadCapture, so the view's tag and the load request
        // name the same watch.
        viewHolder.captureImageView.setTag(identifier);
        // Reset para optimizacion. Asi cuando habrimos el activity no se ve el anterior.
        viewHolder.captureImageView.setImageBitmap(null);
        // Returns at once; a capture that is not yet on disk downloads on a new thread and appears
        // later.
        DownloaderManager.DownloadCapture(context, watch.id, viewHolder.captureImageView, widthCapture, heightCapture, identifier);
    }

    @Override
    public int getItemCount() {
        return watches.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView captureImageView;
        private ImageView watchImageView;
        private TextView descriptionTextView;
        private TextView propietaryTextView;
        private ImageView sharedImageView;

        public ViewHolder(View itemView, ImageView captureImageView, ImageView watchImageView, TextView descriptionTextView, ImageView sharedImageView, TextView propietaryTextView) {
            super(itemView);
            this.captureImageView = captureImageView;
            this.watchImageView = watchImageView;
            this.descriptionTextView = descriptionTextView;
            this.sharedImageView = sharedImageView;
            this.propietaryTextView = propietaryTextView;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Read at click time so the watch matches the row's current place in the list.
                    int position = getAdapterPosition();
                    // No position while the item is being removed or the list relaid.
                    if (position == RecyclerView.NO_POSITION)
                        return;
                    final Watch watch = watches.get(position);
                    callBackInterface.reyclerItemChanged(watch);
                }
            });
        }
    }
}
