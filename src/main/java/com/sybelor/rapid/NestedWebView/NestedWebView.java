/*
 * Adds no behavior of its own; it only supplies the layout constructor so that a FacebookWebView
 * can be declared in XML.
 */
package com.sybelor.rapid.NestedWebView;

import android.content.Context;
import android.util.AttributeSet;

import com.sybelor.rapid.AdvancedWebView.FacebookWebView;

/**
 * FacebookWebView dentro del SwipeRefreshLayout de layout_principalview
 */
public class NestedWebView extends FacebookWebView {

    public NestedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
