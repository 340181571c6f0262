/*
 * ListView subclass that adds nothing: all three constructors pass straight to ListView, so
 * indexing comes from the adapter and the fast-scroll setting.
 */
package com.syrifen.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 带索引的列表：索引字母来自适配器的 SectionIndexer，由列表的快速滚动条显示（setFastScrollEnabled）
 */
public class IndexableListView extends ListView {

    public IndexableListView(Context context) {
        super(context);
    }

    public IndexableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IndexableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
