// Stand-in for ShapeOfView's ArcView under the package the app imports
// (com.github.florent37.shapeofview): the registry serves that library only as
// io.github.florent37:shapeofview, whose classes live in io.github.florent37.shapeofview, so this
// class hands everything on to the served ArcView.
package com.github.florent37.shapeofview.shapes;

import android.content.Context;
import android.util.AttributeSet;

public class ArcView extends io.github.florent37.shapeofview.shapes.ArcView {

    public ArcView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
