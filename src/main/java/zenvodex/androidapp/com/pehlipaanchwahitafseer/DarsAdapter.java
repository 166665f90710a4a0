/*
 * Supplies the list rows for a list of DarsItem entries. Each row shows a 1-based serial number,
 * the item's name and duration, and a delete button. The button is tied to an .mp3 file in the
 * app's internal files directory named after the item. Confirming the dialog deletes that file and
 * calls notifyDataSetChanged, so the rows are rebuilt and the button for that row is hidden.
 */
package zenvodex.androidapp.com.pehlipaanchwahitafseer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.util.List;

public class DarsAdapter extends BaseAdapter {
    private Context context;
    private List<DarsItem> items;
    /**
     * Set on the first getView call and afterwards used only to supply the context for the delete
     * dialog.
     */
    LayoutInflater inflater;
    ContextWrapper filesContext;

    public DarsAdapter(Context context, List<DarsItem> items) {
        this.context = context;
        this.items = items;
    }


    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as the id; the item's own id is put in the view tag instead.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        // Looked up lazily from the parent's context, because the constructor receives no parent.
        if (inflater == null)
            inflater = (LayoutInflater) parent.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = View.inflate(context,R.layout.item_product_list,null);
            TextView darsName = convertView.findViewById(R.id.tv_name);
            final ImageButton delButton = convertView.findViewById(R.id.imageButton);
            TextView darsDurationtext = convertView.findViewById(R.id.dars_duration);
            TextView srNumtext = convertView.findViewById(R.id.SrNum);

            // Positions are 0-based, so position 0 shows "1. " and position 4 shows "5. ".
            int srNum = position + 1;
            srNumtext.setText(srNum + ". ");
            darsName.setText(items.get(position).getName());
            darsDurationtext.setText(items.get(position).getDuration());
            delButton.setImageResource(R.drawable.delete);
            filesContext = new ContextWrapper(context);
            String baseFile = String.valueOf(filesContext.getFilesDir());
        // The path is the files directory, then a slash, then the item name and ".mp3": an item
        // named "Dars 3" maps to "<filesDir>/Dars 3.mp3". The name must therefore match the name
        // under which the lecture was stored.
        final File file = new File(baseFile + "/" + items.get(position).getName() + ".mp3");
            // The delete button is only shown for downloaded lectures
            delButton.setVisibility(file.exists() ? View.VISIBLE : View.GONE);
            delButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(inflater.getContext(), R.style.Theme_AppCompat_DayNight_DarkActionBar)).create();
                    alertDialog.setTitle("Delete Dars");
                    alertDialog.setMessage("Are you sure to delete it from Internal Memory?");
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The result of the delete is not checked. The refresh that
                                    // follows re-runs getView, where file.exists() decides whether
                                    // the button is still shown.
                                    file.delete();
                                    notifyDataSetChanged();
                                }
                            });
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No",
                            new DialogInterface.OnClickListener() {
                                // "No" does nothing beyond the dialog closing itself.
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    alertDialog.show();
                }

            });

            // Callers can read the item's id from the row view through this tag.
            convertView.setTag(items.get(position).getId());

        return convertView;
    }
}
