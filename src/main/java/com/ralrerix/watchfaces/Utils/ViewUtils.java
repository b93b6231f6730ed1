/*
 * Builds the app's views in code and places them by pixel offsets inside RelativeLayouts. The
 * factory methods return styled but unsized widgets. Callers size and place them with addSubview,
 * which turns left and top into margins of RelativeLayout.LayoutParams, and can move them later
 * with changePosition, which edits those same params. createTopBar uses addSubview itself, asks
 * CacheManager to fill its image views, and reads the alias from UserManager to decide whether to
 * add a user row. createSimpleAlertDialog shows a one-button message dialog at once.
 */
package com.ralrerix.watchfaces.Utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrerix.watchfaces.R;

public class ViewUtils
{

    public static RelativeLayout createTopBar(Context context, int width, int heightTopBar)
    {
        //establecemos dimensiones internas de la barra
        int margin = (heightTopBar/10);
        int posx = 0;
        int posy = 0;
        int widthView = width;
        int heightView = heightTopBar;

        //configuramos la relative layout que contendrá la barra.
        RelativeLayout rl = new RelativeLayout(context);
        rl.setBackgroundColor(Color.argb(255, 91, 176, 230));

        //añadimos la ImageView.
        posx = margin;
        posy = margin;
        widthView = heightTopBar-(margin*2);
        heightView = widthView;
        ImageView imageView = new ImageView(context);
        ViewUtils.addSubview(imageView, rl, posx, posy, widthView, heightView);
        CacheManager.getSharedInstance().loadBitmapFromResource(context.getResources(), R.drawable.snapshot, imageView, widthView, heightView, 1);

        //añadimos el título.
        posx = margin+2+widthView;
        posy = margin;
        widthView = width - 3*margin - widthView;
        heightView = (heightTopBar - 3 * margin)/2;
        TextView title = new TextView(context);
        title.setText("My Watchfaces Community");
        title.setTextColor(Color.WHITE);
        title.setGravity(Gravity.CENTER);
        // The font size is set in raw pixels at 80% of the row height so the text fits the row on
        // any screen density; a 35 px row gives 28 px.
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, heightView*0.8f);
        ViewUtils.addSubview(title, rl, posx, posy, widthView, heightView);

        // Without an alias the bar ends after the title; the lower user row is added only when an
        // alias exists.
        if(UserManager.getSharedInstance().getAlias()==null)
        {
            return rl;
        }

        //añadimos la imagen del usuario.
        posx = margin*2+(heightTopBar-(margin*2));
        posy = margin*2+heightView;
        widthView = heightView;
        ImageView uimage = new ImageView(context);
        ViewUtils.addSubview(uimage, rl, posx, posy, widthView, heightView);
        CacheManager.getSharedInstance().loadBitmapFromResource(context.getResources(), R.drawable.user, uimage, widthView, heightView, 1);

        // The alias starts one margin after the icon (100+35+10 = 145) and takes the title's width
        // minus the icon and that margin: 480-30-80-10-35 = 325.
        posx = posx + widthView + margin;
        widthView = width - 3*margin - (heightTopBar-(margin*2)) - margin - widthView;
        TextView username = new TextView(context);
        username.setText(UserManager.getSharedInstance().getAlias());
        username.setTextColor(Color.YELLOW);
        username.setGravity(Gravity.CENTER_VERTICAL);
        username.setTextSize(TypedValue.COMPLEX_UNIT_PX, heightView*0.8f);
        ViewUtils.addSubview(username, rl, posx, posy, widthView, heightView);

        return rl;
    }

    /**
     * text is a string resource id and heightFont is a size in pixels; the result is a centred
     * white heading on the title background.
     */
    public static TextView createTitle(Context context, int text, float heightFont)
    {
        TextView tw = new TextView(context);
        tw.setText(text);
        tw.setBackgroundResource(R.drawable.title_background);
        tw.setGravity(Gravity.CENTER);
        tw.setTextColor(Color.WHITE);
        tw.setTextSize(TypedValue.COMPLEX_UNIT_PX, heightFont);
        return tw;
    }

    /**
     * Bold centred label from a string resource that reserves exactly lines lines of height; the
     * String overload below always reserves two.
     */
    public static TextView createTextView1(Context context, int texto, int color, int lines)
    {
        TextView tw = new TextView(context);
        tw.setText(texto);
        tw.setTypeface(Typeface.DEFAULT_BOLD);
        tw.setTextColor(color);
        tw.setLines(lines);
        tw.setGravity(Gravity.CENTER);
        return tw;
    }

    public static TextView createTextView1(Context context, String texto, int color)
    {
        TextView tw = new TextView(context);
        tw.setText(texto);
        tw.setTypeface(Typeface.DEFAULT_BOLD);
        tw.setTextColor(color);
        tw.setLines(2);
        tw.setGravity(Gravity.CENTER);
        return tw;
    }

    /**
     * Same bold centred style but on one underlined line; the underline flag is OR-ed into the
     * current paint flags so the other flags stay set.
     */
    public static TextView createTextView2(Context context, int texto, int color)
    {
        TextView tw = new TextView(context);
        tw.setText(texto);
        tw.setTypeface(Typeface.DEFAULT_BOLD);
        tw.setPaintFlags(tw.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tw.setTextColor(color);
        tw.setLines(1);
        tw.setGravity(Gravity.CENTER);
        return tw;
    }

    public static EditText createEditText(Context context, int hint)
    {
        EditText ed = new EditText(context);
        ed.setHint(hint);
        ed.setSingleLine();
        return ed;
    }

    /**
     * Single-line field whose input type masks the typed characters.
     */
    public static EditText createEditTextPassword(Context context, int hint)
    {
        EditText ed = new EditText(context);
        ed.setHint(hint);
        ed.setSingleLine();
        ed.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        return ed;
    }

    /**
     * background is a drawable resource id, text a string resource id and color a colour value.
     */
    public static Button createButton(Context context, int text, int background, int color)
    {
        Button bt = new Button(context);
        bt.setBackgroundResource(background);
        bt.setText(text);
        bt.setTextColor(color);
        return bt;
    }

    /**
     * Divider in the top bar colour. It has no size of its own, so the caller must give it one,
     * for example through addSubview.
     */
    public static View createHR(Context context)
    {
        View hr = new View(context);
        hr.setBackgroundColor(Color.argb(255, 91, 176, 230));
        return hr;
    }

    /**
     * The dialog is built and shown at once. As it is not cancelable, back or an outside tap don't
     * close it; only the accept button does, whose listener adds nothing to the dialog's own
     * dismissal.
     */
    public static void createSimpleAlertDialog(Context context, String title, String message)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        alertDialogBuilder
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        //do nothing
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    /**
     * Adds v with a fixed pixel width and height, using left and top as margins of RelativeLayout
     * params so that inside a RelativeLayout they act as coordinates from its top-left corner.
     */
    public static void addSubview(View v, ViewGroup viewGroup, int left, int top, int width, int height)
    {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.leftMargin = left;
        params.topMargin = top;
        viewGroup.addView(v,params);
    }

    /**
     * Only for views placed with RelativeLayout params, as addSubview does, since the cast fails
     * otherwise. setLayoutParams is what makes the layout apply the new margins.
     */
    public static void changePosition(View v, int left, int top)
    {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)v.getLayoutParams();
        params.leftMargin = left;
        params.topMargin = top;
        v.setLayoutParams(params);
    }

}
