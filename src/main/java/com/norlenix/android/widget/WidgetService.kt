package com.norlenix.android.widget

import android.content.Intent
import android.widget.RemoteViewsService

/**
 * Binds the widget's list to WidgetFactory.
 */
class WidgetService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory = WidgetFactory(applicationContext)
}
