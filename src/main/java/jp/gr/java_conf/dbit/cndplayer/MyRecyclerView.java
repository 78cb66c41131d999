/*
 * RecyclerView fixed to a vertical LinearLayoutManager, with helpers that report the first visible
 * item position and the top offset of the first child.
 */
package jp.gr.java_conf.dbit.cndplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class MyRecyclerView extends RecyclerView {
    public LinearLayoutManager layoutManager;

    public MyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        setLayoutManager(layoutManager);
    }

    public int getChildTop() {
        View v = getChildAt(0);
        // With no children the offset is 0; otherwise it is the child's top minus its own top
        // padding.
        return v == null ? 0 : v.getTop() - v.getPaddingTop();
    }

    public int getFirstVisiblePosition() {
        return layoutManager.findFirstVisibleItemPosition();
    }
}
