package nl.vallano.rotate;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import unnamed.ServiceLauncher;

public class RotateAppWidgetSmallProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        // The widget ids are ignored. Each update just starts RotateService through
        // ServiceLauncher.
        ServiceLauncher.start(context, new Intent(context, RotateService.class));
    }
}
