package org.telriza.andrubis.actionprovider;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.actionbarsherlock.view.ActionProvider;

import org.telriza.andrubis.AboutActivity;

/**
 * Opens AboutActivity when its menu item is chosen. It has no action view, so the item shows its
 * icon.
 */
public class AboutActionProvider extends ActionProvider {

    private final Context context;

    public AboutActionProvider(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public View onCreateActionView() {
        return null;
    }

    @Override
    public boolean onPerformDefaultAction() {
        Intent intent = new Intent(context, AboutActivity.class);
        context.startActivity(intent);
        return true;
    }
}
