/*
 * Declares a package-private View subclass with no behaviour of its own; each of its three
 * constructors passes the standard View arguments straight to the superclass.
 */
package air.game.yxhw.gameview.chessman;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

class ChessManView extends View {

    public ChessManView(Context context) {
        super(context);
    }

    public ChessManView(Context context,AttributeSet attrs){
        super(context,attrs);
    }

    public ChessManView(Context context,AttributeSet attrs,int defStyleAttr){
        super(context,attrs,defStyleAttr);
    }

}
