/*
 * Stand-in for the outside QustomDialogBuilder library, which no package registry serves: an
 * AlertDialog.Builder that shows the layout qustom_dialog_layout (coloured title with an icon, a
 * divider and a message), with only the members that DialogManager calls.
 */
package external.com.qustom.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.telriza.external.R;

public class QustomDialogBuilder extends AlertDialog.Builder {

    private final TextView title;
    private final ImageView icon;
    private final TextView message;
    private final View divider;

    public QustomDialogBuilder(Context context) {
        super(context);
        View dialogView = View.inflate(context, R.layout.qustom_dialog_layout, null);
        setView(dialogView);
        title = (TextView) dialogView.findViewById(R.id.alertTitle);
        icon = (ImageView) dialogView.findViewById(R.id.icon);
        message = (TextView) dialogView.findViewById(R.id.message);
        divider = dialogView.findViewById(R.id.titleDivider);
    }

    public QustomDialogBuilder setTitleColor(int color) {
        title.setTextColor(color);
        return this;
    }

    public QustomDialogBuilder setDividerColor(int color) {
        divider.setBackgroundColor(color);
        return this;
    }

    @Override
    public QustomDialogBuilder setTitle(CharSequence text) {
        title.setText(text);
        return this;
    }

    @Override
    public QustomDialogBuilder setMessage(CharSequence text) {
        message.setText(text);
        return this;
    }

    @Override
    public QustomDialogBuilder setIcon(int drawableResId) {
        icon.setImageResource(drawableResId);
        return this;
    }
}
