/*
 * A dialog that inflates its layout on the first showDialog and hands its views to the subclass's
 * convert before every show.
 */
package air.game.yxhw.utils;

import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AppCompatDialog;

/**
 * A dialog made from one layout. Subclasses fill its views in convert, which runs each time the
 * dialog is shown, so the views always show the current state.
 */
public abstract class SvranDialog extends AppCompatDialog {
    private final int layoutId;
    private DialogViewHolder holder;

    public SvranDialog(Context context, int layoutId) {
        super(context);
        this.layoutId = layoutId;
    }

    public abstract void convert(DialogViewHolder holder);

    public void showDialog() {
        // The content view is set only once; later calls reuse the same holder and views.
        if (holder == null) {
            setContentView(layoutId);
            // Wrapping the window's decor view lets getView find any view in the dialog.
            holder = new DialogViewHolder(getWindow().getDecorView());
        }
        convert(holder);
        show();
    }

    /**
     * Hands the dialog's views to convert.
     */
    public static class DialogViewHolder {
        private final View root;

        DialogViewHolder(View root) {
            this.root = root;
        }

        public <T extends View> T getView(int viewId) {
            return root.findViewById(viewId);
        }
    }
}
